package mellevex.jsputil;

import java.io.Serializable;

/** One frame (page or picture) of an attachment. */
public abstract class Frame implements Serializable
{
    private int m_num;
    private String m_name;

    protected Frame(int num, String name)
    {
        m_num = num;
        m_name = name;
    }

    public int getNum()
    {
        return m_num;
    }

    public String getName()
    {
        return m_name;
    }
}
