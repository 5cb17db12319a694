package mellevex.imsession;

import mellevex.util.IMProperties;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * The installation's environment: database connection and configuration files.
 */
public class IMEnv extends IMEnvBase
{
    /** Name of the GUI settings file inside CONF. */
    public static final String GUI_CONF = "gui.cfg";

    private static Connection m_db = null;

    /**
     * Returns the shared database connection, opened on first use and again when closed.
     */
    public static synchronized Connection getDB() throws SQLException
    {
        if (m_db == null || m_db.isClosed())
        {
            String password = getEnv("DB_PASSWORD");
            if (password == null)
                password = "";
            m_db = DriverManager.getConnection(getEnv("DB_URL"), getEnv("DB_USER"), password);
        }
        return m_db;
    }

    /**
     * Returns the value of key in the properties file CONF/file, or def when file or key is missing.
     */
    public static String getConfigProperty(String file, String key, String def)
    {
        IMProperties props = new IMProperties();
        props.recRead(getEnv("CONF") + "/" + file);
        return props.getProperty(key, def);
    }

    /**
     * Returns the properties of defaultFile overlaid by those of file; missing files count as empty.
     */
    public static Properties getConfigProperties(String file, String defaultFile)
    {
        IMProperties props = new IMProperties();
        props.recRead(defaultFile);
        props.recRead(file);
        return props;
    }
}
