/*
 * Builds one HTML table row for a field's filter: a label cell, a search box cell and, when the
 * field has a value list, an "or" cell and a select box cell. input places the current filter
 * string in one box only: a search-style string, or any string when there is no list, goes into
 * the search box, otherwise it is split into values for the select box. process decodes the
 * submitted form with IMFilterSearch or IMFilterSelect, depending on which box's parameters were
 * sent.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * GUI for the default filter of a field: the search box of IMFilterSearch and, when the
 * field has a value list ('OptionsCounter' in its properties), the select box of
 * IMFilterSelect beside it.
 */
public class IMFilterSearchSelect extends IMFilter
{
  public IMFilterSearchSelect(int filterMode)
  {
    super(filterMode);
  }

  @Override
  public String input(String sDBName, String sType, String sFilterStr, Properties prop)
  {
    String sUIName = Helper.htmlEncode(prop.getProperty("UIName"), true);
    boolean hasPDL = prop.containsKey("OptionsCounter");
    // a select style filter goes into the select box, if there is one
    boolean isSearchStyle = IMFilterString.isFilterSearchStyle(sFilterStr);

    StringBuffer out = new StringBuffer("\n<TR>\n");
    out.append("<TD class=BgContrast>&nbsp;&nbsp;" + sUIName + " </TD>\n  ");
    // Without a value list the search cell spans three columns, so the row is as wide as one with
    // the "or" and select cells.
    out.append("<TD class=BgShadow " + (hasPDL ? "" : "colspan=3 ") + "nowrap>\n  "
      + getRegisterFilterScript(sDBName));
    // Passing null leaves the search box empty while the filter is shown in the select box.
    out.append(IMFilterSearch.searchBox(sDBName, (isSearchStyle || !hasPDL) ? sFilterStr : null,
      m_filterMode) + "</TD>\n");

    if (hasPDL)
    {
      out.append("<td align=\"center\" class=BgLight width=\"20\"><i>or</i></td>\n");

      List<String> selRes = null;
      if (sFilterStr != null && !isSearchStyle)
      {
        selRes = new ArrayList<String>();
        IMFilterString f = new IMFilterString();
        try
        {
          f.parseFilterString(sFilterStr);
          IMFilterStringPart[] fsp = f.getFilterStringParts();
          if (fsp.length > 0)
          {
            // Only the first value carries the negation mark, so a negated filter with parts A and
            // B gives "!A" and "B".
            selRes.add((f.isNegated() ? "!" : "") + fsp[0].getContent(true, false));
            for (int k = 1; k < fsp.length; k++)
              selRes.add(fsp[k].getContent(true, false));
          }
        }
        catch (IMException e)
        {
          // A string the parser rejects is taken value by value at each ';' instead.
          IMStringTokenizer st = new IMStringTokenizer(sFilterStr, ';');
          while (st.hasMoreTokens())
            selRes.add(st.nextToken());
        }
      }

      int optionsCnt = 0;
      try
      {
        // A missing or non-numeric counter leaves 0, giving a select box with no options.
        optionsCnt = Integer.parseInt(prop.getProperty("OptionsCounter"));
      }
      catch (Throwable t) {}
      // Options are read from Option_0 up to Option_(count-1); a missing one becomes an empty
      // string.
      String[] options = new String[optionsCnt];
      for (int i = 0; i < optionsCnt; i++)
        options[i] = prop.getProperty("Option_" + String.valueOf(i), "");

      out.append("<td class=BgShadow>" + IMFilterSelect.selectBox(sDBName, sType, options, selRes)
        + "</td>");
    }

    out.append("</TR>\n");

    return out.toString();
  }

  @Override
  public String process(String sDBName, Map<String, String[]> pmRequestParameters, Properties prop)
  {
    // If any search checkbox parameter of this field is present, the search box was submitted;
    // otherwise the select box was.
    for (int i = 0; i < CBNAMES.length; i++)
      if (pmRequestParameters.containsKey(getCBName("src", sDBName, i)))
        return new IMFilterSearch(m_filterMode).process(sDBName, pmRequestParameters, prop);

    return IMFilterSelect.process2(sDBName, pmRequestParameters, prop);
  }
}
