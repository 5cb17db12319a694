package mellevex.jsputil;

import mellevex.util.Helper;

import java.util.StringTokenizer;
import java.util.regex.Pattern;

/** Tells whether a client address is one of the addresses listed in a file. */
public class LocalIp
{
    /**
     * True when ip matches a pattern of cfgFile: one pattern a line,
     * '*' matches any characters; empty lines and lines starting with '#'
     * are skipped. A missing file gives false.
     */
    public static boolean isLocal(String ip, String cfgFile)
    {
        if (ip == null || cfgFile == null)
        {
            return false;
        }
        String text = Helper.readTextFile(cfgFile);
        if (text == null)
        {
            Helper.DEBUG("LocalIp", "no address list: " + cfgFile);
            return false;
        }
        StringTokenizer lines = new StringTokenizer(text, "\r\n");
        while (lines.hasMoreTokens())
        {
            String pattern = lines.nextToken().trim();
            if (pattern.length() == 0 || pattern.startsWith("#"))
            {
                continue;
            }
            String regex = "";
            StringTokenizer parts = new StringTokenizer(pattern, "*", true);
            while (parts.hasMoreTokens())
            {
                String part = parts.nextToken();
                regex += "*".equals(part) ? ".*" : Pattern.quote(part);
            }
            if (ip.matches(regex))
            {
                return true;
            }
        }
        return false;
    }
}
