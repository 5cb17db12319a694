package mellevex.dotcom;

import mellevex.imsession.IMEnv;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.Socket;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

/** A device's web side for the device tests (Jetty on src/main/webapp), and their file helpers. */
public class DeviceRunner {
    /**
     * Surefire's class path when present, else this JVM's, so child processes also see the test
     * classes.
     */
    public static final String CP = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));

    public static void main(String[] args) throws Exception {
        Server server = new Server(Integer.parseInt(args[0]));
        WebAppContext ctx = new WebAppContext("src/main/webapp", "/");
        // The web side uses the classes already on the class path before its own copies.
        ctx.setParentLoaderPriority(true);
        server.setHandler(ctx);
        server.start();
        server.join();
    }

    /** Starts device id with its settings from conf/mellevex.env on port; returns once it answers. */
    public static Process start(String id, int port) throws Exception {
        File log = new File("target/device-" + id + ".log");
        // set -a exports every variable the env file sets. DEVICE_ID is set first so the file can
        // use it. The class path comes in as $0, so the shell does not split it.
        Process p = new ProcessBuilder("bash", "-c", "set -a; DEVICE_ID=" + id + "; . conf/mellevex.env; set +a; exec java -cp \"$0\" "
                                       + DeviceRunner.class.getName() + " " + port, CP)
            .redirectErrorStream(true).redirectOutput(log).start();
        // Up to 300 tries 100 ms apart, about 30 seconds; stops early if the process ends.
        for (int i = 0; i < 300 && p.isAlive(); i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return p;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        p.destroy();
        throw new IllegalStateException("device " + id + " did not start, see " + log);
    }

    public static void stop(Process p) throws InterruptedException {
        if (p != null) {
            p.destroy();
            p.waitFor();
        }
    }

    /** Writes the text into the file, creating its folders. */
    public static File put(String path, String text) throws IOException {
        File f = new File(path);
        // Precondition: the path has a parent folder; a bare name gives a null parent here.
        f.getParentFile().mkdirs();
        // UTF-8, replacing any existing file.
        Files.writeString(f.toPath(), text);
        return f;
    }

    public static Properties props(String path) throws IOException {
        Properties p = new Properties();
        try (Reader r = new FileReader(path)) {
            p.load(r);
        }
        return p;
    }

    public static void sql(String s) throws SQLException {
        try (Statement st = IMEnv.getDB().createStatement()) {
            st.executeUpdate(s);
        }
    }
}
