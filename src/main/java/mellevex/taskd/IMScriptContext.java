package mellevex.taskd;

import mellevex.imsession.IMEnvBase;

import java.util.Properties;

/**
 * The context of one running task, sent along with its requests.
 */
public class IMScriptContext {
    int m_ticketId;

    public IMScriptContext(int ticketId) {
        m_ticketId = ticketId;
    }

    /** Puts the ticket id (cTicketId) and this device's id (cSourceDevice). */
    public void addJobContextTo(Properties jobContext) {
        jobContext.setProperty("cTicketId", "" + m_ticketId);
        String device = IMEnvBase.getEnv("DEVICE_ID");
        if (device != null)
            jobContext.setProperty("cSourceDevice", device);
    }
}
