package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.StoreState;

import java.io.IOException;

/** Finds the device that holds a study when it is not this one. */
public class RedirectToolbox
{
    /**
     * The URL of the study's source device, or null when the study is held
     * here or its device is unknown.
     */
    public static String getRedirectForStudy(IMSession s, String uid)
    {
        StoreState state = new StoreState(uid);
        try
        {
            state.load();
        }
        catch (IOException e)
        {
            Helper.DEBUG("RedirectToolbox", "no state for study " + uid);
            return null;
        }
        String sourceDevice = state.getAttribute("SourceDevice");
        if (sourceDevice == null || sourceDevice.equals(DotcomConfig.selfId()))
        {
            return null;
        }
        DotcomConfig.Device device = DotcomConfig.getConfig().getDevice(sourceDevice);
        if (device == null)
        {
            Helper.DEBUG("RedirectToolbox", "unknown device " + sourceDevice + " of study " + uid);
            return null;
        }
        return device.getUrl();
    }
}
