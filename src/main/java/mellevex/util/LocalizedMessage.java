package mellevex.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the resource bundle mellevex/messages.
 */
public class LocalizedMessage
{
    /** Returns the text of key; an unknown key gives the key. */
    public static String getSimpleMessage(String key)
    {
        try
        {
            return ResourceBundle.getBundle("mellevex.messages").getString(key);
        }
        catch (MissingResourceException e)
        {
            Helper.ERRORLOG("LocalizedMessage", "no text for " + key);
            return key;
        }
    }
}
