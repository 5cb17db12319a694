package mellevex.util;

/**
 * Splits a string on a separator; a backslash before the separator escapes it
 * (the separator stays in the token, the backslash is dropped). Empty tokens are skipped.
 */
public class IMStringTokenizer
{
    private final String m_s;
    private final char m_sep;
    private int m_pos = 0;
    private String m_next = null;

    public IMStringTokenizer(String s, char sep)
    {
        m_s = s == null ? "" : s;
        m_sep = sep;
    }

    public boolean hasMoreTokens()
    {
        while (m_next == null && m_pos < m_s.length())
        {
            StringBuffer token = new StringBuffer();
            while (m_pos < m_s.length() && m_s.charAt(m_pos) != m_sep)
            {
                char c = m_s.charAt(m_pos);
                if (c == '\\' && m_pos + 1 < m_s.length() && m_s.charAt(m_pos + 1) == m_sep)
                {
                    c = m_sep;
                    m_pos++;
                }
                token.append(c);
                m_pos++;
            }
            m_pos++;
            if (token.length() > 0)
                m_next = token.toString();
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
