package mellevex.util;

/**
 * POSIX getopt: reads the options of args as described by optstring
 * ("ab:" = option a without, option b with argument).
 */
public class GetOpt
{
    private final String[] m_args;
    private final String m_optstring;
    private int m_index = 0;        // the argument being read
    private int m_charPos = 0;      // position in it; 0 = not started
    private boolean m_done = false;
    private String m_argument = null;
    private int m_error = 0;

    public GetOpt(String[] args, String optstring)
    {
        m_args = args;
        m_optstring = optstring;
    }

    /**
     * Returns the next option letter, "?" for an unknown option or a missing
     * argument, or null at the first non-option or after "--".
     */
    public String getNextOption()
    {
        m_argument = null;
        if (m_done)
            return null;
        if (m_charPos == 0)
        {
            if (m_index >= m_args.length)
            {
                m_done = true;
                return null;
            }
            String arg = m_args[m_index];
            if ("--".equals(arg))
            {
                m_index++;
                m_done = true;
                return null;
            }
            if (!arg.startsWith("-") || arg.length() == 1)
            {
                m_done = true;
                return null;
            }
            m_charPos = 1;
        }

        String arg = m_args[m_index];
        char c = arg.charAt(m_charPos++);
        int pos = c == ':' ? -1 : m_optstring.indexOf(c);
        boolean needsArgument = pos != -1 && pos + 1 < m_optstring.length()
            && m_optstring.charAt(pos + 1) == ':';

        if (needsArgument && m_charPos < arg.length())
        {
            m_argument = arg.substring(m_charPos);
        }
        else if (needsArgument)
        {
            m_index++;
            if (m_index >= m_args.length)
            {
                m_charPos = 0;
                m_error++;
                Helper.ERRORLOG("GetOpt", "option requires an argument -- " + c);
                return "?";
            }
            m_argument = m_args[m_index];
        }
        if (needsArgument || m_charPos >= arg.length())
        {
            m_index++;
            m_charPos = 0;
        }

        if (pos == -1)
        {
            m_error++;
            Helper.ERRORLOG("GetOpt", "illegal option -- " + c);
            return "?";
        }
        return String.valueOf(c);
    }

    /** The argument of the option last returned, or null. */
    public String getArgument()
    {
        return m_argument;
    }

    /** The number of errors met so far (0 = none). */
    public int getError()
    {
        return m_error;
    }
}
