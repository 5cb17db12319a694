/*
 * Holds one parsed filter expression: a list of patterns joined by OR, a global negation flag and,
 * for search style, a global strictness. parseFilterString fills the object from either the select
 * syntax ("!a;b") or the search syntax (abbreviated like "!~a", or wrapped in searchfilter tags),
 * generateFilterString writes it back, and getSQLClause or getQRClause turn it into a query
 * fragment. m_isInUse is false for an empty filter, and then each of those output methods returns
 * its neutral result.
 */
package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to represent one 'filter expression'.<br>
 * Objects of this type can be constructed from filter strings and likewise filter strings
 * can be generated from these objects. They basically represent a disjunction of logical
 * patterns (IMFilterStringPart) and a global flag which indicates wether the whole
 * expression is negated or not.<br>
 * A filter expression can be used to construct WHERE clauses in an SQL query (getSQLClause)
 * or QuickRules expressions (getQRClause).
 */
public class IMFilterString
{
  /**
   * Indexes 0 to 2 are strictness levels and 3 to 5 their negated forms, the same split the filter
   * GUIs use for checkbox indexes.
   */
  public static final int IS = 0;
  public static final int BEGINS = 1;
  public static final int LIKE = 2;
  public static final int ISNOT = 3;
  public static final int BEGINSNOT = 4;
  public static final int LIKENOT = 5;

  private static final String SEARCHFILTERPREFIX  = "<searchfilter";
  private static final String SEARCHFILTERSUFFIX  = "</searchfilter>";

  List<IMFilterStringPart> m_fspList;

  protected boolean m_isSelectStyle = true;

  protected boolean m_isGloballyNegated;
  /**
   * Used as an index into IMFilter.CBSIGNS by generateFilterString, so it must stay within that
   * array's range; setStrict does not check it.
   */
  protected int m_globalStrictness;
  protected boolean m_isInUse = false;

  public IMFilterString()
  {
    m_fspList = new ArrayList<IMFilterStringPart>();
  }

  public static final boolean isFilterSearchStyle(String sFilterStr)
  {
    // A lone "!" is handled here because reading the character after '!' below would run past its
    // end.
    if (sFilterStr==null || sFilterStr.length()==0 || "!".equals(sFilterStr))
      return true;
    else
    {
      char x = sFilterStr.charAt(0);
      if (x == '!')
        x = sFilterStr.charAt(1);

      // && binds tighter than ||, so the tag test only counts when the marker test fails; e.g.
      // "!~Smi" and "^A" are search style, "Smith" is not.
      return (x == '~' || x == '^' || sFilterStr.startsWith(SEARCHFILTERPREFIX) 
        && sFilterStr.endsWith(SEARCHFILTERSUFFIX));
    }
  }

  public String getSQLClause(String sDBName, boolean bIsShadowed)
  {
    // An unused filter adds a clause that is always true.
    if (!m_isInUse)
      return (" AND 1=1");
    StringBuffer res = new StringBuffer("");

    for (int i = 0; i < m_fspList.size(); i++)
    {
      IMFilterStringPart p = m_fspList.get(i);
      if (res.length() > 0)
        res.append(" OR ");
      // Each pattern is wrapped before joining, e.g. two parts give " AND ((p1) OR (p2))".
      res.append("(" + p.getSQLClause(sDBName, bIsShadowed) + ")");
    }

    if (m_isGloballyNegated)
      return (" AND NOT (" + res.toString() + ")");
    else
      return (" AND (" + res.toString() + ")");
  }

  /**
   * Generates a QuickRules expression for combining this object with another QR expression.<br>
   * Only a single IMFilterStringPart object is turned into its own QR clause; otherwise an
   * empty block for the name is returned. Returns null if the name contains '_'.
   **/
  public String getQRClause(String sName, boolean bIsShadowed)
  {
    if (!m_isInUse)
      return "(" + sName + ") []\n";

    if (sName.indexOf("_") > -1)
      return null;

    if (m_fspList.size() == 1)
      return (m_fspList.get(0).getQRClause(sName, bIsShadowed));
    else
      return "(" + sName + ") []\n";
  }

  public boolean isInUse()
  {
    return m_isInUse;
  }

  public void parseFilterString(String sFilterStr) throws IMException
  {
    // Old patterns and the in-use flag are cleared before any parsing.
    m_isInUse = false;
    m_fspList.clear();

    if (sFilterStr == null || sFilterStr.length() == 0)
      return;
    
    m_isInUse = true;
    if (isFilterSearchStyle(sFilterStr))
    {
      m_isSelectStyle = false;
      // the full form is wrapped in <searchfilter...>...</searchfilter>
      boolean abbreviated = !(sFilterStr.startsWith(SEARCHFILTERPREFIX) 
        && sFilterStr.endsWith(SEARCHFILTERSUFFIX));

      if (!abbreviated)
      {
        sFilterStr = sFilterStr.substring(SEARCHFILTERPREFIX.length(), 
          sFilterStr.length()-SEARCHFILTERSUFFIX.length());
      }

      // Example: "!^Smi" becomes negated, BEGINS, with pattern text "Smi".
      m_isGloballyNegated = sFilterStr.startsWith("!");
      if (m_isGloballyNegated)
        sFilterStr = sFilterStr.substring(1);

      m_globalStrictness = (sFilterStr.startsWith("~")) ? LIKE : 
        ((sFilterStr.startsWith("^")) ? BEGINS : IS);
      if (m_globalStrictness != IS)
        sFilterStr = sFilterStr.substring(1);
      // In the full form the next character is the '>' closing the opening tag, as
      // generateFilterString writes it, and is dropped.
      if (!abbreviated)
        sFilterStr = sFilterStr.substring(1);
      else if (sFilterStr.length() == 0)
      {
        // A marker with no pattern, such as "~" or "!", counts as no filter.
        m_isInUse = false;
        return;
      }
    }
    else
    {
      // Select style has no strictness marker, so it is always IS.
      m_isSelectStyle = true;
      m_globalStrictness = IS;
      m_isGloballyNegated = false;
      if (sFilterStr.startsWith("!"))
      {
        m_isGloballyNegated = true;
        sFilterStr = sFilterStr.substring(1);
      }
    }

    while (sFilterStr.length() > 0)
    {
      IMFilterStringPart f = new IMFilterStringPart(this);
      try
      {
        // Each part consumes its own text and returns the rest, so the loop ends once the string
        // is used up.
        sFilterStr = f.parseFilterStringPart(sFilterStr);
      }
      catch (IMException e)
      {
        Helper.DEBUG("IMFilterString.parseFilterString", "error: " + e.getMessage());
        // Rethrown after logging; m_isInUse stays true and the parts parsed so far remain in the
        // list.
        throw e;
      }
      m_fspList.add(f);
    }
  }

  @Override
  public String toString()
  {
    return generateFilterString();
  }

  public String generateFilterString()
  {
    if (!m_isInUse)
      return "";

    StringBuilder r = new StringBuilder("");

    if (m_isSelectStyle)
    {
      for (int i = 0; i < m_fspList.size(); i++)
      {
        IMFilterStringPart f = m_fspList.get(i);
        if (r.length() > 0)
          r.append(";");
        r.append(f.generateFilterStringPart());
      }
      // Negation prefixes the whole list, e.g. "!a;b".
      return (m_isGloballyNegated ? "!" : "") + r.toString();
    }

    r.append(SEARCHFILTERPREFIX);
    if (m_isGloballyNegated)
      r.append("!");
    // The marker and the closing '>' mirror what parseFilterString strips.
    r.append(IMFilter.CBSIGNS[m_globalStrictness]);
    r.append(">");
    boolean scnd = false;

    for (int i = 0; i < m_fspList.size(); i++)
    {
      IMFilterStringPart f = m_fspList.get(i);
      // Unlike the select branch, this flag adds a separator even after a part that generated
      // nothing.
      if (scnd)
        r.append(";");
      scnd = true;
      r.append(f.generateFilterStringPart());
    }

    r.append(SEARCHFILTERSUFFIX);

    return r.toString();
  }

  public boolean isNegated()
  {
    return m_isGloballyNegated;
  }

  public void setNegated(boolean isNeg)
  {
    m_isGloballyNegated = isNeg;
  }

  public void setStrict(int strictIdx)
  {
    m_globalStrictness = strictIdx;
  }

  public int getStrictness()
  {
    return m_globalStrictness;
  }

  public void addFilterStringPart(IMFilterStringPart fsp)
  {
    // Adding a part marks the filter as used, so generation and clause methods stop returning
    // their neutral result.
    m_isInUse = true;
    m_fspList.add(fsp);
  }

  public IMFilterStringPart[] getFilterStringParts()
  {
    // Returns a new array; the parts themselves are shared with this object.
    return m_fspList.toArray(new IMFilterStringPart[0]);
  }

  public void setSelectStyle(boolean bSelectStyle)
  {
    m_isSelectStyle = bSelectStyle;
  }

  public boolean isSelectStyle()
  {
    return m_isSelectStyle;
  }

  public void clear()
  {
    // Restores the state of a newly constructed object.
    m_isSelectStyle = true;
    m_isGloballyNegated = false;
    m_isInUse = false;
    m_globalStrictness = IS;
    m_fspList.clear();
  }
}
