package mellevex.jsputil;

import java.io.File;
import java.io.FilenameFilter;

/** File filter of the admin attachment folder: every file but the doctype files. */
public class AttachmentManagerClosure2 implements FilenameFilter
{
    public boolean accept(File dir, String name)
    {
        return !name.endsWith(AttachmentManager.DOCTYPE_POSTFIX);
    }
}
