package mellevex.lists;

import mellevex.imsession.IMEnvBase;

/** The lists (filters) that a user keeps in his data folder. */
public class GenericUserList
{
    /** Returns the folder USERS_DATA/user/filters/orderId of a user's list. */
    public static String getListFolderName(int orderId, String user)
    {
        return IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/filters/" + orderId;
    }
}
