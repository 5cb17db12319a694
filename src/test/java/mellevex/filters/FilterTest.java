package mellevex.filters;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class FilterTest {
  /**
   * Field name prefix: every request key and box name is "f" + C + part, for example "fFTNsrc" or
   * "fFTNselCB_3".
   */
  static final String C = "FTN";

  static Map<String, String[]> req(String... kv) {
    Map<String, String[]> m = new HashMap<>();
    // Keys and values come in pairs, so an odd count throws. Each value is split on '|' with limit
    // -1, so "CT|MR" gives two values and "" still gives one empty value.
    for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1].split("\\|", -1));
    return m;
  }

  static Properties opts(String... o) {
    Properties p = new Properties();
    p.setProperty("UIName", "Name");
    // OptionsCounter is set only when options are given. With opts() the filters get no select
    // list.
    if (o.length > 0) p.setProperty("OptionsCounter", "" + o.length);
    for (int i = 0; i < o.length; i++) p.setProperty("Option_" + i, o[i]);
    return p;
  }

  static void has(String html, String... parts) {
    for (String p : parts) assertTrue(p + " in " + html, html.contains(p));
  }

  static String cb(String t, int i, boolean on) {
    // Expected script for the checkbox of part t. Index i is the mode; the tests show 0 none, 1
    // "^", 2 "~", 3 "!", 4 "!^", 5 "!~".
    return "(new CheckboxHandler( '" + t + "', '" + C + "', " + i + " )).init(" + on + ",";
  }

  static String box(String part, String v) {
    // Expected attributes of the text box or select named "f" + C + part.
    return "name=\"f" + C + part + "\" value=\"" + v + "\"";
  }

  @Test
  public void searchFilter() {
    IMFilterSearch f = new IMFilterSearch(0);
    has(f.input(C, "", "~smith;jones", opts()), cb("src", 2, true), cb("src", 0, false),
        box("src", "smith;jones"));
    assertEquals("<searchfilter~>smith;jones</searchfilter>",
        f.process(C, req("fFTNsrcCB_2", "", "fFTNsrc", "smith;jones"), new Properties()));
    // With no mode checkbox in the request the result is empty, even when text was entered.
    assertEquals("", f.process(C, req("fFTNsrc", "smith"), new Properties()));
    // quoted tokens keep their ';' and come back quoted in the box
    String s = f.process(C, req("fFTNsrcCB_4", "", "fFTNsrc", "\"a;b\";;c"), new Properties());
    assertEquals("<searchfilter!^>\"a;b\";c</searchfilter>", s);
    // Quotes come back as &quot; inside the value attribute.
    has(f.input(C, "", s, opts()), cb("src", 4, true), box("src", "&quot;a;b&quot;;c"));
    // a select style filter is shown without a search mode
    has(f.input(C, "", "CT;MR", opts()), cb("src", 0, false), cb("src", 3, false), box("src", "CT;MR"));
  }

  @Test
  public void selectFilter() throws IMException {
    IMFilterSelect f = new IMFilterSelect(0);
    has(f.input(C, "", "!CT;MR", opts("CT", "MR", "US")), cb("sel", 3, true),
        "\"CT\" SELECTED", "\"MR\" SELECTED", "\"US\">");
    Map<String, String[]> r = req("fFTNselCB_3", "", "fFTNsel", "CT|MR");
    assertEquals("!CT;MR", f.process(C, r, new Properties()));
    assertEquals("", f.process(C, req("fFTNsel", "CT"), new Properties()));
    // After setNonStrict, the same request gives a negated select string whose parts read "~CT"
    // and "~MR" instead of "!CT;MR".
    f.setNonStrict();
    String s = f.process(C, r, new Properties());
    IMFilterString fs = new IMFilterString();
    fs.parseFilterString(s);
    assertTrue(s, fs.isNegated() && fs.isSelectStyle());
    IMFilterStringPart[] p = fs.getFilterStringParts();
    assertEquals("~CT", p[0].getContent(false, true));
    assertEquals("~MR", p[1].getContent(false, true));
    has(f.input(C, "", s, opts("CT", "MR")), cb("sel", 3, true), "\"CT\" SELECTED", "\"MR\" SELECTED");
  }

  @Test
  public void personNameFilter() throws Exception {
    IMFilterPersonName f = new IMFilterPersonName(0); // conf/gui.cfg: true
    has(f.input(C, "PN", null, opts()), box("pnpr", ""), box("pnmi", ""), box("pnsu", ""), box("pnla", ""));
    has(f.input(C, "PN", "<pnfilter~>smith^john^^^</pnfilter>", opts()), cb("src", 2, true),
        box("pnla", "smith"), box("pnfr", "john"), box("pnmi", ""));
    // Person name boxes map to components in the order la, fr, mi, pr, su, joined by '^'.
    Map<String, String[]> r = req("fFTNsrcCB_5", "", "fFTNpnla", "smith;\"a;b\"", "fFTNpnfr", "john",
        "fFTNpnmi", "", "fFTNpnpr", "Dr", "fFTNpnsu", "");
    String s = f.process(C, r, new Properties());
    assertEquals("<pnfilter!~>smith;\"a;b\"^john^^Dr^</pnfilter>", s);
    has(f.input(C, "PN", s, opts()), cb("src", 5, true), box("pnla", "smith;&quot;a;b&quot;"),
        box("pnfr", "john"), box("pnpr", "Dr"));
    // no search mode checked: the selection
    r.remove("fFTNsrcCB_5");
    // With the search mode unchecked, the selected option is the result.
    r.putAll(req("fFTNselCB_0", "", "fFTNsel", "X"));
    assertEquals("X", f.process(C, r, new Properties()));
    has(f.input(C, "PN", "X", opts("X")), "<i>or</i>", "\"X\" SELECTED", box("pnla", ""));
    // a search style filter goes to the default filter
    String html = f.input(C, "PN", "~smith", opts());
    has(html, box("src", "smith"));
    assertFalse(html.contains("pnla"));
    assertEquals("<searchfilter>x</searchfilter>",
        f.process(C, req("fFTNsrcCB_0", "", "fFTNsrc", "x"), new Properties()));
    // on the database: each restrictive component against that component of FLT_T.PN
    String[][] db = {{"<pnfilter^>smith^^^^</pnfilter>", "1,2"}, {"<pnfilter^>smith^john^^^</pnfilter>", "1"},
        {"<pnfilter!^>smith^^^^</pnfilter>", "3,4,5,6,7,8,9,10"}, {"<pnfilter>smith^^^^</pnfilter>", "1"},
        {"<pnfilter^>jo;sm^!john^^^</pnfilter>", "2,3"}, {"<pnfilter>*^\"\"^^^</pnfilter>", "1,2,3,4,5,6,7,8,9,10"}};
    for (String[] c : db) assertEquals(c[0], c[1], ids("PANM", "PN", c[0]));
  }

  @Test
  public void personNameFilterSwitchedOff() throws Exception {
    // f is built inside try, after CONF points at a folder whose gui.cfg switches the filter off.
    File conf = Files.createTempDirectory("ftconf").toFile();
    Files.writeString(new File(conf, "gui.cfg").toPath(), "UsePersonNameFilter=false\n");
    String old = System.getProperty("CONF");
    System.setProperty("CONF", conf.getPath());
    try {
      IMFilterPersonName f = new IMFilterPersonName(0);
      String html = f.input(C, "PN", null, opts());
      has(html, box("src", ""));
      assertFalse(html.contains("pnla"));
      // a person name filter keeps its boxes; prefix, middle and suffix only when used
      has(f.input(C, "PN", "<pnfilter>smith^^^^</pnfilter>", opts()), box("pnla", "smith"),
          "type=hidden " + box("pnmi", "*"), "type=hidden " + box("pnpr", "*"));
      has(f.input(C, "PN", "<pnfilter>smith^^jr^^</pnfilter>", opts()), box("pnmi", "jr"), box("pnpr", ""));
    } finally {
      // CONF is restored, or cleared if it was unset, so later tests read the usual configuration.
      if (old == null) System.clearProperty("CONF"); else System.setProperty("CONF", old);
      Helper.removeDirectoryRecursively(conf.getPath());
    }
  }

  @Test
  public void defaultFilter() {
    IMType t = IMType.getTypeFor("");
    assertTrue(t.getFilter(IMFilter.FILTER_MODE_QR) instanceof IMFilterSearch);
    IMFilter f = t.getFilter(IMFilter.FILTER_MODE_NORMAL);
    assertTrue(f instanceof IMFilterSearchSelect);
    String html = f.input(C, "", "CT;MR", opts());
    has(html, box("src", "CT;MR"));
    assertFalse(html.contains("<SELECT"));
    has(f.input(C, "", "CT;MR", opts("CT", "MR", "US")), box("src", ""), "<i>or</i>",
        "\"CT\" SELECTED", "\"MR\" SELECTED", "\"US\">", cb("sel", 0, true));
    has(f.input(C, "", "^C", opts("C")), box("src", "C"), cb("src", 1, true), "\"C\">");
    // Both a search mode and the selection are checked; the search wins. After removing it, the
    // selection is used.
    Map<String, String[]> r = req("fFTNsrcCB_1", "", "fFTNsrc", "sm", "fFTNselCB_0", "", "fFTNsel", "CT|MR");
    assertEquals("<searchfilter^>sm</searchfilter>", f.process(C, r, new Properties()));
    r.remove("fFTNsrcCB_1");
    assertEquals("CT;MR", f.process(C, r, new Properties()));
  }

  @Test
  public void filterStringsRoundTrip() throws IMException {
    // Doubled quotes stand for one quote inside a quoted token. These strings parse and generate
    // unchanged.
    String[] same = {"CT;MR", "!CT;\"a;b\"", "\"say \"\"hi\"\"\";\"x^y\";\"<z\"", "\"~x\";~y;!z", "\"\";a",
        "<searchfilter!~>\"a;b\";c</searchfilter>", "<searchfilter>~x;!y</searchfilter>"};
    for (String s : same) assertEquals(s, gen(new IMFilterString(), s));
    // Short forms are rewritten into the tagged form; "!" alone gives "".
    assertEquals("<searchfilter~>smith;jones</searchfilter>", gen(new IMFilterString(), "~smith;jones"));
    assertEquals("<searchfilter!^>sm</searchfilter>", gen(new IMFilterString(), "!^sm"));
    assertEquals("", gen(new IMFilterString(), "!"));
    String pn = "<pnfilter!^>\"a;b\";\"c^d\"^x^^^*</pnfilter>";
    assertEquals(pn, gen(new IMFilterPNString(), pn));
    // Rejected: an unclosed quote, and text right after a closing quote.
    for (String bad : new String[] {"\"abc", "\"a\"b;c"})
      assertThrows(IMException.class, () -> new IMFilterString().parseFilterString(bad));
    // Rejected: six components, an unknown mode character, a string that is not in person name
    // form.
    for (String bad : new String[] {"<pnfilter>a^b^c^d^e^f</pnfilter>", "<pnfilter?>a</pnfilter>", "~a"})
      assertThrows(IMException.class, () -> new IMFilterPNString().parseFilterString(bad));
    assertFalse(IMFilterPNString.isFilterPNStyle(null));
    IMFilterPNString p = new IMFilterPNString();
    p.parseFilterString("<pnfilter>a^\"\";*^</pnfilter>");
    assertTrue(p.isRestrictive(0));
    assertFalse(p.isRestrictive(1) || p.isRestrictive(2));
  }

  static String gen(IMFilterString f, String s) throws IMException {
    f.parseFilterString(s);
    return f.generateFilterString();
  }

  @BeforeClass
  public static void table() throws Exception {
    Statement st = IMEnv.getDB().createStatement();
    st.execute("DROP TABLE IF EXISTS FLT_T");
    st.execute("CREATE TABLE FLT_T (ID INT, NAME VARCHAR(32), MODS VARCHAR(32), D VARCHAR(8), T VARCHAR(8), PN VARCHAR(32))");
    // Row id is index + 1. The names test quotes, '%', '*', backslash, empty and ';' against SQL.
    String[] names = {"smith", "smithers", "O'Brien", "50%", "500", "", "a*b", "axxb", "back\\slash", "a;b"};
    // Values are backslash-separated lists, in Java escaping; "CT\\MR" is CT\MR.
    String[] mods = {"CT\\MR", "MR", "CTX\\US", "US"};
    String[] pns = {"SMITH^JOHN", "Smithers^Ann", "JOHN^SMITH"};
    PreparedStatement ps = IMEnv.getDB().prepareStatement("INSERT INTO FLT_T VALUES (?,?,?,?,?,?)");
    for (int i = 0; i < names.length; i++) {
      ps.setInt(1, i + 1);
      ps.setString(2, names[i]);
      ps.setString(3, i < mods.length ? mods[i] : "");
      // Only row 1 has date 20240131 and time 101500; the other times are "1".
      ps.setString(4, i == 0 ? "20240131" : "20240130");
      ps.setString(5, i == 0 ? "101500" : "1");
      ps.setString(6, i < pns.length ? pns[i] : "");
      ps.executeUpdate();
    }
  }

  @AfterClass
  public static void dropTable() throws Exception {
    IMEnv.getDB().createStatement().execute("DROP TABLE FLT_T");
  }

  /** The ids of the rows of FLT_T that the filter selects. */
  static String ids(String vr, String fields, String filter) throws Exception {
    // "1=1" lets the returned clause start with AND. vr picks the type whose matching rules apply.
    String sql = "SELECT ID FROM FLT_T WHERE 1=1" + IMType.getTypeFor(vr).filterSQLClauseAND(fields, filter);
    StringBuilder sb = new StringBuilder();
    try (ResultSet rs = IMEnv.getDB().createStatement().executeQuery(sql + " ORDER BY ID")) {
      while (rs.next()) sb.append(sb.length() > 0 ? "," : "").append(rs.getInt(1));
    }
    return sb.toString();
  }

  @Test
  public void sqlClauses() throws Exception {
    // "a\\*b" matches only the literal star (7), while "a*b" also matches axxb and a;b. "50%" does
    // not match "500". An unclosed quote matches nothing, and "" matches every row.
    String[][] cases = {{"smith", "1"}, {"<searchfilter^>smith</searchfilter>", "1,2"}, {"~mit", "1,2"},
        {"!smith;O'Brien", "2,4,5,6,7,8,9,10"}, {"x;~bri", "3"}, {"x;~!i", "4,5,6,7,8,9,10"},
        {"sm*s", "2"}, {"sm?th", "1"}, {"a\\*b", "7"}, {"a*b", "7,8,10"}, {"50%", "4"},
        {"<searchfilter^>50%</searchfilter>", "4"}, {"back\\\\slash", "9"}, {"\"\"", "6"}, {"\"a;b\"", "10"}, {"\"smith", ""},
        {"", "1,2,3,4,5,6,7,8,9,10"}};
    for (String[] c : cases) assertEquals(c[0], c[1], ids("", "NAME", c[0]));
    // D and T are matched joined by '_', as 20240131_101500.
    assertEquals("1", ids("", "D, T", "20240131_101500"));
    assertEquals("1", ids("", "D,T", "<searchfilter^>20240131_1</searchfilter>"));
    // Empty result: '_' is literal here, not a one-character SQL wildcard.
    assertEquals("", ids("", "D,T", "<searchfilter^>2024013_</searchfilter>"));
    // MODY matches whole list items: "CT" finds CT\MR but not CTX\US, and "C?" finds only CT.
    String[][] list = {{"CT", "1"}, {"~T", "1,3"}, {"US;MR", "1,2,3,4"}, {"!CT", "2,3,4,5,6,7,8,9,10"},
        {"<searchfilter^>CT</searchfilter>", "1,3"}, {"C?", "1"}};
    for (String[] c : list) assertEquals(c[0], c[1], ids("MODY", "MODS", c[0]));
  }

  @Test
  public void qrClausesAndDisplay() {
    IMType t = IMType.getTypeFor("");
    assertEquals("(NAME) [~smi]\n", t.createQRClause("NAME", "~smi"));
    // The starts-with mode is shown as a trailing '*'; several tokens give empty brackets.
    assertEquals("(NAME) [smi*]\n", t.createQRClause("NAME", "<searchfilter^>smi</searchfilter>"));
    assertEquals("(NAME) [!CT]\n", t.createQRClause("NAME", "!CT"));
    assertEquals("(NAME) [~!smi]\n", t.createQRClause("NAME", "<searchfilter!~>smi</searchfilter>"));
    assertEquals("(NAME) [(empty)]\n", t.createQRClause("NAME", "\"\""));
    assertEquals("(NAME) []\n", t.createQRClause("NAME", "a;b"));
    assertNull(t.createQRClause("NA_ME", "a"));
    assertEquals("CT;MR", t.displayFilter("CT;MR"));
    assertEquals("!(CT;&quot;a;b&quot;)", t.displayFilter("!CT;\"a;b\""));
    assertEquals("<b>~(</b>smith<b> OR </b>jones<b>)</b>", t.displayFilter("~smith;jones"));
    assertEquals("a&lt;b;<i>empty</i>", t.displayFilter("a<b;\"\""));
    assertEquals("", t.displayFilter(""));
    assertEquals("! x; &quot;y", t.displayFilter("!x;\"y"));
  }

  @Test
  public void isMatching() {
    IMType t = IMType.getTypeFor("");
    String[][] yes = {{"sm*", "smithers"}, {"sm?th", "smith"}, {"SMITH", "smith"}, {"!CT;MR", "US"},
        {"x;~mit", "smith"}, {"\"\"", ""}, {"!x;\"y", "z"}};
    String[][] no = {{"sm?th", "smiith"}, {"!CT;MR", "MR"}, {"x;~!mit", "smith"}, {"\"\"", "a"}};
    for (String[] c : yes) assertTrue(c[0], t.isMatching(c[0], c[1], false));
    for (String[] c : no) assertFalse(c[0], t.isMatching(c[0], c[1], false));
    IMType l = IMType.getTypeFor("MODY");
    // A list value matches when one whole item matches.
    assertTrue(l.isMatching("CT", "CT\\MR", false));
    assertFalse(l.isMatching("CT", "CTX\\US", false));
  }

  /** Search style filters (the output of the search box): shows a fault of IMType.isMatching. */
  @Test
  public void isMatchingSearchStyle() {
    IMType t = IMType.getTypeFor("");
    assertTrue(t.isMatching("~mit", "smith", false));
    assertTrue(t.isMatching("<searchfilter^>smi</searchfilter>", "smith", false));
    assertFalse(t.isMatching("<searchfilter!~>mit</searchfilter>", "smith", false));
  }
}
