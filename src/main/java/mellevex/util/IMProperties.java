package mellevex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Properties read from and written to configuration files.
 */
public class IMProperties extends Properties
{
    /** Loads the properties file into this object; a missing file leaves it unchanged. */
    public void recRead(String file)
    {
        if (file == null || !new File(file).isFile())
            return;
        try (InputStream in = new FileInputStream(file))
        {
            load(in);
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("IMProperties.recRead", "cannot read " + file + ": " + e);
        }
    }

    /** Sets key to value in the properties file, creating the file and its folder. */
    public static void setValueInFile(String file, String key, String value)
    {
        IMProperties props = new IMProperties();
        props.recRead(file);
        props.setProperty(key, value);
        File parent = new File(file).getParentFile();
        if (parent != null)
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(file))
        {
            props.store(out, null);
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("IMProperties.setValueInFile", "cannot write " + file + ": " + e);
        }
    }
}
