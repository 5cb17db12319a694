package mellevex.jsputil;

import com.sun.net.httpserver.HttpServer;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.util.Helper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static mellevex.jsputil.AttachmentManager.*;
import static org.junit.Assert.*;

/** The attachment store on disk, doctypes and access, listing and counting, printing. */
public class AttachmentManagerTest
{
    /**
     * Every file, folder and row made here has "T2-" in its name, so cleanUp can find and remove
     * it.
     */
    private static final String R = getDirRoot(), O = "T2-1", G = R + "/generic/order/" + O,
        HOME = IMEnvBase.getEnv("HOME"), SRC = getTempDir() + "/T2-src",
        STATE = IMEnvBase.getEnv("STATE_DATA") + "/T2-S1.state";
    /** Folders this class may create, deepest first; those after the first three are searched for T2- files. */
    private static final String[] DIRS = {R + "/generic/order", R + "/generic", R + "/order", R,
        IMEnvBase.getEnv("STATE_DATA"), HOME + "/spool/frontdesk", HOME + "/spool", getTempDir()};
    private static final List<File> MADE = new ArrayList<File>();

    @BeforeClass
    public static void noteDirs()
    {
        // Only folders missing before the run are recorded. DIRS is deepest first, and File.delete
        // removes only empty folders, so children go before parents.
        for (String d : DIRS)
            if (!new File(d).exists())
                MADE.add(new File(d));
    }

    @AfterClass
    public static void removeMadeDirs()
    {
        for (File d : MADE)
            d.delete();
    }

    @Before
    public void addDoctypes() throws SQLException
    {
        // T2-P's series starts at "a", and T2-H denies ATTACHMENTS. T2-D has Doctype_D set and is
        // left out of the doctype lists.
        sql("INSERT INTO DOCTYPE (DOCTYPEUID, DOCTYPENAME, BEHAVIOR, SERIESSTART, ACC_ATTACHMENTS, Doctype_D) VALUES"
            + " ('T2-P', 'T2 Xray', 'Image', 'a', 'yes', 'no'), ('T2-Q', 'T2 Beta', 'Image', '1', 'yes', 'no'),"
            + " ('T2-D', 'T2 Alpha', 'Image', '1', 'yes', 'yes'), ('T2-S', 'T2 Scan', 'Study', '1', 'yes', 'no'),"
            + " ('T2-N', 'T2 Note', 'Order', '1', 'yes', 'no'), ('T2-H', 'T2 Secret', 'Order', '1', 'no', 'no')");
    }

    @After
    public void cleanUp() throws SQLException
    {
        // Undoes per-test rows, including BEHAVIOR of doctype '0' that doctypes() sets.
        sql("DELETE FROM DOCTYPE WHERE DOCTYPEUID LIKE 'T2-%'", "DELETE FROM DOCTYPEUSER WHERE USERID LIKE 't2%'",
            "DELETE FROM DOCTYPEGROUP WHERE GROUPNAME LIKE 't2%'", "DELETE FROM ACCESS WHERE ID LIKE 't2%'",
            "DELETE FROM STUDY WHERE STYIUID LIKE 'T2-%'", "DELETE FROM OBJECT WHERE STYIUID LIKE 'T2-%'",
            "DELETE FROM SCHEDULERORDER WHERE ORDERID LIKE 'T2-%'",
            "UPDATE DOCTYPE SET BEHAVIOR=NULL WHERE DOCTYPEUID='0'");
        // Starts at R: the first three folders lie inside it and are covered by the recursion.
        for (int i = 3; i < DIRS.length; i++)
            purge(new File(DIRS[i]));
    }

    /** A JPEG stored with its doctype and kept unless replaced; a three-page scan made one PDF. */
    @Test
    public void storeOnDisk() throws Exception
    {
        String f = R + "/order/" + O + "/photo.jpg", src = jpeg("a");
        assertTrue(create("order", O, "photo.jpg", src, false, false, "T2-N"));
        assertTrue(new File(f).isFile());
        // create moves the upload: the source is gone afterwards.
        assertFalse(new File(src).exists());
        assertEquals("T2-N", getDocType(f));
        assertTrue(exists("order", O, "photo.jpg"));
        assertArrayEquals(new String[] {"photo.jpg"}, getNames("order", O));
        // Without the overwrite flag an existing name is refused, and its doctype stays.
        assertFalse(create("order", O, "photo.jpg", jpeg("b"), false, false, "T2-P"));
        assertEquals("T2-N", getDocType(f));
        assertTrue(create("order", O, "photo.jpg", jpeg("b"), true, false, "T2-P"));
        assertEquals("T2-P", getDocType(f));

        // A generic scan with pdf set merges its three pages into one scan.pdf.
        scan("scan.jpg", 3, true, true, "T2-N");
        assertArrayEquals(new String[] {"scan.pdf"}, getNamesGeneric("order", O));
        assertEquals(3, pdfPages(G + "/scan.pdf"));
        assertEquals("T2-N", getDocType(G + "/scan.pdf"));

        assertTrue(delete("order", O, "photo.jpg"));
        // The doctype lives in a side file with DOCTYPE_POSTFIX; deleting the attachment removes
        // it too.
        assertFalse(new File(f + DOCTYPE_POSTFIX).exists());
        assertFalse(exists("order", O, "photo.jpg"));
    }

    /** Default extension, a scan kept as a folder of pages, its doctype, replacing it, links, deleting. */
    @Test
    public void storeRules() throws Exception
    {
        String d = R + "/order/" + O;
        // A name without extension gets ".jpg". A null doctype writes none.
        assertTrue(create("order", O, "x", jpeg("a"), false, false, null));
        assertTrue(new File(d + "/x.jpg").isFile());
        assertNull(getDocType(d + "/x.jpg"));
        assertFalse(create("order", O, "x", jpeg("a"), false, false, null));
        assertEquals("/attachment/order/T2-1/x.jpg", getFileLink("order", O, "x.jpg"));
        assertNull(getFileLink("order", O, "y.jpg"));
        assertNull(getFile("order", O, "y.jpg"));

        // A non-generic scan without pdf is kept as folder "multi" with pages multi#1.jpg and
        // multi#2.jpg; "multi.jpg" still counts as existing.
        scan("multi.jpg", 2, false, false, "T2-N");
        assertTrue(isMultiple("order", O, "multi"));
        assertTrue(exists("order", O, "multi.jpg"));
        assertEquals(2, getMultipleNum("order", O, "multi"));
        assertEquals("T2-N", getDocType(d + "/multi"));
        // Uploading onto the finished scan without overwrite is refused.
        assertFalse(createScanned("up_0.jpg", "order", O, "multi.jpg", jpeg("a"), false, false, "2", false, false, null));
        // Changing the folder's doctype changes its pages' doctype too.
        changeDocType(d + "/multi", "T2-P");
        assertEquals("T2-P", getDocType(d + "/multi"));
        assertEquals("T2-P", getDocType(d + "/multi/multi#2.jpg"));
        String show = showMultiple("order/" + O + "/multi", "50");
        // Splitting on "<IMG" gives one more part than there are tags, so this counts two images.
        assertEquals(2, show.split("<IMG").length - 1);
        // The path is URL-encoded: '/' as %2F and '#' as %23.
        assertTrue(show, show.contains("<IMG width=50% src='/cases/showattachment.jsp?cFileName=order%2FT2-1%2Fmulti%2Fmulti%232.jpg'"));
        // Upload names count from 0, so up_1 is the last of 2 pages. A name without that form is
        // last of 1.
        assertTrue(isLastPage("2", "up_1.jpg") && isLastPage("1", "x") && !isLastPage("2", "up_0.jpg"));

        // Overwriting with a single JPEG replaces the page folder with multi.jpg.
        assertTrue(create("order", O, "multi.jpg", jpeg("b"), true, false, null));
        assertFalse(isMultiple("order", O, "multi"));
        assertArrayEquals(new String[] {"multi.jpg", "x.jpg"}, getNames("order", O));

        scan("gm.jpg", 2, true, false, null);
        assertTrue(isMultipleGeneric("order", O, "gm"));
        assertEquals(2, getMultipleNumGeneric("order", O, "gm"));
        // Both refuse while the scan and the order folder still hold files; both succeed once it
        // is deleted.
        assertFalse(deleteEmptyGenericMultipleJPG("order", O, "gm"));
        assertFalse(deleteEmptyGenericID("order", O, false));
        assertTrue(deleteGeneric("order", O, "gm"));
        assertFalse(existsGeneric("order", O, "gm"));
        assertTrue(deleteEmptyGenericID("order", O, false));
        assertFalse(existsGenericDirectory("order", O));
        assertTrue(deleteFileWithRelativeName("order/" + O + "/x.jpg"));
        assertFalse(delete("order", O, "x.jpg"));
    }

    /** Admin files, PDF conversion, renaming an id, upload temps, the scan and scale settings. */
    @Test
    public void adminRenameAndSettings() throws Exception
    {
        assertTrue(createAdmin("T2-form.jpg", jpeg("a"), false, false, "T2-N"));
        assertFalse(createAdmin("T2-form.jpg", jpeg("b"), false, false, null));
        // With the PDF flag the stored name ends in .pdf and the .jpg is not kept.
        assertTrue(createAdmin("T2-letter.jpg", jpeg("c"), false, true, "T2-P"));
        List<String> names = Arrays.asList(getAdminNames());
        assertTrue(names.containsAll(Arrays.asList("T2-form.jpg", "T2-letter.pdf")));
        assertFalse(names.contains("T2-form.jpg" + DOCTYPE_POSTFIX) || names.contains("T2-letter.jpg"));
        assertTrue(read(getAdminFile("T2-letter.pdf")).startsWith("%PDF"));
        assertEquals("T2-P", getDocType(R + "/T2-letter.pdf"));
        assertTrue(deleteAdmin("T2-form.jpg"));
        assertNull(getAdminFile("T2-form.jpg"));
        assertFalse(new File(R + "/T2-form.jpg" + DOCTYPE_POSTFIX).exists());

        String src = jpeg("d");
        // Unlike create, convertToPDF leaves its source in place.
        assertEquals(SRC + "/out.pdf", convertToPDF(src, SRC + "/out.jpg", false));
        assertTrue(read(SRC + "/out.pdf").startsWith("%PDF") && new File(src).exists());
        // an upload that ImageMagick cannot read is kept, and no PDF is reported
        String bad = SRC + "/bad.jpg";
        Helper.writeTextFile(bad, "not an image");
        // An unreadable upload throws, keeps its source, and leaves no PDF behind.
        assertThrows(IMException.class, () -> createAdmin("T2-bad.jpg", bad, false, true, null));
        assertTrue(new File(bad).exists());
        assertNull(getAdminFile("T2-bad.pdf"));

        assertTrue(create("order", "T2-old", "a.jpg", jpeg("e"), false, false, null));
        assertTrue(createGeneric("order", "T2-old", "b.jpg", jpeg("f"), false, false, null));
        assertTrue(renameID("T2-old", "T2-new"));
        assertNotNull(getFile("order", "T2-new", "a.jpg"));
        assertNotNull(getFileGeneric("order", "T2-new", "b.jpg"));
        assertFalse(new File(R + "/order/T2-old").exists() || new File(R + "/generic/order/T2-old").exists());

        for (int i = 0; i < 3; i++)
            jpeg("up_" + i);
        // Removes 2 temps counting from up_0: up_0 and up_1; up_2 stays.
        deleteTempsByName("up_0.jpg", SRC, 2);
        assertFalse(new File(SRC + "/up_0.jpg").exists() || new File(SRC + "/up_1.jpg").exists());
        assertTrue(new File(SRC + "/up_2.jpg").exists());

        // Defaults with no configuration. The files below use the second line of ImageScale.cfg,
        // 60, and targettype jpg.
        assertEquals("100 pdf true", getImageScale() + " " + getScanTargetType() + " " + getScanSettings());
        Helper.writeTextFile(SRC + "/ImageScale.cfg", "big\n60\n");
        Helper.writeTextFile(SRC + "/scan.conf", "targettype=jpg\n");
        System.setProperty("SCHEDULER_CONFIG", SRC);
        System.setProperty("CONF", SRC);
        try
        {
            assertEquals("60 jpg true", getImageScale() + " " + getScanTargetType() + " " + getScanSettings());
        }
        finally
        {
            // Cleared so later tests read the defaults again.
            System.clearProperty("SCHEDULER_CONFIG");
            System.clearProperty("CONF");
        }
    }

    /** Behaviours, the doctype lists (deleted and default left out, by name), the look-ups. */
    @Test
    public void doctypes() throws Exception
    {
        sql("UPDATE DOCTYPE SET BEHAVIOR='Image' WHERE DOCTYPEUID='0'",
            "UPDATE DOCTYPE SET MODALITYEDIT='yes', MODALITYDEFAULT='CR' WHERE DOCTYPEUID='T2-P'",
            "UPDATE DOCTYPE SET TARGETHUBEDIT='yes' WHERE DOCTYPEUID='T2-S'");
        assertEquals("Image", getBehavior("T2-P"));
        assertNull(getBehavior("T2-X"));
        assertTrue(isDocumentPACStype("T2-P") && isDocumentPACStype("T2-S"));
        assertFalse(isDocumentPACStype("T2-N") || isDocumentPACStype("T2-X"));
        // Sorted by display name (Beta before Xray). T2-D and doctype '0', made Image above, are
        // left out.
        assertEquals(Arrays.asList("T2-Q", "T2-P"), getDocumentTypesID("Image"));
        assertEquals(Arrays.asList("T2 Beta", "T2 Xray"), getDocumentTypesDisplay("Image"));
        assertTrue(getDocumentTypesID(null).isEmpty() && getDocumentTypesDisplay(null).isEmpty());
        assertEquals("Doctype=T2 Beta\nCategory=Image\nDoctype=T2 Xray\nCategory=Image\n"
                     + "ModalityEdit=yes\nModalityDefault=CR\n", getDoctypeData("Image"));
        assertEquals("T2-P", getDoctypeIDFromDisplayName("T2 Xray"));
        assertEquals("T2 Xray", getDoctypeDisplayNameFromID("T2-P"));
        assertEquals("a", getDoctypeSeriesNumberFromID("T2-P"));
        assertNull(getDoctypeDisplayNameFromID("T2-X"));
        assertEquals("T2 Scan", getDefaultDoctypeName("DTTE"));
        // T2-H denies only ATTACHMENTS; QUICKVIEW is unset and gives YES. A user name with a quote
        // still gets an answer.
        assertEquals(ACCESS.NO, getAccess("T2-H", "t2user", LOCATION.ATTACHMENTS));
        assertEquals(ACCESS.YES, getAccess("T2-H", "t2user", LOCATION.QUICKVIEW));
        assertEquals(ACCESS.NO, getAccess("T2-H", "t2o'neil", LOCATION.ATTACHMENTS));
    }

    /** The user's setting, else the group's, else the doctype's, at each of the seven locations. */
    @Test
    public void accessPrecedence() throws Exception
    {
        sql("INSERT INTO DOCTYPE (DOCTYPEUID, DOCTYPENAME) VALUES ('T2-L', 'T2 L')",
            "INSERT INTO ACCESS VALUES ('t2user', 't2group'), ('t2lone', NULL)",
            "INSERT INTO DOCTYPEUSER (DOCTYPEID, USERID) SELECT DOCTYPEID, 't2user' FROM DOCTYPE WHERE DOCTYPEUID='T2-L'",
            "INSERT INTO DOCTYPEGROUP (DOCTYPEID, GROUPNAME) SELECT DOCTYPEID, 't2group' FROM DOCTYPE WHERE DOCTYPEUID='T2-L'");
        assertTrue(createGeneric("order", O, "n.jpg", jpeg("a"), false, false, "T2-L"));
        assertTrue(createGeneric("order", O, "d.jpg", jpeg("b"), false, false, null));
        // For each location: the doctype says no, the group's hidden overrides it, the user's yes
        // overrides both. The last statement resets all three for the next pass.
        for (LOCATION loc : LOCATION.values())
        {
            String set = " SET ACC_" + loc + "=";
            sql("UPDATE DOCTYPE" + set + "'no' WHERE DOCTYPEUID='T2-L'");
            assertEquals(ACCESS.NO, getAccess("T2-L", "t2user", loc));
            // The next location, wrapping with % 7, is untouched by this pass.
            assertEquals(ACCESS.YES, getAccess("T2-L", "t2user", LOCATION.values()[(loc.ordinal() + 1) % 7]));
            sql("UPDATE DOCTYPEGROUP" + set + "'hidden' WHERE GROUPNAME='t2group'");
            assertEquals(ACCESS.HIDDEN, getAccess("T2-L", "t2user", loc));
            // t2lone has no group and a null user has no rows, so both get the doctype's no.
            assertEquals(ACCESS.NO, getAccess("T2-L", "t2lone", loc));
            assertEquals(ACCESS.NO, getAccess("T2-L", null, loc));
            assertTrue(("|" + getAccessInfoForDoctypes("t2user", loc) + "|").contains("|T2-L:hidden|"));
            // HIDDEN still lists n.jpg, while NO leaves it out.
            assertArrayEquals(new String[] {"d.jpg", "n.jpg"}, getNamesGenericVisible("order", O, "t2user", loc));
            assertArrayEquals(new String[] {"d.jpg"}, getNamesGenericVisible("order", O, "t2lone", loc));
            sql("UPDATE DOCTYPEUSER" + set + "'yes' WHERE USERID='t2user'");
            assertEquals(ACCESS.YES, getAccess("T2-L", "t2user", loc));
            // Once the user has YES, the doctype drops out of the access info list.
            assertFalse(getAccessInfoForDoctypes("t2user", loc).contains("T2-L"));
            sql("UPDATE DOCTYPE" + set + "'yes' WHERE DOCTYPEUID='T2-L'",
                "UPDATE DOCTYPEGROUP" + set + "'default' WHERE GROUPNAME='t2group'",
                "UPDATE DOCTYPEUSER" + set + "'default' WHERE USERID='t2user'");
        }
        // A null location or an unknown doctype gives YES.
        assertEquals(ACCESS.YES, getAccess("T2-H", "t2user", null));
        assertEquals(ACCESS.YES, getAccess("T2-X", "t2user", LOCATION.ATTACHMENTS));
    }

    /** An order's attachments, their frames, counts by doctype kind and access, the counts of its study. */
    @Test
    public void listingAndCounting() throws Exception
    {
        sql("INSERT INTO STUDY (STYIUID, ORDERNUM) VALUES ('T2-S1', 'T2-1')");
        new File(STATE).getParentFile().mkdirs();
        Helper.writeTextFile(STATE, "StudyOwner=yes\n");
        assertTrue(create("order", O, "rep.pdf", jpeg("a"), false, true, "T2-N"));
        assertTrue(createGeneric("order", O, "one.jpg", jpeg("b"), false, false, "T2-P"));
        assertTrue(createGeneric("order", O, "secret.jpg", jpeg("c"), false, false, "T2-H"));
        scan("pages.jpg", 3, true, false, "T2-N");

        SchedulerAttachment pdf = getNonGenericAttachment(O, "rep.pdf"), pages = getGenericAttachment(O, "pages");
        assertEquals(TYPE.PDF + " T2-N 1", pdf.getType() + " " + pdf.getDocType() + " " + pdf.getFrames().size());
        assertEquals(TYPE.JPEG + " T2-N 3", pages.getType() + " " + pages.getDocType() + " " + pages.getFrames().size());
        assertEquals("pages#3.jpg", pages.getFrames().get(2).getName());
        assertEquals(TYPE.JPEG, getGenericAttachment(O, "one.jpg").getType());
        assertNull(getGenericAttachment(O, "none.jpg"));
        assertEquals("one.jpg", getAttachment(null, O, false, "one.jpg", "SCHEDULER").getName());

        assertEquals(4, getAttachmentsCount(O, "t2user", LOCATION.ATTACHMENTS, false, true));
        // Only one.jpg, of the PACS doctype T2-P, counts. This matches PACSAttachmentNum written
        // below.
        assertEquals(1, getAttachmentsCount(O, "t2user", LOCATION.ATTACHMENTS, true, false));
        // secret.jpg is denied at ATTACHMENTS but not QUICKVIEW, hence one more.
        assertEquals(5, getAttachmentsCount(O, "t2user", LOCATION.QUICKVIEW, false, true));
        assertEquals(4, getAttachmentsCountForStudy("T2-S1", "t2user", LOCATION.ATTACHMENTS));
        assertEquals(0, getAttachmentsCountForStudy("T2-X", "t2user", LOCATION.ATTACHMENTS));

        Vector<AttFile> files = toAttachmentFileList(listAttachments(O));
        String s = "";
        for (AttFile f : files)
            s += f.getName() + ":" + f.getFrameNum() + " ";
        // A page folder gives one entry per page with frame numbers from 0; single files have -1.
        assertEquals("rep.pdf:-1 one.jpg:-1 pages:0 pages:1 pages:2 secret.jpg:-1 ", s);
        // Frame 1 is the file pages#2.jpg: file names count pages from 1.
        assertEquals(G + "/pages/pages#2.jpg", files.get(3).getAbsFileName());
        assertEquals(4, listAttachmentsForStudy("T2-S1").size());
        assertEquals("one.jpg", listGenericAttachments(O, true).get(0).getName());
        assertEquals(1, listGenericAttachments(O, true).size());

        assertTrue(setAttachmentCounts(O, false));
        Properties state = props(STATE);
        assertEquals("5 1", state.getProperty("SchedulerAttachmentNum") + " " + state.getProperty("PACSAttachmentNum"));
        assertFalse(setAttachmentCounts("T2-X", false));
        sql("INSERT INTO STUDY (STYIUID) VALUES ('T2-S2')");
        Helper.writeTextFile(STATE.replace("S1", "S2"), "StudyOwner=yes\n");
        // With explicit counts only SchedulerAttachmentNum is written, here with the second count.
        assertTrue(setAttachmentCounts("T2-S2", true, 2, 3));
        state = props(STATE.replace("S1", "S2"));
        assertEquals("3 null", state.getProperty("SchedulerAttachmentNum") + " " + state.getProperty("PACSAttachmentNum"));
    }

    /** The order's and study's dates, the next free series number, attachments in the PACS. */
    @Test
    public void studyAndPacs() throws Exception
    {
        // DICOM SOP classes: encapsulated PDF and secondary capture. The CT object below is not an
        // attachment.
        String pdf = "'1.2.840.10008.5.1.4.1.1.104.1'", sc = "'1.2.840.10008.5.1.4.1.1.7'";
        sql("INSERT INTO STUDY VALUES ('T2-S1', 'T2-1', '20240131', '101500', '20240201', '0930', 'T2-S0')",
            "INSERT INTO SCHEDULERORDER VALUES ('T2-1', '20240205', '0800')",
            "INSERT INTO OBJECT (SOPIUID, STYIUID, SERIESNUMBER, FNAME, SOPCLUID, NOOFFRAMES, DOCTYPE) VALUES"
            + " ('T2-O1', 'T2-S1', 1, 'rep', " + pdf + ", 1, 'T2-P'), ('T2-O2', 'T2-S1', 2, 'img', " + sc + ", 3, 'T2-P'),"
            + " ('T2-O3', 'T2-S1', 3, 'ct', '1.2.840.10008.5.1.4.1.1.2', 1, NULL),"
            + " ('T2-O4', 'T2-S1', NULL, 'O''Brien', " + pdf + ", 1, 'T2-P')");
        assertEquals("T2-S1", getStudyIUIDForOrder(O));
        assertNull(getStudyIUIDForOrder("T2-X"));
        assertEquals("20240205 0800 20240131 101500 20240201 0930 T2-S0", getScheduledDateForOrder(O) + " "
                     + getScheduledTimeForOrder(O) + " " + getScheduledDateForStudy("T2-S1") + " "
                     + getScheduledTimeForStudy("T2-S1") + " " + getScheduledDateForPACSOrder("T2-S1") + " "
                     + getScheduledTimeForPACSOrder("T2-S1") + " " + getProposedStudyUIDForPACSOrder("T2-S1"));

        Attachment a = getAttachment(null, "T2-S1", true, "rep", "PACS");
        assertEquals(TYPE.PDF + " T2-P 1", a.getType() + " " + a.getDocType() + " " + a.getFrames().size());
        assertTrue(a.getFrames().get(0) instanceof PacsPdfFrame);
        a = getAttachment(null, "T2-S1", true, "img", "PACS");
        assertEquals(TYPE.JPEG + " 3", a.getType() + " " + a.getFrames().size());
        assertTrue(a.getFrames().get(2) instanceof PacsJpegFrame);
        assertEquals(3, a.getFrames().get(2).getNum());
        assertNull(getAttachment(null, "T2-S1", true, "ct", "PACS"));
        assertEquals("O'Brien", getAttachment(null, "T2-S1", true, "O'Brien", "PACS").getName());

        // the doctype starts at hex a; the objects 1-3 below it do not count
        int[][] add = {{12}, {10, 10}, {11}, {14}, {13}};
        int[] free = {10, 10, 11, 13, 13, 15};
        int k = 0;
        for (int i = 0; i < free.length; i++)
        {
            assertEquals("step " + i, Integer.toHexString(free[i]), getSeriesNumber("T2-S1", "T2-P"));
            for (int n = 0; i < add.length && n < add[i].length; n++)
                sql("INSERT INTO OBJECT (SOPIUID, STYIUID, SERIESNUMBER) VALUES ('T2-n" + k++ + "', 'T2-S1', " + add[i][n] + ")");
        }
        // Without a doctype, numbering starts low, so after 1, 2 and 3 comes 4.
        assertEquals("4", getSeriesNumber("T2-S1", null));
        AttachmentSeries series = genAttachmentSeries("T2-S1", "T2-P");
        // The series number is decimal 15, where getSeriesNumber gave hex "f".
        assertEquals(15, series.getNumber());
        // A UID under the 2.25 root, digits only.
        assertTrue(series.getUID(), series.getUID().matches("2\\.25\\.[0-9]+"));
    }

    /** A multi-page attachment printed page by page, a PDF on the client's local printer, a page. */
    @Test
    public void printing() throws Throwable
    {
        scan("pp.jpg", 2, true, false, "T2-N");
        // Empty result means success. Each page of the folder is spooled to the printer from
        // lpparams.
        assertEquals("", printGS("generic/order/" + O + "/pp", session("10.9.9.9", "-d T2-prn")));
        assertArrayEquals(new String[] {"pp#1.jpg", "pp#2.jpg"}, take("T2-prn"));
        assertTrue(createGeneric("order", O, "T2-doc.pdf", jpeg("a"), false, true, null));
        assertEquals("", printPDF("generic/order/" + O + "/T2-doc.pdf", session("127.0.0.1", null)));
        assertArrayEquals(new String[] {"T2-doc.pdf"}, take("frontdesk"));

        // Port 0 takes a free port. The server returns the raw query as the page, so the spooled
        // file shows what printHTML sent.
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", x -> {
            byte[] b = x.getRequestURI().getRawQuery().getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        web.start();
        DBLDSEntry entry = new DBLDSEntry();
        entry.setProperty("PatientName", "T2^Test");
        try
        {
            assertEquals("", printHTML("http://127.0.0.1:" + web.getAddress().getPort() + "/print.jsp?cId=7",
                                       session(null, "-d T2-prn"), entry));
        }
        finally
        {
            web.stop(0);
        }
        // Read before take, which deletes the spooled files.
        String page = read(new File(HOME + "/spool/T2-prn").listFiles()[0].getPath());
        assertArrayEquals(new String[] {"page.html"}, take("T2-prn"));
        assertTrue(page, page.startsWith("cId=7&cTmpEntryName="));
        // "cId=7&cTmpEntryName=" is 20 characters; the rest names the temp file holding the entry.
        File tmp = new File(getTempDir(), page.substring(20));
        assertEquals("T2^Test", props(tmp.getPath()).getProperty("PatientName"));
        tmp.delete();
    }

    /** Printer by address and priority, the request's lp options, the texts, the stand-in's errors. */
    @Test
    public void printerChoice() throws Throwable
    {
        assertEquals("frontdesk", getPrinterForIP("127.0.0.1"));
        assertNull(getPrinterForIP("10.9.9.9"));
        assertArrayEquals(new String[] {"frontdesk"}, getPrinters(session("127.0.0.1", null)));
        // Each "-d" line names a printer and other options are ignored. An empty lpparams means
        // the system default.
        IMSession two = session("127.0.0.1", "-d T2-a -o fit\n-d T2-b"), none = session("127.0.0.1", "");
        assertArrayEquals(new String[] {"T2-a", "T2-b"}, getPrinters(two));
        assertEquals(0, getPrinters(none).length);
        assertEquals("Printing on the following printer(s): T2-a, T2-b<BR>", getPrinterInfo(two));
        assertEquals("Printing on the system default printer<BR>", getPrinterInfo(none));
        assertEquals(" T2-a and T2-b", getPrinterInfoOnButton(two));
        assertEquals(" default printer", getPrinterInfoOnButton(session("10.9.9.9", null)));
        // '&' in a printer name is escaped in the text.
        assertEquals("Printing on the following printer(s): T2-R&amp;D<BR>", getPrinterInfo(session(null, "-d T2-R&D")));

        new File(SRC + "/printers").mkdirs();
        Helper.writeTextFile(SRC + "/printers/printers.cfg", "T2-c\nT2-b\nT2-a\n");
        Helper.writeTextFile(SRC + "/printers/localIPs-T2-a.cfg", "10.*\n");
        Helper.writeTextFile(SRC + "/printers/localIPs-T2-b.cfg", "# clinic\n10.1.*\n");
        System.setProperty("CONF", SRC);
        try
        {
            assertEquals("T2-b", getPrinterForIP("10.1.2.3"));
            assertEquals("T2-a", getPrinterForIP("10.2.1.1"));
            assertNull(getPrinterForIP("127.0.0.1"));
        }
        finally
        {
            System.clearProperty("CONF");
        }

        assertTrue(createGeneric("order", O, "one.jpg", jpeg("a"), false, false, null));
        String rel = "generic/order/" + O + "/one.jpg";
        // No lpparams and no printer for the address: spooled to "default".
        assertEquals("", printGS(rel, session("10.9.9.9", null)));
        assertArrayEquals(new String[] {"one.jpg"}, take("default"));
        // A missing file gives a message instead of an exception.
        assertTrue(printPDF("generic/order/" + O + "/none.pdf", session(null, "-d T2-prn")).contains("file not found"));
        assertEquals("", printGS(rel, session(null, "-d T2-prn")));
        assertArrayEquals(new String[] {"one.jpg"}, take("T2-prn"));
    }

    private static void sql(String... statements) throws SQLException
    {
        try (Statement st = IMEnv.getDB().createStatement())
        {
            for (String s : statements)
                st.executeUpdate(s);
        }
    }

    private static void purge(File dir)
    {
        File[] files = dir.listFiles();
        // listFiles gives null for a missing folder, which ends the loop at once.
        for (int i = 0; files != null && i < files.length; i++)
            if (files[i].getName().contains("T2-"))
                Helper.removeDirectoryRecursively(files[i].getPath());
            else if (files[i].isDirectory())
                purge(files[i]);
    }

    private static String jpeg(String name) throws IOException
    {
        File f = new File(SRC, name + ".jpg");
        f.getParentFile().mkdirs();
        // An 8 by 8 black JPEG is enough for every store and conversion here.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getPath();
    }

    /** Uploads a scan of the order O page by page, as the scan page does. */
    private static void scan(String name, int pages, boolean generic, boolean pdf, String doctype) throws Exception
    {
        // Each page arrives as up_i.jpg with the total page count as text, like the scan page's
        // uploads.
        for (int i = 0; i < pages; i++)
            assertTrue(createScanned("up_" + i + ".jpg", "order", O, name, jpeg("p" + i), false, generic, "" + pages,
                                     false, pdf, doctype));
    }

    private static String read(String file) throws IOException
    {
        // ISO-8859-1 maps every byte to one char, so PDF bytes read without decoding errors.
        return new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.ISO_8859_1);
    }

    private static int pdfPages(String file) throws IOException
    {
        // \b keeps "/Type /Pages" from counting as a page.
        Matcher m = Pattern.compile("/Type\\s*/Page\\b").matcher(read(file));
        int n = 0;
        while (m.find())
            n++;
        return n;
    }

    private static Properties props(String file) throws IOException
    {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(file))
        {
            p.load(in);
        }
        return p;
    }

    private static IMSession session(String ip, String lpparams)
    {
        IMSession s = new IMSession(null);
        s.regIP = ip;
        // Any call whose first argument is "lpparams" returns lpparams; all others return null.
        s.request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
            new Class[] {HttpServletRequest.class}, (p, m, a) -> a != null && "lpparams".equals(a[0]) ? lpparams : null);
        return s;
    }

    /** The files spooled on the printer without their job prefix; they are removed. */
    private static String[] take(String printer)
    {
        File[] files = new File(HOME + "/spool/" + printer).listFiles();
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            // Strips the leading "digits-digits-" job prefix.
            names[i] = files[i].getName().replaceFirst("^[0-9]+-[0-9]+-", "");
            files[i].delete();
        }
        Arrays.sort(names);
        return names;
    }
}
