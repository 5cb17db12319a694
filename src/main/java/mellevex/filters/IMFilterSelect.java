/*
 * Renders a multiple-choice list of predefined values with a checkbox group for plain or negated
 * matching, and turns the posted choices into a select-style filter string. selectBox is shared
 * with IMFilterPersonName, and process2 is static so that class can reuse it without an instance;
 * process only writes this instance's strictness into the properties first. Strictness decides
 * whether each chosen value is matched exactly or prefixed with '~'.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.types.IMType;
import mellevex.util.Helper;
import mellevex.util.IMStringTokenizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * GUI for select filters.<br>
 * Objects of this type manage an input field for filter expressions of filter table 
 * type 'select'.<br>
 */

public class IMFilterSelect extends IMFilter
{
  /**
   * flag which indicates wether filtering has to be rigorous or not<br>
   * <b>true</b> means filtering has to be rigorous<br>
   * <b>false</b> means filtering does not have to be rigorous
   **/
  private boolean m_bIsStrict = true;

  /////
  // constructors
  /////

  public IMFilterSelect(int filterMode)
  {
    super(filterMode);
  }

  /////
  // private functions
  /////

  static String selectBox(String sDBName, String sType, String[] options, List<String> selRes)
  {
    // -1 preselects no checkbox; 0 is the plain and 3 the negated choice.
    int preselectCB = -1;
    
    if (selRes != null && !selRes.isEmpty())
    {
      String negtok = selRes.get(0);
      if (negtok.startsWith("!"))
      {
        preselectCB = 3;
        // The marker is removed from the caller's list itself, so the first value can match its
        // option below.
        selRes.set(0, negtok.substring(1));
      }
      else
        preselectCB = 0;
    }

    String sSelectString = "f" + sDBName + "sel";
    StringBuilder out = new StringBuilder("<table border = 0>\n<tr><td nowrap>\n");
    out.append( IMFilter.getCBPart("sel", sDBName, preselectCB) );
    out.append("</td>\n<td>");

    out.append("<SELECT name=\"" + sSelectString + "\" MULTIPLE size=3"
      + " onFocus='activatedFilter(\"" + sDBName + "\", false)'>\n");

    if (options!=null)
    {
      for (int i = 0; i < options.length; i++)
      {
        String opt = options[i];
        // Visible text comes from the column's type, while the value attribute keeps the raw
        // option, only HTML-encoded.
        String sTitle = IMType.getTypeFor(sDBName, sType).displayText(options[i]);
        opt = Helper.htmlEncode(opt);
        // Matching uses the unencoded option, so selRes must hold raw values.
        String selected = ((selRes != null) && (selRes.contains(options[i]))) ? " SELECTED" : "";
        out.append(" <OPTION value=\"" + opt + "\"" + selected + "> " + sTitle + "\n");
      }
    }
    out.append("</SELECT></td></tr>\n");
    out.append("</table>\n");

    return out.toString();
  }

  /////
  // implementation of virtual functions from class IMFilter
  /////
  
  @Override
  public String input(String sDBName, String sType, String sFilterStr, Properties prop)
  {
    List selRes = null;
    
    // Without a filter string selRes stays null and nothing is preselected.
    if (sFilterStr != null)
    {
      selRes = new ArrayList();
      IMFilterString f = new IMFilterString();
      try 
      {
        f.parseFilterString(sFilterStr);
        IMFilterStringPart[] fsp = f.getFilterStringParts();
        if (fsp.length > 0)
        {
          // Negation travels as "!" on the first entry, which selectBox turns into checkbox 3.
          selRes.add((f.isNegated() ? "!" : "") + fsp[0].getContent(true, false));
          for (int k = 1; k < fsp.length; k++)
            selRes.add(fsp[k].getContent(true, false));
        }
      }
      catch (IMException e) 
      {
        IMStringTokenizer st = new IMStringTokenizer(sFilterStr, ';');
        while(st.hasMoreTokens())
          selRes.add(st.nextToken());
      }

    }
    
    String optStr = prop.getProperty("OptionsCounter");
    int optionsCnt = 0;
    try
    {
      // A missing or malformed count means no options.
      optionsCnt = Integer.parseInt(optStr);
    }
    catch (Throwable t){}
    String [] options = new String[optionsCnt];
    for (int i = 0; i < optionsCnt; i++)
      options[i] = prop.getProperty("Option_" + String.valueOf(i), "");
    
    String sUIName = Helper.htmlEncode(prop.getProperty("UIName"), true); 
    StringBuilder out = new StringBuilder("\n<TR>\n<TD class=BgContrast>&nbsp;&nbsp;" + sUIName + " </TD>\n  ");
    out.append("<TD class=BgShadow colspan=3 nowrap>\n"
      + selectBox(sDBName, sType, options, selRes)
      + getRegisterFilterScript(sDBName) + "</TD>\n</TR>\n");
    return out.toString();
  }

  public static String process2(String sDBName, Map<String, String[]> pmRequestParameters, Properties prop)
  {
    // Defaults to strict when isStrict is unset.
    boolean bIsStrict = "true".equals(prop.getProperty("isStrict", "true"));

    int r = -1;

    // The posted checkbox index only decides negation here: anything above 2 negates, and indexes
    // 0 to 2 give the same result.
    for (int i = 0; i < CBNAMES.length; i++)
      if (pmRequestParameters.containsKey(getCBName("sel", sDBName, i)))
      {
        r = i;
        break;
      }

    // No checkbox and no chosen value both mean no filter, returned as an empty string.
    if (r == -1)
      return "";

    String values[] = pmRequestParameters.get("f" + sDBName + "sel");

    if (values == null || values.length == 0)
      return "";

    IMFilterString f = new IMFilterString();
    f.setNegated(r > 2);
    for (int i = 0; i < values.length; i++)
    {
      IMFilterStringPart p = new IMFilterStringPart(f);

      // criterium to discern exact and non-exact matching against elements from a PDL for one 
      // particular filter is defined here
      p.setContent((bIsStrict ? "" : "~") + values[i]);

      // Example: non-strict with values {"a","b"} and checkbox 3 gives parts "~a" and "~b" in a
      // negated filter, which stays select style by default.
      f.addFilterStringPart(p);
    }

    return f.generateFilterString();
  }

  @Override
  public String process(String sDBName, Map<String, String[]> pmRequestParameters, Properties prop)
  {
    // Writes into the caller's Properties, so the value remains there after the call.
    prop.setProperty("isStrict", ""+m_bIsStrict);

    return (process2(sDBName, pmRequestParameters, prop));
  } 
  
  /**
   * Changes default behaviour of filtering from rigorous to non-rigorous
   **/
  public void setNonStrict()
  {
    m_bIsStrict = false;
  }

}
