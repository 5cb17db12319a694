package mellevex.dotcom;

import mellevex.util.Helper;
import mellevex.util.MultipartRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Sends requests to the other devices of the tree.
 */
public class Dotcom {
    static final int CONNECT_TIMEOUT_MS = 10 * 1000;
    static final int READ_TIMEOUT_MS = 10 * 60 * 1000;

    /**
     * POSTs the parts of req and the entries of jobContext (may be null) as multipart/form-data
     * to the device's URL + path. Returns the answer's body, or null (logged) when the device
     * is unknown, unreachable or answers other than 200. timeoutMs null gives the defaults.
     */
    public static String getMultipartHttpPage(String device, String path, MultipartRequest req,
                                              Properties jobContext, Integer timeoutMs) {
        DotcomConfig.Device dev = DotcomConfig.getConfig().getDevice(device);
        if (dev == null || dev.getUrl() == null) {
            Helper.ERRORLOG("Dotcom", "Request " + path + " to " + device + " FAILED: unknown device");
            return null;
        }

        String url = dev.getUrl() + path;
        String boundary = "----mellevex" + Long.toHexString(System.nanoTime());
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeoutMs == null ? CONNECT_TIMEOUT_MS : timeoutMs.intValue());
            conn.setReadTimeout(timeoutMs == null ? READ_TIMEOUT_MS : timeoutMs.intValue());
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setChunkedStreamingMode(64 * 1024);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            try {
                req.writeTo(out, boundary, jobContext);
            } finally {
                out.close();
            }

            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Helper.ERRORLOG("Dotcom", "Request " + url + " FAILED: HTTP status " + status);
                return null;
            }
            InputStream in = conn.getInputStream();
            try {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Helper.ERRORLOG("Dotcom", "Request " + url + " FAILED: unreachable (" + e + ")");
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
