package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/** File filter that keeps folders only. */
public class AttachmentManagerClosure3 implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        return new File(dir, name).isDirectory();
    }
}
