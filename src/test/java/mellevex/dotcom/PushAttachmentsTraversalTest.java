package mellevex.dotcom;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.AttachmentManager.AttFile;
import mellevex.util.Helper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import static mellevex.dotcom.DeviceRunner.*;
import static org.junit.Assert.*;

/** An order's attachments pushed to this device (A) and to device B. */
public class PushAttachmentsTraversalTest {
    static final String S = "T3-push-study", O = "T3-push-order", DT = "T3-push-dt",
        ATT = IMEnvBase.getEnv("ATTACHMENT_DATA"), REPO_A = IMEnvBase.getEnv("REPOSITORY_DATA") + "/" + S,
        REPO_B = "work/B/repository/" + S,
        OK = "RESULT:OK:rep.pdf\nRESULT:OK:pics\nRESULT:OK:pics\nRESULT:OK:scan.jpg\nDONE\n";
    static Process b;
    static Vector<AttFile> files;

    @BeforeClass
    public static void setUp() throws Exception {
        b = start("B", 8082);
        sql("INSERT INTO DOCTYPE (DOCTYPEUID, DOCTYPENAME, SERIESSTART) VALUES ('" + DT + "', 'T3 push', 'a')");
        sql("INSERT INTO STUDY (STYIUID, ORDERNUM) VALUES ('" + S + "', '" + O + "')");
        AttachmentManager.create("order", O, "rep.pdf", src("%PDF T3"), true, false, DT);
        AttachmentManager.createGeneric("order", O, "scan.jpg", src("jpeg 0"), true, false, DT);
        AttachmentManager.createScanned("p_0", "order", O, "pics", src("jpeg 1"), true, true, "2", false, false, DT);
        AttachmentManager.createScanned("p_1", "order", O, "pics", src("jpeg 2"), true, true, "2", false, false, DT);
        files = AttachmentManager.toAttachmentFileList(AttachmentManager.listAttachments(O));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        stop(b);
        sql("DELETE FROM DOCTYPE WHERE DOCTYPEUID='" + DT + "'");
        sql("DELETE FROM STUDY WHERE STYIUID='" + S + "'");
        Helper.removeDirectoryRecursively(ATT + "/order/" + O);
        Helper.removeDirectoryRecursively(ATT + "/generic/order/" + O);
    }

    @After
    public void clean() {
        Helper.removeDirectoryRecursively(REPO_A);
        Helper.removeDirectoryRecursively(REPO_B);
    }

    static String src(String text) throws Exception {
        // Every source goes to the same temp file, so each create call must be done with it before
        // the next src call.
        return put(AttachmentManager.getTempDir() + "/T3-push-src", text).getPath();
    }

    static String push(String target, Vector<AttFile> v) {
        return new PushAttachmentsTraversal(S, O, target, v).traverse(new IMSession(null));
    }

    static Set<String> tmpB() {
        // Made first so list does not give null when B's TMP is not there yet.
        new File("work/B/tmp").mkdirs();
        return new TreeSet<>(Arrays.asList(new File("work/B/tmp").list()));
    }

    /** Checks the four objects in the study's repository folder: file, series number, doctype, kind. */
    static void assertAttached(String dir) throws Exception {
        String got = "";
        // Element 0 is unused so indexes match the object numbers 1 to 4.
        String[] uid = new String[5];
        for (int i = 1; i <= 4; i++) {
            Properties p = props(dir + "/" + i + ".series");
            uid[i] = p.getProperty("SeriesInstanceUID");
            got += Helper.readTextFile(dir + "/" + i) + " " + p.getProperty("SeriesNumber") + " " + p.getProperty("DocType")
                + " " + p.getProperty("Title", p.getProperty("Description")) + "|";
        }
        // The PDF is series 10, both scanned pages share 11, and the generic image is 12; each
        // file keeps DT.
        assertEquals("%PDF T3 10 " + DT + " ScannedPDF|jpeg 1 11 " + DT + " ScannedJPEGImage|jpeg 2 11 " + DT
                     + " ScannedJPEGImage|jpeg 0 12 " + DT + " ScannedJPEGImage|", got);
        assertEquals(uid[2], uid[3]);
        // 2.25. is the root for UUID-based UIDs in DICOM. The two pages share a series UID; all
        // other series differ.
        assertTrue(uid[1].startsWith("2.25.") && !uid[1].equals(uid[2]) && !uid[2].equals(uid[4]) && !uid[1].equals(uid[4]));
    }

    @Test
    public void pushToThisDeviceAttachesEachFile() throws Exception {
        assertEquals(OK, push("A", files));
        assertAttached(REPO_A);
    }

    @Test
    public void pushToBCarriesTheFilesThere() throws Exception {
        Set<String> tmp = tmpB();
        assertEquals(OK, push("B", files));
        assertAttached(REPO_B);
        assertFalse(new File(REPO_A).exists());
        // B's TMP lists the same before and after, so its received multipart files were deleted.
        assertEquals("B keeps no received files", tmp, tmpB());
    }

    @Test
    public void failuresAnswerErrorOrNothing() throws Exception {
        Vector<AttFile> gone = new Vector<>();
        // A missing source file gives ERROR for that file and still ends with DONE.
        gone.add(new AttFile("gone", AttachmentManager.TYPE.PDF, null, "/nonexistent/gone.pdf"));
        assertEquals("RESULT:ERROR:gone\nDONE\n", push("A", gone));
        // An unknown target gives null, not an answer text.
        assertNull(push("Z", files));
        // With UTILS_HOME pointing nowhere every file fails. It is cleared in finally so other
        // tests keep the normal setting.
        System.setProperty("UTILS_HOME", "/nonexistent");
        try {
            assertEquals("RESULT:ERROR:rep.pdf\nRESULT:ERROR:pics\nRESULT:ERROR:pics\nRESULT:ERROR:scan.jpg\nDONE\n", push("A", files));
        } finally {
            System.clearProperty("UTILS_HOME");
        }
    }
}
