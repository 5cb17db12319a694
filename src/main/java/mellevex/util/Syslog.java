package mellevex.util;

/**
 * Logger of one component; its messages go where Helper writes them.
 */
public class Syslog
{
    private final String m_name;
    private final int m_level;
    private final String m_facility;

    public Syslog(String name, int level, String facility)
    {
        m_name = name;
        m_level = level;
        m_facility = facility;
    }

    /** Logs as Helper.DEBUG. */
    public static void debugLog(String tag, String message)
    {
        Helper.DEBUG(tag, message);
    }
}
