package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.jsputil.AttachmentManager;
import mellevex.jsputil.SchedulerAttachment;
import mellevex.util.Helper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.util.Properties;

import static mellevex.dotcom.DeviceRunner.*;
import static mellevex.jsputil.AttachmentManager.*;
import static org.junit.Assert.*;

/** The rmi… calls of AttachmentManager from A, with B (and A's web side) running. */
public class AttachmentRmiTest {
    /** The study, also the order of its attachments. */
    static final String U = "T3-rmi", A_ATT = IMEnvBase.getEnv("ATTACHMENT_DATA"), B_ATT = "work/B/attachments",
        A_STATE = IMEnvBase.getEnv("STATE_DATA") + "/" + U + ".state", B_STATE = "work/B/state/" + U + ".state",
        A_REPO = IMEnvBase.getEnv("REPOSITORY_DATA") + "/" + U, B_REPO = "work/B/repository/" + U;
    static Process a, b;

    @BeforeClass
    public static void startDevices() throws Exception {
        b = start("B", 8082);
        a = start("A", 8081);
        // The study row, with U as both UID and order number; removed after all tests.
        sql("INSERT INTO STUDY (STYIUID, ORDERNUM) VALUES ('" + U + "', '" + U + "')");
    }

    @AfterClass
    public static void stopDevices() throws Exception {
        stop(a);
        stop(b);
        sql("DELETE FROM STUDY WHERE STYIUID='" + U + "'");
    }

    @After
    public void clean() {
        // Both attachment folders of U on both devices are removed after each test so no test sees
        // another's files.
        for (String d : new String[] {A_ATT, B_ATT})
            for (String k : new String[] {"/order/", "/generic/order/"})
                Helper.removeDirectoryRecursively(d + k + U);
        for (String f : new String[] {A_STATE, B_STATE, A_REPO, B_REPO})
            Helper.removeDirectoryRecursively(f);
    }

    static String abs(String path) {
        return new File(path).getAbsolutePath();
    }

    static String counts(String state) throws Exception {
        Properties p = props(state);
        // A missing key shows as "null", so a state with neither count gives "null,null".
        return p.getProperty("PACSAttachmentNum") + "," + p.getProperty("SchedulerAttachmentNum");
    }

    @Test
    public void changeSchedulerDocTypeOnB() throws Exception {
        String f = B_ATT + "/generic/order/" + U + "/doc.pdf";
        put(f, "pdf");
        put(f + DOCTYPE_POSTFIX, "T3-old");
        assertEquals(Boolean.TRUE, rmiChangeSchedulerDocType(null, "B", U, "doc.pdf", "T3-new"));
        assertEquals("T3-new", Helper.readTextFile(f + DOCTYPE_POSTFIX));
        // An unknown file gives FALSE, not an exception.
        assertEquals(Boolean.FALSE, rmiChangeSchedulerDocType(null, "B", U, "none.pdf", "T3-new"));
    }

    @Test
    public void searchTowerReachesSourceDevice() throws Exception {
        // A's state sends the search to B, whose state names B itself.
        put(A_STATE, "SourceDevice=B");
        put(B_STATE, "SourceDevice=B");
        put(B_ATT + "/generic/order/" + U + "/doc.pdf", "pdf");
        put(B_ATT + "/order/" + U + "/note.jpg", "jpg");
        SchedulerAttachment sa = rmiGetGenericAttachment(null, U, true, "doc.pdf");
        assertEquals(abs(B_ATT + "/generic/order/" + U + "/doc.pdf"), sa.getAbsFileName());
        assertEquals(TYPE.PDF, sa.getType());
        // Two: the generic PDF and the order attachment on B.
        assertEquals(Integer.valueOf(2), rmiGetSchedulerAttachmentCount(null, U, U, true, "T3-u", LOCATION.ATTACHMENTS, false, true));
    }

    @Test
    public void deviceWithoutSchedulerAsksParent() throws Exception {
        put(A_ATT + "/generic/order/" + U + "/par.pdf", "pdf");
        // Run on B, which has no state for U; the file exists only on A, so B's answer must come
        // from A.
        SchedulerAttachment sa = (SchedulerAttachment) RMISubstitute.invokeThere(null, "B", AttachmentManager.class,
            "rmiGetGenericAttachment", new Object[] {U, false, "par.pdf"});
        assertEquals(abs(A_ATT + "/generic/order/" + U + "/par.pdf"), sa.getAbsFileName());
    }

    @Test
    public void ownerRunsStandInsElseOwnerDevice() throws Exception {
        put(A_STATE, "StudyOwner=yes");
        // FALSE while repository object 1 does not exist yet.
        assertEquals(Boolean.FALSE, rmiChangePACSDocType(null, U, "1", "T3-pacs"));
        put(A_REPO + "/1", "obj");
        assertEquals(Boolean.TRUE, rmiSetAttachmentCount(null, U, 2, 3));
        assertEquals(Boolean.TRUE, rmiChangePACSDocType(null, U, "1", "T3-pacs"));
        assertEquals("2,3", counts(A_STATE));
        assertEquals("T3-pacs", props(A_REPO + "/1.series").getProperty("DocType"));

        // put replaces A's state, so from here the calls go to B and A's state has no counts left.
        put(A_STATE, "OwnerDevice=B");
        put(B_STATE, "StudyOwner=yes");
        put(B_REPO + "/1", "obj");
        assertEquals(Boolean.TRUE, rmiSetAttachmentCount(null, U, 4, 5));
        assertEquals(Boolean.TRUE, rmiChangePACSDocType(null, U, "1", "T3-pacs-b"));
        assertEquals("4,5", counts(B_STATE));
        assertEquals("T3-pacs-b", props(B_REPO + "/1.series").getProperty("DocType"));
        assertEquals("null,null", counts(A_STATE));
    }

    @Test
    public void unknownOwnerOrSourceThrows() throws Exception {
        put(A_STATE, "StudyOwner=no");
        assertThrows(IMException.class, () -> rmiSetAttachmentCount(null, U, 1, 1));
        assertThrows(IMException.class, () -> rmiChangePACSDocType(null, U, "1", "x"));
        put(A_STATE, "OwnerDevice=B");
        put(B_STATE, "StudyOwner=no");
        assertTrue(assertThrows(IMException.class, () -> rmiSetAttachmentCount(null, U, 1, 1)).getMessage()
                   .contains("Ownerdevice could not be detected"));
        // An unknown source device throws, not null.
        put(A_STATE, "SourceDevice=Z");
        assertThrows(IMException.class, () -> rmiGetGenericAttachment(null, U, true, "doc.pdf"));
    }
}
