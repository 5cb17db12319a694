package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A study's state: the properties file STATE_DATA/&lt;uid&gt;.state.
 */
public class StoreState
{
    private final String m_file;
    private final Properties m_props = new Properties();

    public StoreState(String uid)
    {
        m_file = IMEnvBase.getEnv("STATE_DATA") + "/" + uid + ".state";
    }

    /** Reads the state file; FileNotFoundException when it is missing. */
    public void load() throws IOException
    {
        try (InputStream in = new FileInputStream(m_file))
        {
            m_props.load(in);
        }
    }

    public String getAttribute(String key)
    {
        return m_props.getProperty(key);
    }

    public String getAttribute(String key, String def)
    {
        return m_props.getProperty(key, def);
    }

    /** The device that owns the study, "NULL" when unknown. */
    public String getOwnerDevice()
    {
        return getAttribute("OwnerDevice", "NULL");
    }
}
