package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** The printers of this installation and their lp options. */
public class DcPrintRep
{
    /**
     * The printer names of CONF/printers/printers.cfg, one a line, in their
     * order (empty lines and lines starting with '#' are skipped).
     */
    public static List<String> getPrintersPrioritized()
    {
        List<String> ret = new ArrayList<String>();
        String file = IMEnvBase.getEnv("CONF") + "/printers/printers.cfg";
        String text = Helper.readTextFile(file);
        if (text == null)
        {
            Helper.DEBUG("DcPrintRep", "no printer list: " + file);
            return ret;
        }
        StringTokenizer lines = new StringTokenizer(text, "\r\n");
        while (lines.hasMoreTokens())
        {
            String name = lines.nextToken().trim();
            if (name.length() > 0 && !name.startsWith("#"))
            {
                ret.add(name);
            }
        }
        return ret;
    }

    /** The lp options that print on the printer; none for null. */
    public static String[] getPrinterOps(String printer)
    {
        if (printer == null)
        {
            return new String[0];
        }
        return new String[] {"-d", printer};
    }
}
