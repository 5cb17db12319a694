package mellevex.util;

/**
 * Splits a value list on a separator; a separator inside double quotes does not
 * split (the quotes stay in the token). Empty tokens are returned unless asked otherwise.
 */
public class ValTokenizer
{
    private final String m_s;
    private final char m_sep;
    private final boolean m_returnEmpty;
    private int m_pos;          // start of the next token; past the end when done
    private String m_next = null;

    public ValTokenizer(String s, char sep)
    {
        this(s, sep, true);
    }

    public ValTokenizer(String s, char sep, boolean returnEmpty)
    {
        m_s = s == null ? "" : s;
        m_sep = sep;
        m_returnEmpty = returnEmpty;
        m_pos = s == null ? 1 : 0;
    }

    public boolean hasMoreTokens()
    {
        while (m_next == null && m_pos <= m_s.length())
        {
            boolean quoted = false;
            int i = m_pos;
            while (i < m_s.length() && (quoted || m_s.charAt(i) != m_sep))
            {
                if (m_s.charAt(i) == '"')
                    quoted = !quoted;
                i++;
            }
            String token = m_s.substring(m_pos, i);
            m_pos = i + 1;
            if (m_returnEmpty || token.length() > 0)
                m_next = token;
        }
        return m_next != null;
    }

    /** Returns the next token, or null when there is none. */
    public String nextToken()
    {
        hasMoreTokens();
        String token = m_next;
        m_next = null;
        return token;
    }
}
