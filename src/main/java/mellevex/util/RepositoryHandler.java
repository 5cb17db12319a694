package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/**
 * Locations of studies in the repositories (setting REPOSITORY_&lt;kind&gt;).
 */
public class RepositoryHandler
{
    public static final String DATA = "DATA";

    /** Returns the study's folder in the repository of that kind, or null when it does not exist. */
    public static String getLocation(String kind, String uid)
    {
        String location = IMEnvBase.getEnv("REPOSITORY_" + kind) + "/" + uid;
        return new File(location).isDirectory() ? location : null;
    }
}
