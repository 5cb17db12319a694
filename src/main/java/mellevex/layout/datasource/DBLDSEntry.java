package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

/** One record of a layout: its field values by name. */
public class DBLDSEntry extends Properties
{
    /**
     * Stores the entry as a properties file in the folder TMP and returns the file's name
     * (a page that the printer fetches reads it back from TMP).
     */
    public static String writeTmpFile(IMSession s, DBLDSEntry entry) throws IOException
    {
        File dir = new File(IMEnvBase.getEnv("TMP"));
        dir.mkdirs();
        File f = File.createTempFile("dblds", ".properties", dir);
        OutputStream out = new FileOutputStream(f);
        try
        {
            entry.store(out, "DBLDSEntry");
        }
        finally
        {
            out.close();
        }
        Helper.DEBUG("DBLDSEntry.writeTmpFile", "wrote " + f.getPath()
                     + (s == null ? "" : " for " + s.regIP));
        return f.getName();
    }
}
