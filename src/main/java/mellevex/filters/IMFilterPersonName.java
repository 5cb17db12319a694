/*
 * Renders and reads back the HTML controls for filtering on a person's name, split into prefix,
 * first, middle, last and suffix fields. input either hands off to a legacy filter or emits a
 * table row holding a strictness checkbox group, five text fields and, when predefined options
 * exist, an IMFilterSelect list. process turns the posted fields back into a filter string through
 * IMFilterPNString, or passes them to the legacy filter or to IMFilterSelect.process2, depending
 * on which fields were posted. Field display order and slot order inside the filter string differ,
 * so the two ID tables and the index swap in personNameBox must stay in step.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;
import mellevex.util.ValTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * GUI for person name filters.<br>
 */

public class IMFilterPersonName extends IMFilter
{
  /**
  * mappings to HTML IDs and names
  **/
  private static Properties ID2NAME_MAP = new Properties();

  /**
   * Maps each two-letter part ID to the label shown above its text field; every ID in both part
   * lists has an entry.
   */
  static
  {
    ID2NAME_MAP.put("pr","Pref");
    ID2NAME_MAP.put("fr","First");
    ID2NAME_MAP.put("mi","Middle");
    ID2NAME_MAP.put("la","Last");
    ID2NAME_MAP.put("su","Suf");
  }

  /**
   * These ID's are used as suffixes to HTML form field names
   **/
  private static String[]  PART_ID_LIST = new String[] {"pr","fr","mi","la","su"};
  /**
   * Same IDs in filter slot order: slot 0 holds the last name and slot 3 the prefix, the reverse
   * of PART_ID_LIST.
   */
  private static String[] DBPART_ID_LIST = new String[] {"la","fr","mi","pr","su"};

  /**
   * Access to IDs
   **/
  public static String getNamePartId(int i)
  {
    // Valid indexes are 0 to 4; anything else throws rather than returning null.
    if (i >= PART_ID_LIST.length || i < 0)
      throw new RuntimeException("IMFilterPersonName.getNamePartId called with invalid parameter: "+i);

    return PART_ID_LIST[i];
  }

  public static String getNamePartIdDB(int i)
  {
    // Bounded by PART_ID_LIST, which has the same length as DBPART_ID_LIST.
    if (i >= PART_ID_LIST.length || i < 0)
      throw new RuntimeException("IMFilterPersonName.getNamePartIdDB called with invalid parameter: "+i);

    return DBPART_ID_LIST[i];
  }

  /**
   * Access to human readable names
   **/
  public static String getNamePartName(int i)
  {
    // Label for display position i, e.g. 0 gives "Pref".
    return ID2NAME_MAP.getProperty(getNamePartId(i));
  }

  public static String getNamePartNameDB(int i)
  {
    // Label for filter slot i, e.g. 0 gives "Last" because slot order starts with the last name.
    return ID2NAME_MAP.getProperty(getNamePartIdDB(i));
  }

  /////
  // fields
  /////

  private final IMFilter m_legacyFilter;
  /**
   * True when UsePersonNameFilter is "false" or unset; isLegacy only consults it when there is no
   * filter string yet.
   */
  private final boolean m_bUseLegacy;
  /**
   * When set, all five text fields are shown instead of hiding prefix, middle and suffix behind
   * hidden wildcards.
   */
  private final boolean m_bUseFullForm;

  /////
  // constructors
  /////

  public IMFilterPersonName(int filterMode)
  {
    super(filterMode);
    // Created once with the same filter mode; it receives every call that isLegacy or process
    // routes away from the name form.
    m_legacyFilter = IMType.getTypeFor("").getFilter(filterMode);
    m_bUseLegacy = "false".equals( IMEnv.getConfigProperty(IMEnv.GUI_CONF,
      "UsePersonNameFilter", "false") );
    m_bUseFullForm = "true".equals( IMEnv.getConfigProperty(IMEnv.GUI_CONF,
      "UsePersonNameFilterFullForm", "false") );
  }

  /////
  // private functions
  /////
  
  private String personNameBox(String sDBName, String sFilterStr, int iFilterMode)
  {
    // A missing filter is treated as empty, so parsing and the PN-style test below get a non-null
    // string.
    if (sFilterStr == null)
      sFilterStr = "";

    IMFilterPNString f = new IMFilterPNString();

    // if the filter string can't be parsed, retry it as a quoted literal
    try 
    {
      f.parseFilterString(sFilterStr);
    }
    catch (IMException e)
    {
      try
      {
        // A failure here is swallowed, and the form is still built from whatever state f holds.
        f.parseFilterString("\"" + sFilterStr + "\"");
      }
      catch (IMException f2) {}
    }

    StringBuffer out = new StringBuffer(4096);
    // Attached to every visible text field, so focusing marks this filter active and Enter submits
    // the form.
    String onFocus = " onFocus='activatedFilter(\"" + sDBName + "\", true)' onkeyup='submitOnEnter(event, this)'"; 

    out.append("<table border=0>\n<tr><td nowrap>\n");
    // The checkbox index is strictness 0 to 2 plus 3 when negated, matching process; a negated
    // filter with strictness 2 preselects 5, and a string not in PN style preselects nothing (-1).
    int preselectIndex = f.m_globalStrictness;
    if (!IMFilterPNString.isFilterPNStyle(sFilterStr))
      preselectIndex = -1;
    else if (f.m_isGloballyNegated)
      preselectIndex += 3;
    out.append(IMFilter.getCBPart("src", sDBName, preselectIndex));

    // Filter slots 2, 3 and 4 are middle, prefix and suffix, the same parts isSimplePart marks in
    // display order, so those fields are hidden only when none of them restricts anything.
    boolean onlySimple = (!m_bUseFullForm && !f.isRestrictive(2) && !f.isRestrictive(3)
      && !f.isRestrictive(4));
    
    for (int i = 0; i < 5; i++)
    {
      out.append("</td><td nowrap>");

      String partName = ID2NAME_MAP.getProperty(PART_ID_LIST[i]);

      boolean isSimplePart = (i == 0 || i == 2 || i == 4);
      StringBuffer sbFilter = new StringBuffer("");

      // the fields are shown in display order, while the filter string keeps
      // the prefix and the last name in swapped positions
      int target = i;
      // Display 0 (prefix) reads slot 3 and display 3 (last) reads slot 0; 1, 2 and 4 map to
      // themselves.
      if (target == 0 || target == 3)
        target = 3 - target;
      IMFilterStringPart[] fsp = f.getFilterStringParts(target);

      for (int k = 0; k < fsp.length; k++)
      {
        // Several patterns for one part are joined by ';', the separator process splits on.
        if (sbFilter.length() > 0)
          sbFilter.append(";");
        sbFilter.append(fsp[k].getContent(false, false)); 
      }

      // Encoded because the joined patterns go into a double-quoted value attribute.
      String sParts = Helper.htmlEncode(sbFilter.toString());

      if (isSimplePart && onlySimple)
      {
        // Hidden fields still post "*", so process finds all five parameters.
        out.append("<INPUT type=hidden name=\"f" + sDBName + "pn" + PART_ID_LIST[i] + "\" "
          + "value=\"*\">&nbsp;\n");
      }
      else
      {
        String size = " size=\"12\"";
        // The middle part gets a three-character box; prefix and suffix are also capped at four
        // characters.
        if (isSimplePart)
          size = (i == 2 ? " size=\"3\"" : " size=\"3\" maxlength=\"4\"");
        // Field names are "f" + DB name + "pn" + part ID, e.g. DB name "x" and the last name give
        // "fxpnla"; process reads the same names.
        out.append(partName + ":<br><INPUT type=text name=\"f" + sDBName + "pn" + PART_ID_LIST[i] + "\" "
          + "value=\"" + sParts + "\"" + onFocus + size + ">&nbsp;\n");
      }
    }
    out.append("</td></tr></table>\n");

    return out.toString();
  }

  public boolean isLegacy(String filterStr)
  {
    // Without a filter the configuration decides; a non-null string goes legacy only when it uses
    // the generic search syntax rather than the name syntax.
    if (filterStr == null)
    {
      if (m_bUseLegacy)
        return true;
    }
    else if (!IMFilterPNString.isFilterPNStyle(filterStr) 
      && IMFilterString.isFilterSearchStyle(filterStr))
    {
      return true;
    }

    return false;
  }

  /////
  // implementation of virtual functions from class IMFilter
  /////

  @Override
  public String input(String sDBName, String sType, String sFilterStr, Properties prop)
  {
    if (isLegacy(sFilterStr))
      return m_legacyFilter.input(sDBName, sType, sFilterStr, prop);

    String sUIName = Helper.htmlEncode(prop.getProperty("UIName"), true);

    StringBuffer out = new StringBuffer("\n<TR>\n");
    out.append("<TD class=BgContrast>&nbsp;&nbsp;" + sUIName + " </TD>\n  ");

    // OptionsCounter only has to be present to add the select column; its value is parsed further
    // down.
    boolean hasPDL = prop.containsKey("OptionsCounter");
    out.append("<TD class=BgShadow " + (hasPDL ? "" : "colspan=3 ") + "nowrap>\n  "
      + getRegisterFilterScript(sDBName));

    // A string in the other syntax is not passed to the name fields, which then start empty while
    // the select box below receives that string.
    out.append(personNameBox(sDBName, (
      IMFilterPNString.isFilterPNStyle(sFilterStr) ? sFilterStr : null ), m_filterMode)
      + "</TD>\n");

    if (hasPDL)
    {
      out.append("<td align=\"center\" class=BgLight width=\"20\"><i>or</i></td>\n");

      IMStringTokenizer st;
      List selRes = null;
      // Only a non-name filter string preselects list entries; the first entry carries a leading
      // "!" when negated, which selectBox strips and turns into checkbox 3.
      if (sFilterStr != null && !IMFilterPNString.isFilterPNStyle(sFilterStr))
      {
        selRes = new ArrayList();
        IMFilterString f = new IMFilterString();
        try 
        {
          f.parseFilterString(sFilterStr);
          IMFilterStringPart[] fsp = f.getFilterStringParts();
          if (fsp.length > 0)
          {
            selRes.add((f.isNegated() ? "!" : "") + fsp[0].getContent(true, false));
            for (int k = 1; k < fsp.length; k++)
              selRes.add(fsp[k].getContent(true, false));
          }
        }
        catch (IMException e) 
        {
          // If parsing fails, the raw string is split on ';' so each piece can still match an
          // option.
          st = new IMStringTokenizer(sFilterStr, ';');
          while(st.hasMoreTokens())
            selRes.add(st.nextToken());
        }
        st = null;
      }

      String optStr = prop.getProperty("OptionsCounter");
      int optionsCnt = 0;
      try
      {
        // A missing or malformed count leaves zero options, since any exception is swallowed.
        optionsCnt = Integer.parseInt(optStr);
      }
      catch (Throwable t){}
      String [] options = new String[optionsCnt];
      for (int i = 0; i < optionsCnt; i++)
        options[i] = prop.getProperty("Option_" + String.valueOf(i), "");

      out.append("<td class=BgShadow>" + IMFilterSelect.selectBox(sDBName, sType, options, selRes)
        + "</td>");
    }

    out.append("</TR>\n");

    return (out.toString());
  }

  /**
   * Chooses one of three paths: the legacy filter when the last-name field (slot 0) is absent,
   * IMFilterSelect.process2 when no name-form checkbox was posted, otherwise an IMFilterPNString
   * built from the five fields.
   */
  @Override
  public String process(String sDBName, Map<String, String[]> pmRequestParameters, Properties prop)
  {
    // legacy filters
    if (!pmRequestParameters.containsKey("f" + sDBName + "pn" + DBPART_ID_LIST[0]))
      return m_legacyFilter.process(sDBName, pmRequestParameters, prop);

    int r = -1;

    // r becomes the index of the first name-form checkbox present in the request; -1 means none.
    for (int i = 0; i < CBNAMES.length; i++)
      if (pmRequestParameters.containsKey(getCBName("src", sDBName, i)))
      {
        r = i;
        break;
      }

    if (r == -1)
    {
      // select style...
      Helper.DEBUG("IMFilterPersonName.process", "select style, redirecting to IMFilterSelect");
      String res = IMFilterSelect.process2(sDBName, pmRequestParameters, prop);
      Helper.DEBUG("IMFilterPersonName.process", "returning " + res);
      return res;
    }
    Helper.DEBUG("IMFilterPersonName.process", "search style");

    // search style...
    IMFilterPNString f = new IMFilterPNString();
    boolean isNeg = false;
    
    // Indexes above 2 are the negated variants, e.g. 4 becomes negated with strictness 1.
    if (r > 2)
    {
      isNeg = true;
      r -= 3;
    }

    f.setNegated(isNeg);
    f.setStrict(r);

    for (int i = 0; i < 5; i++)
    {
      // Fields are read in slot order, so text from the "la" field lands in slot 0; all five must
      // be in the request, which holds for forms from personNameBox since hidden fields post too.
      String prmVal = pmRequestParameters.get("f" + sDBName + "pn" + DBPART_ID_LIST[i])[0];
      ValTokenizer vt = new ValTokenizer(prmVal, ';', false);

      // Each ';'-separated token becomes one pattern in the current slot.
      while (vt.hasMoreTokens())
      {
        String tok = vt.nextToken();
        IMFilterStringPart p = new IMFilterStringPart(f);
        p.setContent(tok);
        f.addFilterStringPart(i, p);
      }
    }

    return f.generateFilterString();
  }
}
