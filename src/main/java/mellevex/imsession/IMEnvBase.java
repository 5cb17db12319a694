package mellevex.imsession;

/**
 * Access to the installation's settings.
 */
public class IMEnvBase
{
    /**
     * Returns the setting of that name: the Java system property if set,
     * else the environment variable, else null. Read on every call.
     */
    public static String getEnv(String name)
    {
        String value = System.getProperty(name);
        if (value != null)
            return value;
        return System.getenv(name);
    }
}
