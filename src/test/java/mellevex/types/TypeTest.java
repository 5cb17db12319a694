package mellevex.types;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mellevex.filters.IMFilter;
import mellevex.imsession.IMEnv;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.SQLFilter;
import mellevex.types.date.IMTypeDA_TMColoredNoSeconds;
import mellevex.types.enumeration.IMTypebe;
import mellevex.types.string.IMTypeMODY;
import mellevex.types.string.IMTypePANM;
import mellevex.types.string.IMTypeiS;
import mellevex.util.Helper;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TypeTest {
  static final IMBaseFieldManager FM = IMBaseFieldManager.DEFAULTFIELDMANAGER;
  /** a date,time colid, put into the field manager by the tests that need it (FIELDS has none) */
  static final String DT = "FTDT";
  final IMType t = IMType.getTypeFor("FTX", "");
  final Map<String, String> saved = new HashMap<>();
  File tmp;

  static void has(String s, String... parts) {
    for (String p : parts) assertTrue(p + " in " + s, s.contains(p));
  }

  static Object get(Object o, String name) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  @SuppressWarnings("unchecked")
  static void defineDT(boolean add) throws Exception {
    FM.getDbName("SYUI");
    Map<String, Object> m = (Map<String, Object>) get(FM, "m_fields");
    m.remove(DT);
    // With add false DT is only removed. restore() calls it this way, so every test starts with no
    // DT and only tests that call defineDT(true) see it.
    if (!add) return;
    Constructor<?> c = Class.forName("mellevex.imtables.IMBaseFieldManager$FieldDef").getDeclaredConstructor();
    c.setAccessible(true);
    Object d = c.newInstance();
    // DT spans two columns and takes its value as date_time: "20240131_101500" is written as
    // STYDATE='20240131', STYTIME='101500', and read back the same way.
    for (String[] kv : new String[][] {{"m_dbName", "STYDATE,STYTIME"}, {"m_vr", "DA_TM"}}) {
      Field f = d.getClass().getDeclaredField(kv[0]);
      f.setAccessible(true);
      f.set(d, kv[1]);
    }
    m.put(DT, d);
  }

  void set(String key, String value) {
    // Only the first value seen per key is saved, so setting a key twice in one test still
    // restores the value from before the test.
    if (!saved.containsKey(key)) saved.put(key, System.getProperty(key));
    System.setProperty(key, value);
  }

  File file(String name, String text) throws Exception {
    // The temp directory is made on first use and removed in restore(), so each test gets a fresh
    // one.
    if (tmp == null) tmp = Files.createTempDirectory("fttypes").toFile();
    File f = new File(tmp, name);
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  @After
  public void restore() throws Exception {
    for (Map.Entry<String, String> e : saved.entrySet())
      if (e.getValue() == null) System.clearProperty(e.getKey()); else System.setProperty(e.getKey(), e.getValue());
    if (tmp != null) Helper.removeDirectoryRecursively(tmp.getPath());
    defineDT(false);
  }

  @BeforeClass
  public static void tables() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    st.execute("DROP TABLE IF EXISTS FTT_T, FTT_L");
    st.execute("CREATE TABLE FTT_T (ID INT, DOCTYPENAME VARCHAR(8), STYDATE VARCHAR(8), STYTIME VARCHAR(8))");
    // Rows 4 and 5 carry NULLs, so the select, display and filter tests also run over missing
    // values.
    st.execute("INSERT INTO FTT_T VALUES (1,'b<c','20240131','101500'), (2,'a','20240130',NULL),"
        + " (3,'b<c','20240201','080000'), (4,'z',NULL,NULL), (5,NULL,NULL,NULL)");
    st.execute("CREATE TABLE FTT_L (ID INT, COLID VARCHAR(8), DBNAME VARCHAR(16), VR VARCHAR(8))");
    st.execute("INSERT INTO FTT_L VALUES (1,'SD','STYDATE','DA'), (2,'SD','STYTIME','TM'), (3,'NM','DOCTYPENAME','lO')");
  }

  @AfterClass
  public static void dropTables() throws Exception {
    IMEnv.getDB().createStatement().execute("DROP TABLE FTT_T, FTT_L");
  }

  /** The ids of the rows of FTT_T that the clause selects. */
  static String ids(String clause) throws Exception {
    StringBuilder sb = new StringBuilder();
    // The "1=1" lets a clause that starts with " AND" be appended as is, and an empty clause
    // selects every row. ORDER BY keeps the joined ids stable, e.g. "1,3".
    try (ResultSet rs = IMEnv.getDB().createStatement()
        .executeQuery("SELECT ID FROM FTT_T WHERE 1=1" + clause + " ORDER BY ID")) {
      while (rs.next()) sb.append(sb.length() > 0 ? "," : "").append(rs.getInt(1));
    }
    return sb.toString();
  }

  @Test
  public void typeFor() {
    assertSame(IMTypePANM.class, IMType.getTypeFor("FTX", "PANM").getClass());
    assertSame(IMType.class, IMType.getTypeFor("FTZZ").getClass());
    assertSame(IMType.class, IMType.getTypeFor("FTX", null).getClass());
    assertSame(IMTypebe.class, IMType.getTypeForColid("DTBE").getClass());
    assertSame(IMTypeiS.class, IMType.getTypeForColid("DTSN").getClass());
    assertSame(IMTypeMODY.class, IMType.getTypeFor("MODY", "PN").getClass());
    assertSame(IMTypeDA_TMColoredNoSeconds.class, IMType.getTypeFor("0ZSS", "").getClass());
  }

  @Test
  public void displayAndCollapse() {
    assertEquals("a&lt;b &amp; &quot;c&quot;", t.display("a<b & \"c\""));
    assertEquals("", t.display(null));
    assertEquals("a^space^b^tab^^cr^^lf^&lt;", t.displayFullFormatted("a b\t\r\n<"));
    // Repeated entries are dropped and the first order is kept. A quoted entry containing a
    // backslash counts as one entry.
    assertEquals("CTX\\CT\\MR", t.collapse("CTX\\CT\\CTX\\MR\\CT"));
    assertEquals("\"a\\b\"\\c", t.collapse("\"a\\b\"\\c\\\"a\\b\""));
  }

  @Test
  public void inputs() throws Exception {
    has(t.inputField("DTSN", "a\"b", FM, null), "name=\"qe_DTSN\"", "value=\"a&quot;b\"", "size=\"8\"",
        "maxlength=\"8\"", "registerInput(\"DTSN\", \"simpleQE\")");
    Properties p = new Properties();
    p.setProperty(IMType.MAXINPUTLENGTH, "5");
    p.setProperty("maxValueLength", "6");
    p.setProperty("onChangeUrl", "go()");
    has(t.inputField("FTX", "v", p, FM, false, null), "<INPUT type=hidden name=\"qo_FTX\" value=\"v\">",
        "size=\"5\"", "maxlength=\"6\"", "onChange=\"go()\"");
    assertEquals("f.qe_FTX.value='it\\'s';", t.inputField("FTX", "it's", p, FM, true, null));
    assertEquals("", t.inputOldValue("FTX", "v", true));
    has(IMType.inputSelect("FTX", "yes\\maybe", new String[] {"yes", "no"}, new String[] {"Yes it is", "No"},
        null, true, true).toString(), "name='qe_FTX' MULTIPLE", "<OPTION value=''>- - -",
        "VALUE='yes' SELECTED> Yes&nbsp;it&nbsp;is", "VALUE='no'> No", "VALUE='maybe' SELECTED> maybe");
    p.setProperty("strictRange", "true");
    // Without strictRange, a value missing from the choices is still offered as selected, as
    // "maybe" is above.
    assertFalse(IMType.inputSelect("FTX", "maybe", new String[] {"yes"}, p, false, false).toString().contains("maybe"));
    has(IMType.inputTextEdit("FTX", "a'b", "5", "10", false), "VALUE='a&#39;b' SIZE='5' MAXLENGTH='10'");
    assertEquals("f.qe_FTX.value='a\\'b';\n", IMType.inputTextEdit("FTX", "a'b", "5", "10", true));
  }

  @Test
  public void updateAndModEntries() throws Exception {
    assertEquals("DOCTYPENAME='O\\'B\\\\x'", t.createUpdateClause("DTNA", "O'B\\x", FM));
    // The value is cut to the column length of 8, matching size and maxlength in inputs().
    assertEquals("SERIESSTART='12345678'", t.createUpdateClause("DTSN", "123456789", FM));
    assertEquals("SERIESNUMBER=5", t.createUpdateClause("SRNM", "5", FM));
    assertEquals("", t.createUpdateClause("FTX", "5", FM));
    assertEquals("-t \"(00200011)\" -r IS -v \"5\\\\\\\"\"\n", t.createModFileEntry("SRNM", "5\\\"", FM));
    assertEquals("", t.createModFileEntry("DTNA", "x", FM));
    assertEquals("", t.createCustomFieldModEntry("DTNA", "x", FM));
    IMBaseFieldManager cf = new IMBaseFieldManager() {
      @Override public String getCustomField(String colid) { return "P1"; }
    };
    assertEquals("-p \"P1\" -v \"a\\\\b\\\"\"\n", t.createCustomFieldModEntry("FTX", "a\\b\"", cf));
    assertEquals("-p \"P1\" -d\n", t.createCustomFieldModEntry("FTX", null, cf));
    assertEquals(", DOCTYPENAME='x'", IMType.createSQLUpdateCommandFromColid("DTNA", "x"));
    assertEquals(", DOCTYPENAME='O\\'Brien'", IMType.createSQLUpdateCommandFromColid("DTNA", "O'Brien"));
    assertEquals("", IMType.createSQLUpdateCommandFromColid("FTX", "x"));
    defineDT(true);
    assertEquals(", STYDATE='20240131', STYTIME='101500'", IMType.createSQLUpdateCommandFromColid(DT, "20240131_101500"));
    assertEquals(", STYDATE='20240131', STYTIME=''", IMType.createSQLUpdateCommandFromColid(DT, "20240131"));
  }

  @Test
  public void setAndModifyValue() throws Exception {
    Map<String, FldValue> m = new HashMap<>();
    FldResult r = t.setValue(m, "FTX", "a");
    FldValue v = m.get("FTX");
    assertEquals("a", get(v, "m_value"));
    assertEquals(RESULTCODE.OK, get(r, "m_code"));
    assertEquals(RESULTCODE.OK, get(t.modifyValue(m, "FTX", "b"), "m_code"));
    // modifyValue changes the existing FldValue in place, so holders of it see the new value.
    assertSame(v, m.get("FTX"));
    assertEquals("b", get(v, "m_value"));
  }

  @Test
  public void databaseFields() throws Exception {
    // Only distinct non-null names appear, sorted, so row 5's NULL gives no option even though the
    // clause keeps it.
    assertEquals("<SELECT name=\"qs_DTNA\" size=10>\n<OPTION value=\"a\">a\n<OPTION value=\"b&lt;c\">b&lt;c\n</SELECT>",
        t.selectField("DTNA", "FTT_T", " AND (DOCTYPENAME IS NULL OR DOCTYPENAME <> 'z')", FM));
    // An unknown table gives an empty list, not an error.
    assertEquals("<SELECT name=\"qs_DTNA\" size=10>\n</SELECT>", t.selectField("DTNA", "FTT_NONE", "", FM));
    defineDT(true);
    try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery("SELECT * FROM FTT_T ORDER BY ID")) {
      rs.next();
      assertEquals("b<c", IMType.getValueDispFromRS(rs, "DTNA"));
      assertEquals("20240131_101500", IMType.getValueDispFromRS(rs, DT));
      rs.next();
      // A NULL time still leaves the separator: "20240130_".
      assertEquals("20240130_", IMType.getValueDispFromRS(rs, DT));
    }
    // Comment and blank lines in a config list are skipped.
    file("def/l.cfg", "# list\n\nb<c\nz\n");
    String def = new File(tmp, "def").getPath(), over = new File(tmp, "over").getPath();
    StringWriter w = new StringWriter();
    t.printSelectField(w, "FTX", new ConfigFileResult("l.cfg", def, over));
    assertEquals("<SELECT name=\"qs_FTX\" size=10>\n<OPTION value=\"b&lt;c\">b&lt;c\n<OPTION value=\"z\">z\n</SELECT>", w.toString());
    // An override file replaces the default list completely; entries are not merged.
    file("over/l.cfg", "o\n");
    w = new StringWriter();
    t.printSelectField(w, "FTX", new ConfigFileResult("l.cfg", def, over));
    assertEquals("<SELECT name=\"qs_FTX\" size=10>\n<OPTION value=\"o\">o\n</SELECT>", w.toString());
  }

  static Properties props(String... kv) {
    Properties p = new Properties();
    for (int i = 0; i < kv.length; i += 2) p.setProperty(kv[i], kv[i + 1]);
    return p;
  }

  @Test
  public void filterClauses() throws Exception {
    String f = file("f.di", "qf_DTNA=~b<\nother=1\n").getPath();
    assertEquals(" AND ((DOCTYPENAME LIKE '%b<%'))", IMType.createFilterClause(f, FM));
    assertEquals("1,3", ids(IMType.createFilterClause(f, null)));
    assertEquals("", IMType.createFilterClause(f + "x", FM));
    assertArrayEquals(new String[] {" AND ((DOCTYPENAME LIKE '%b<%'))", ";DOCTYPE"}, IMType.createFilterClauseWithTables(f));
    String[] wt = IMType.createFilterClauseWithTables(file("g.di", "qf_SYUI=1.2\n").getPath());
    assertEquals(" AND ((STYIUID='1.2'))", wt[0]);
    assertTrue(wt[1], wt[1].equals(";STUDY;OBJECT") || wt[1].equals(";OBJECT;STUDY"));
    // Values separated by ';' are alternatives: "a;z" selects rows 2 and 4.
    assertEquals("2,4", ids(IMType.createFilterClause(props("DTNA", "a;z"), new SQLFilter())));
    // a layout table: the rows of one colid are its fields
    assertEquals("1,2", ids(IMType.createFilterClause(props("SD", "<searchfilter^>202401</searchfilter>"), "FTT_L")));
    // The property sets are ORed together, and the empty middle set adds no rows.
    assertEquals("2,3,4", ids(IMType.createFilterClause(
        new Properties[] {props("SD", "~_08"), props(), props("NM", "a;z")}, "FTT_L")));
    // An unknown table and an unknown colid both throw.
    assertThrows(RuntimeException.class, () -> IMType.createFilterClause(props("NM", "a"), "FTT_NONE"));
    assertThrows(RuntimeException.class, () -> IMType.createFilterClause(props("XX", "a"), "FTT_L"));
  }

  @Test
  public void compoundFilterFiles() throws Exception {
    // The list value holds newlines after loading. "missing" has no .rec file and is skipped,
    // which leaves two sets.
    String c = file("c.di", "cCompoundLists=a\\nb\\nmissing\n").getPath();
    file("a.rec", "qf_DTNA=x\nfoo=1\n");
    file("b.rec", "qf_SRNM=5\n");
    Properties[] ps = IMType.getFilterProperties(c);
    assertEquals(2, ps.length);
    // Only qf_ keys are kept, and the prefix is stripped.
    assertEquals(props("DTNA", "x"), ps[0]);
    assertEquals(props("SRNM", "5"), ps[1]);
    assertEquals(" AND ((((DOCTYPENAME='x'))) OR (((SERIESNUMBER='5'))))", IMType.createFilterClause(ps, "FIELDS"));
    assertArrayEquals(new Properties[] {props("DTNA", "x")}, IMType.getFilterProperties(tmp + "/a.rec"));
    // A missing filter file gives an empty array.
    assertEquals(0, IMType.getFilterProperties(tmp + "/none.di").length);
  }

  @Test
  public void filterDirectoryAndFieldConf() throws Exception {
    file("f/ftuser/x.rec", "");
    new File(tmp, "u").mkdir();
    set("USERS_DATA", tmp + "/u");
    set("FILTER_DATA", tmp + "/f");
    String dir = IMType.getFilterDirectoryName(7, "ftuser");
    assertEquals(tmp + "/u/ftuser/filters/7", dir);
    // Filters are moved out of FILTER_DATA into the user's filters directory, and the old user
    // directory is gone afterwards.
    assertTrue(new File(dir).isDirectory() && new File(tmp, "u/ftuser/filters/x.rec").exists());
    assertFalse(new File(tmp, "f/ftuser").exists());
    // A user with no filters still gets the directory created.
    assertTrue(new File(IMType.getFilterDirectoryName(3, "ftnew")).isDirectory());

    set("CONF", tmp + "/conf");
    set("CLASSES_HOME", tmp + "/cls");
    file("cls/mellevex/types/config/FTQ.cfg", "k=d\nj=d\n");
    IMType.setFieldConfProperty("FTQ", "k", "v");
    // Setting a property writes a copy under CONF; keys it does not override still fall back to
    // the CLASSES_HOME defaults.
    assertTrue(new File(tmp, "conf/types/FTQ.cfg").isFile());
    assertEquals("v", IMType.getFieldConfProperty("FTQ", "k"));
    assertEquals("d", IMType.getFieldConfProperty("FTQ", "j"));
    assertNull(IMType.getFieldConfProperty("FTQ", "n"));
    assertEquals("x", IMType.getFieldConfProperty("FTQ", "n", "x"));
    assertEquals(2, IMFilter.getDefaultSearchMode("FTQ"));
    IMFilter.setDefaultSearchMode("FTQ", "1");
    assertEquals(1, IMFilter.getDefaultSearchMode("FTQ"));
    // A value that is not a number leaves the default search mode at 2.
    IMFilter.setDefaultSearchMode("FTQ", "x");
    assertEquals(2, IMFilter.getDefaultSearchMode("FTQ"));
  }
}
