package mellevex.util;

import mellevex.imsession.IMEnv;

import java.util.Properties;

/**
 * Settings of a configuration file overlaid on those of its default file.
 */
public class DualPropsConfigReader
{
    private final Properties m_props;

    public DualPropsConfigReader(String file, String defaultFile)
    {
        m_props = IMEnv.getConfigProperties(file, defaultFile);
    }

    public String getProperty(String key, String def)
    {
        return m_props.getProperty(key, def);
    }
}
