/*
 * Renders and reads back a search-style filter control for one database name: an option selector
 * plus a text field holding semicolon-separated terms. input wraps searchBox in a table row and
 * adds the register script, while searchBox parses the current filter string to choose the
 * preselected option and fill the field. process reverses this from request parameters, so both
 * sides must agree on the option index encoding and the ';' separator.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.ValTokenizer;

import java.util.Map;
import java.util.Properties;

/**
 * GUI for search filters.<br>
 * Objects of this type manage an input field for filter expressions of filter table 
 * type 'search'.<br>
 */

public class IMFilterSearch extends IMFilter
{
  /////
  // constructors
  /////

  public IMFilterSearch(int filterMode)
  {
    super(filterMode);
  }

  /////
  // private functions
  /////

  static String searchBox(String sDBName, String sFilterStr, int iFilterMode)
  {
    if (sFilterStr == null)
      sFilterStr = "";

    IMFilterString f = new IMFilterString();
    
    // if the filter string can't be parsed, retry it as a quoted literal
    try 
    {
      f.parseFilterString(sFilterStr);
    }
    catch (IMException e)
    {
      try
      {
        f.parseFilterString("\"" + sFilterStr + "\"");
      }
      catch (IMException f2) {}
    }

    StringBuffer out = new StringBuffer(4096);
    String onFocus = " onFocus='activatedFilter(\"" + sDBName + "\", true)' onkeyup='submitOnEnter(event, this)'"; 

    out.append("<table border=0>\n<tr><td nowrap>\n");
    // The option index is the strictness plus 3 when negated, so strictness 1 with negation
    // preselects index 4; process decodes it the same way.
    int preselectIndex = f.m_globalStrictness;
    if (f.m_isGloballyNegated)
      preselectIndex += 3;
    // An empty or non-search-style filter string preselects nothing (-1), even when parsing
    // succeeded.
    if (!IMFilterString.isFilterSearchStyle(sFilterStr) || sFilterStr == null || "".equals(sFilterStr))
      preselectIndex = -1;
    out.append(getCBPart("src", sDBName, preselectIndex));

    out.append("</td><td nowrap>\n");

    String sParts = "";

    StringBuffer sbFilter = new StringBuffer("");
    IMFilterStringPart[] fsp = f.getFilterStringParts();

    // Parts are joined with ';' so process can split the submitted text back into the same parts
    // with ValTokenizer.
    for (int k = 0; k < fsp.length; k++)
    {
      if (k > 0)
        sbFilter.append(";");
      sbFilter.append(fsp[k].getContent(false, false)); 
    }

    if (sbFilter.length() > 0)
      sParts = Helper.htmlEncode(sbFilter.toString());
  
    out.append("<INPUT type=text name=\"f" + sDBName + "src\" value=\"" + sParts + "\""
      + onFocus + ">\n");
    out.append("</td></tr></table>\n");

    return out.toString();
  }

  /////
  // implementation of virtual functions from class IMFilter
  /////

  @Override
  public String input(String sDBName, String sType, String sFilterStr, Properties prop)
  {
    String sUIName = Helper.htmlEncode(prop.getProperty("UIName"), true);

    StringBuffer out = 
      new StringBuffer("\n<TR>\n  <TD class=BgContrast>&nbsp;&nbsp;" + sUIName + " </TD>\n  ");
    out.append("<TD class=BgShadow colspan=3 nowrap>\n  "
      + searchBox(sDBName, sFilterStr, m_filterMode));
    out.append(getRegisterFilterScript(sDBName));
    out.append("</TD>\n</TR>\n");

    return (out.toString());
  }

  @Override
  public String process(String sDBName, Map<String, String[]> pmRequestParameters, Properties prop)
  {
    int r = -1;

    // The first option index whose key is present in the request wins; if none is present, no
    // filter string is produced.
    for (int i = 0; i < CBNAMES.length; i++)
      if (pmRequestParameters.containsKey(getCBName("src", sDBName, i)))
      {
        r = i;
        break;
      }

    if (r == -1)
      return "";

    IMFilterString f = new IMFilterString();

    f.setSelectStyle(false);

    boolean isNeg = false;
    // Indices above 2 are the negated variants, so a submitted index 4 becomes negated strictness
    // 1.
    if (r > 2)
    {
      isNeg = true;
      r -= 3;
    }

    f.setNegated(isNeg);
    f.setStrict(r);

    String prmVal = pmRequestParameters.get("f" + sDBName + "src")[0];
    if (prmVal == null)
      prmVal = "";

    // Each ';'-separated token becomes its own filter part, in submitted order.
    ValTokenizer vt = new ValTokenizer(prmVal, ';', false);

    while (vt.hasMoreTokens())
    {
      String tok = vt.nextToken();
      IMFilterStringPart p = new IMFilterStringPart(f);
      p.setContent(tok);
      f.addFilterStringPart(p);
      Helper.DEBUG("IMFilterSearch.process", "adding fsp " + tok);
    }

    return f.generateFilterString();
  }
}
