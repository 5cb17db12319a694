package mellevex.filters;

import mellevex.exception.IMException;

import java.util.ArrayList;
import java.util.List;

/**
 * A person name filter expression: five components in DICOM order (0 last name, 1 first
 * name, 2 middle name, 3 prefix, 4 suffix), each a list of IMFilterStringPart objects.<br>
 * Filter string: <code>&lt;pnfilter[!][~|^]&gt;c0^c1^c2^c3^c4&lt;/pnfilter&gt;</code>,
 * each component a ';'-separated list of parts.
 */
public class IMFilterPNString extends IMFilterString
{
  private static final String PNFILTERPREFIX = "<pnfilter";
  private static final String PNFILTERSUFFIX = "</pnfilter>";

  private static final int COMPONENTS = 5;

  private final List<List<IMFilterStringPart>> m_components;

  public IMFilterPNString()
  {
    // Never select style, so the leading '!' or '~' quoting in generateFilterStringPart does not
    // apply to its parts.
    m_isSelectStyle = false;
    m_components = new ArrayList<List<IMFilterStringPart>>();
    for (int i = 0; i < COMPONENTS; i++)
      m_components.add(new ArrayList<IMFilterStringPart>());
  }

  public static boolean isFilterPNStyle(String sFilterStr)
  {
    return sFilterStr != null && sFilterStr.startsWith(PNFILTERPREFIX)
      && sFilterStr.endsWith(PNFILTERSUFFIX);
  }

  /**
   * Reads a person name filter string; "" or null gives a filter not in use.
   * @throws IMException if it is not a well-formed person name filter string
   */
  @Override
  public void parseFilterString(String sFilterStr) throws IMException
  {
    // Reset first, so an empty string, or one that throws, leaves a filter not in use with no
    // parts.
    m_isInUse = false;
    m_isGloballyNegated = false;
    m_globalStrictness = IS;
    for (int i = 0; i < COMPONENTS; i++)
      m_components.get(i).clear();

    if (sFilterStr == null || sFilterStr.length() == 0)
      return;
    if (!isFilterPNStyle(sFilterStr))
      throw new IMException("not a person name filter: " + sFilterStr);

    String s = sFilterStr.substring(PNFILTERPREFIX.length(),
      sFilterStr.length() - PNFILTERSUFFIX.length());
    // Order of signs after the prefix: optional '!', then '~' or '^', then '>'.
    // "<pnfilter!~>Sm^Jo</pnfilter>" is negated, LIKE, with components "Sm" and "Jo".
    if (s.startsWith("!"))
    {
      m_isGloballyNegated = true;
      s = s.substring(1);
    }
    m_globalStrictness = s.startsWith("~") ? LIKE : (s.startsWith("^") ? BEGINS : IS);
    if (m_globalStrictness != IS)
      s = s.substring(1);
    if (!s.startsWith(">"))
      throw new IMException("bad person name filter: " + sFilterStr);
    s = s.substring(1);

    // split into components at each '^' outside quotes
    List<String> texts = new ArrayList<String>();
    StringBuilder cur = new StringBuilder();
    boolean inQuotes = false;
    for (int i = 0; i < s.length(); i++)
    {
      char c = s.charAt(i);
      // The quotes stay in the text for the part parser; a doubled quote toggles twice, so a
      // quoted part may hold '^'.
      if (c == '"')
        inQuotes = !inQuotes;
      if (c == '^' && !inQuotes)
      {
        texts.add(cur.toString());
        cur.setLength(0);
      }
      else
        cur.append(c);
    }
    texts.add(cur.toString());
    // Fewer than five components are allowed; the missing ones keep no parts.
    if (texts.size() > COMPONENTS)
      throw new IMException("too many components in person name filter: " + sFilterStr);

    m_isInUse = true;
    for (int i = 0; i < texts.size(); i++)
    {
      String text = texts.get(i);
      // Each call consumes one part up to its ';', so an empty component gets no part at all.
      while (text.length() > 0)
      {
        IMFilterStringPart p = new IMFilterStringPart(this);
        text = p.parseFilterStringPart(text);
        m_components.get(i).add(p);
      }
    }
  }

  @Override
  public String generateFilterString()
  {
    if (!m_isInUse)
      return "";

    StringBuilder r = new StringBuilder(PNFILTERPREFIX);
    if (m_isGloballyNegated)
      r.append("!");
    r.append(IMFilter.CBSIGNS[m_globalStrictness]);
    r.append(">");
    // All five components are always written, so "Sm" reads back as "Sm^^^^".
    for (int i = 0; i < COMPONENTS; i++)
    {
      if (i > 0)
        r.append("^");
      List<IMFilterStringPart> parts = m_components.get(i);
      for (int k = 0; k < parts.size(); k++)
      {
        if (k > 0)
          r.append(";");
        r.append(parts.get(k).generateFilterStringPart());
      }
    }
    r.append(PNFILTERSUFFIX);

    return r.toString();
  }

  /** Returns the parts of component i (0 last, 1 first, 2 middle, 3 prefix, 4 suffix). */
  public IMFilterStringPart[] getFilterStringParts(int i)
  {
    return m_components.get(i).toArray(new IMFilterStringPart[0]);
  }

  public void addFilterStringPart(int i, IMFilterStringPart fsp)
  {
    m_isInUse = true;
    m_components.get(i).add(fsp);
  }

  /**
   * Returns the SQL condition on the person name field sDBName (DICOM Last^First^Middle^Prefix^Suffix):
   * each restrictive component's parts, joined by OR, are compared with that component of the
   * name; the components are joined by AND.
   */
  @Override
  public String getSQLClause(String sDBName, boolean bIsShadowed)
  {
    StringBuilder res = new StringBuilder();
    for (int i = 0; i < COMPONENTS; i++)
    {
      if (!isRestrictive(i))
        continue;
      // The '^^^^' padding makes a missing component compare as '' instead of repeating the last
      // one. For "Smith^John", component 2 (i=2) takes the third piece of "Smith^John^^^^", which
      // is ''. Unpadded, it would give "John".
      String component = "SUBSTRING_INDEX(SUBSTRING_INDEX(CONCAT(" + sDBName + ", '^^^^'), '^', "
        + (i + 1) + "), '^', -1)";
      List<IMFilterStringPart> parts = m_components.get(i);
      res.append(res.length() > 0 ? " AND (" : "(");
      for (int k = 0; k < parts.size(); k++)
      {
        if (k > 0)
          res.append(" OR ");
        res.append("(" + parts.get(k).getSQLClause(component, bIsShadowed) + ")");
      }
      res.append(")");
    }

    // With no restrictive component the condition is always true, even when negated.
    if (res.length() == 0)
      return " AND 1=1";
    // Every result starts with " AND ", for appending to a WHERE clause.
    return (m_isGloballyNegated ? " AND NOT (" : " AND (") + res + ")";
  }

  /** Tells whether component i has a part other than an empty one or '*'. */
  public boolean isRestrictive(int i)
  {
    List<IMFilterStringPart> parts = m_components.get(i);
    for (int k = 0; k < parts.size(); k++)
    {
      // The raw text includes the modifier, so "!*" or "~" count as restrictive. An empty part
      // does not restrict, so a component holding only "" matches any value.
      String text = parts.get(k).getContent(false, true);
      if (text.length() > 0 && !"*".equals(text))
        return true;
    }
    return false;
  }
}
