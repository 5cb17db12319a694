package dotcom;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static mellevex.dotcom.DeviceRunner.*;
import static org.junit.Assert.*;

/** dotcom.Upload run by the task runner from A toward device B. */
public class UploadTest {
    /**
     * B is the T3-up folder under device B's HOME, seen from here, so the test can check what
     * arrived there.
     */
    static final String A = IMEnvBase.getEnv("HOME") + "/T3-up", B = new File("work/B/home/T3-up").getAbsolutePath(),
        REF = IMEnvBase.getEnv("REFERENCE_DATA") + "/T3-ref";
    /**
     * A fixed modification time in whole seconds, so file systems that keep only seconds store it
     * unchanged and times compare exactly.
     */
    static final long T = 1577934245000L;
    static Process b;
    static String out;

    @BeforeClass
    public static void startB() throws Exception {
        b = start("B", 8082);
    }

    @AfterClass
    public static void stopB() throws Exception {
        stop(b);
        Helper.removeDirectoryRecursively(A);
        Helper.removeDirectoryRecursively(B);
        Helper.removeDirectoryRecursively(REF);
    }

    /** Runs the task runner with dotcom.Upload and these arguments; returns its exit code, its log in out. */
    static int run(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", CP, "mellevex.taskd.IMNetScript", "dotcom.Upload"));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output, with errors merged in, is read to its end before waitFor, so the runner cannot
        // block on a full pipe.
        out = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    static String file(String path, String text, long time) throws Exception {
        File f = put(path, text);
        // Set after writing, since writing sets the time to now.
        f.setLastModified(time);
        return f.getPath();
    }

    @Test
    public void uploadStoresFileOnBWithItsTime() throws Exception {
        String f = file(A + "/up.txt", "from A", T);
        assertEquals(out, 0, run("-f", f, "-H", "B"));
        assertTrue(out, out.contains("Uploading file to peer: uploads " + f + " to B [System.NET.Devices:B]")
                   && out.contains("INFO Upload: " + f + " has been uploaded to B\n"));
        assertEquals("from A", Helper.readTextFile(B + "/up.txt"));
        assertEquals(T, new File(B + "/up.txt").lastModified());
    }

    @Test
    public void copyOnBIsReplacedUnlessNewer() throws Exception {
        String f = file(A + "/new.txt", "from A", T);
        // B's copy is one second newer: the upload still exits 0 but keeps B's text. With equal
        // times it is replaced.
        file(B + "/new.txt", "B's", T + 1000);
        assertEquals(out, 0, run("-f", f, "-H", "B"));
        assertTrue(out, out.contains("has been uploaded to B [there was newer]"));
        assertEquals("B's", Helper.readTextFile(B + "/new.txt"));
        file(B + "/new.txt", "B's", T);
        assertEquals(out, 0, run("-f", f, "-H", "B"));
        assertEquals("from A", Helper.readTextFile(B + "/new.txt"));
    }

    @Test
    public void scriptRunsOnBAfterStoring() throws Exception {
        // The script writes its arguments and then the stored file's text, each followed by "|".
        // That shows it runs after storing and gets "y z" as one argument.
        put(B + "/run.sh", "#!/bin/sh\nprintf '%s|' \"$@\" \"$(cat \"$HOME/T3-up/data.txt\")\" > \"$HOME/T3-up/ran.txt\"\n")
            .setExecutable(true);
        String f = file(A + "/data.txt", "stored", T);
        assertEquals(out, 0, run("-f", f, "-H", "B", "-r", A + "/run.sh", "-a", "x", "-a", "y z", "-S", "T3res"));
        assertEquals("x|y z|stored|", Helper.readTextFile(B + "/ran.txt"));
        assertTrue(out, out.contains("[System.NET.Devices:B, System.T3res]"));
    }

    @Test
    public void referenceOfThisUploadIsRemoved() throws Exception {
        String f = file(A + "/ref.txt", "r", T);
        // Markers for two targets; only the one for B must go.
        put(REF + "/ref.txt/uploadto_B", "");
        put(REF + "/ref.txt/uploadto_C", "");
        assertEquals(out, 0, run("-f", f, "-H", "B", "-R", "T3-ref"));
        assertArrayEquals(new String[] {"uploadto_C"}, new File(REF + "/ref.txt").list());
    }

    @Test
    public void errorsExitWithTheirCodes() throws Exception {
        String f = file(A + "/err.txt", "e", T);
        // No -H is an argument error with 255; an unknown option gives the usage text with 2.
        assertEquals(out, 255, run("-f", f));
        assertTrue(out, out.contains("Argument error"));
        assertEquals(out, 2, run("-x", "-f", f, "-H", "B"));
        assertTrue(out, out.contains("usage"));
        // Z is not a known device: the run fails with 1, and the T3-id reference folder is gone
        // even so.
        put(REF + "/T3-id/uploadto_Z", "");
        assertEquals(out, 1, run("-f", f, "-H", "Z", "-R", "T3-ref", "-I", "T3-id"));
        assertTrue(out, out.contains("FAILED"));
        assertFalse(new File(REF + "/T3-id").exists());
        // Uploading to A itself fails and nothing arrives on B.
        assertEquals(out, 1, run("-f", f, "-H", "A"));
        assertTrue(out, out.contains("FAILED"));
        assertFalse(new File(B + "/err.txt").exists());
        // a name that leads out of B's HOME is refused
        String home = IMEnvBase.getEnv("HOME");
        // outA makes the file exist on A, so the run fails for the name alone. outB is where
        // "../T3-out.txt" from B's HOME would land.
        File outA = put(new File(home).getParent() + "/T3-out.txt", "o"), outB = new File(B).getParentFile();
        outB.mkdirs();
        outB = new File(outB.getParentFile(), "T3-out.txt");
        assertEquals(out, 1, run("-f", home + "/../T3-out.txt", "-H", "B"));
        assertFalse(outB.exists());
        outA.delete();
    }

    @Test
    public void twoFilePartsOfOneNameAndFileName() throws Exception {
        MultipartRequest mp = new MultipartRequest();
        // Two parts of one name and one file name; B stores only the first one's text.
        mp.addParam("cFile", file(A + "/1/same.txt", "first", T), 1);
        mp.addParam("cFile", file(A + "/2/same.txt", "second", T), 1);
        mp.addParam("cName", "T3-up/same.txt", 0);
        assertEquals("OK", Dotcom.getMultipartHttpPage("B", "/dotcom/proliferate.jsp", mp, null, null));
        assertEquals("first", Helper.readTextFile(B + "/same.txt"));
    }
}
