package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.List;
import java.util.StringTokenizer;

/**
 * One alternative (logical pattern) of a filter expression (IMFilterString).<br>
 * Its text is an optional modifier ('~' contains, '!' not, or '~!') followed by the value,
 * in which '*' and '?' are wildcards and '\' escapes the next character.<br>
 * In a filter string the text stands unquoted up to the next ';', or as a double-quoted
 * literal ('""' for a quote inside) when it holds ';', '"', '^' or a leading '<'; there a
 * quote that is neither doubled nor followed by ';' or the end stands for itself.
 */
public class IMFilterStringPart
{
  private final IMFilterString m_parent;

  /** "", "~", "!" or "~!" */
  private String m_modifier = "";

  /** the value with its wildcards and escapes */
  private String m_value = "";

  public IMFilterStringPart(IMFilterString parent)
  {
    m_parent = parent;
  }

  /////
  // filter string syntax
  /////

  /**
   * Reads one part from the start of a filter string and returns the rest after its ';'.
   * @throws IMException on an unterminated quote
   */
  public String parseFilterStringPart(String sFilterStr) throws IMException
  {
    if (!sFilterStr.startsWith("\""))
    {
      // Unquoted text ends at the first ';'; a ';' inside the value needs the quoted form.
      int end = sFilterStr.indexOf(';');
      if (end < 0)
      {
        setText(sFilterStr);
        return "";
      }
      setText(sFilterStr.substring(0, end));
      return sFilterStr.substring(end + 1);
    }

    StringBuilder text = new StringBuilder();
    int i = 1;
    while (true)
    {
      if (i >= sFilterStr.length())
        throw new IMException("unterminated quote in filter part: " + sFilterStr);
      char c = sFilterStr.charAt(i);
      if (c == '"')
      {
        if (i + 1 < sFilterStr.length() && sFilterStr.charAt(i + 1) == '"')
        {
          text.append('"');
          i += 2;
          continue;
        }
        // a quote that closes is followed by ';' or the end; any other stands for itself
        if (i + 1 == sFilterStr.length() || sFilterStr.charAt(i + 1) == ';')
          break;
      }
      text.append(c);
      i++;
    }
    // At this point i is behind the closing quote; any next character is the ';' skipped below.
    // For "\"a;b\";c" the text is "a;b" and the rest is "c".
    i++; // behind the closing quote

    setText(text.toString());
    return (i < sFilterStr.length()) ? sFilterStr.substring(i + 1) : "";
  }

  /** Writes the part as it stands in a filter string (parseFilterStringPart reads it back). */
  public String generateFilterStringPart()
  {
    String text = m_modifier + m_value;
    // an empty part is written as "" (unquoted it could vanish), and a leading '!' or '~'
    // of the first part of a select style filter would read as the filter's negation or
    // as a search style filter
    boolean quote = needsQuotes(text) || text.length() == 0;
    // This reads the parent's m_fspList, so the first-part test follows that list, not a person
    // name component.
    List<IMFilterStringPart> siblings = m_parent.m_fspList;
    if (m_parent.m_isSelectStyle && (siblings.isEmpty() || siblings.get(0) == this)
      && (text.startsWith("!") || text.startsWith("~")))
      quote = true;

    return quote ? quote(text) : text;
  }

  /** Sets the part from what a user typed; a token in double quotes is unquoted. */
  public void setContent(String content)
  {
    if (content == null)
      content = "";
    if (content.length() >= 2 && content.startsWith("\"") && content.endsWith("\""))
      content = Helper.replace(content.substring(1, content.length() - 1), "\"\"", "\"");
    setText(content);
  }

  /**
   * Returns the part's text.
   * @param valueOnly without the modifier
   * @param noBraces the raw text, else quoted where the filter string would quote it
   */
  public String getContent(boolean valueOnly, boolean noBraces)
  {
    String text = valueOnly ? m_value : m_modifier + m_value;
    if (noBraces || !needsQuotes(text))
      return text;
    return quote(text);
  }

  private void setText(String text)
  {
    // "~!" must be tested before "~", or "~!x" would get modifier "~" and value "!x". "!~x" gets
    // modifier "!" and value "~x".
    if (text.startsWith("~!"))
      m_modifier = "~!";
    else if (text.startsWith("~"))
      m_modifier = "~";
    else if (text.startsWith("!"))
      m_modifier = "!";
    else
      m_modifier = "";
    m_value = text.substring(m_modifier.length());
  }

  private static boolean needsQuotes(String text)
  {
    return text.indexOf(';') >= 0 || text.indexOf('"') >= 0 || text.indexOf('^') >= 0
      || text.startsWith("<");
  }

  private static String quote(String text)
  {
    return "\"" + Helper.replace(text, "\"", "\"\"") + "\"";
  }

  /////
  // matching
  /////

  private boolean isNegated()
  {
    // Covers both "!" and "~!".
    return m_modifier.endsWith("!");
  }

  /** IS, BEGINS or LIKE (contains): the parent's in search style, or contains by '~'. */
  private int getStrictness()
  {
    if (m_modifier.startsWith("~"))
      return IMFilterString.LIKE;
    return m_parent.m_isSelectStyle ? IMFilterString.IS : m_parent.m_globalStrictness;
  }

  /** Tells whether the value holds a wildcard that is not escaped. */
  private static boolean hasWildcard(String value)
  {
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // A backslash hides the next character from the wildcard test; a trailing one is harmless.
      if (c == '\\')
        i++;
      else if (c == '*' || c == '?')
        return true;
    }
    return false;
  }

  /** The value as a literal: escapes removed. */
  private static String unescape(String value)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // A lone trailing backslash is kept as a literal.
      if (c == '\\' && i + 1 < value.length())
        c = value.charAt(++i);
      sb.append(c);
    }
    return sb.toString();
  }

  /** The value as a LIKE pattern (escape character '\'): wildcards to '%' and '_'. */
  private static String likePattern(String value)
  {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < value.length(); i++)
    {
      char c = value.charAt(i);
      // An escaped character is literal; LIKE's own specials are escaped again. Examples: "a\*b%"
      // becomes "a*b\%", and "a*?" becomes "a%_".
      if (c == '\\' && i + 1 < value.length())
      {
        c = value.charAt(++i);
        if (c == '%' || c == '_' || c == '\\')
          sb.append('\\');
        sb.append(c);
      }
      else if (c == '*')
        sb.append('%');
      else if (c == '?')
        sb.append('_');
      else
      {
        if (c == '%' || c == '_' || c == '\\')
          sb.append('\\');
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /** Escapes backslashes and quotes for an SQL string literal. */
  private static String sqlEscape(String s)
  {
    // Runs after likePattern, so LIKE escapes are doubled for the literal and reach LIKE single
    // again: "50\%" is written '50\\%' and LIKE sees 50\%.
    return Helper.replace(Helper.replace(s, "\\", "\\\\"), "'", "\\'");
  }

  /** The field, or several comma-separated fields joined by '_' as IMType.getValueFromRS does. */
  private static String fieldExpression(String sDBName)
  {
    // A field list containing '(' is taken as one SQL expression; "A, B" becomes CONCAT_WS('_', A,
    // B).
    if (sDBName == null || sDBName.indexOf(',') < 0 || sDBName.indexOf('(') >= 0)
      return sDBName; // one field, or an SQL expression
    StringBuilder sb = new StringBuilder("CONCAT_WS('_'");
    StringTokenizer st = new StringTokenizer(sDBName, ",");
    while (st.hasMoreTokens())
      sb.append(", " + st.nextToken().trim());
    return sb.append(")").toString();
  }

  /**
   * Returns the SQL condition of this part on the field(s) sDBName.
   * @param bIsShadowed the values are "\"-separated lists: whole list elements match
   */
  public String getSQLClause(String sDBName, boolean bIsShadowed)
  {
    String field = fieldExpression(sDBName);
    String clause;

    // An empty value matches NULL as well as ''.
    if (m_value.length() == 0)
      clause = "(" + field + " IS NULL OR " + field + "='')";
    else
    {
      int strictness = getStrictness();
      // Plain equality only when strictness is IS, there is no wildcard and the field is not a
      // list; otherwise LIKE is used.
      if (strictness == IMFilterString.IS && !hasWildcard(m_value) && !bIsShadowed)
        clause = field + "='" + sqlEscape(unescape(m_value)) + "'";
      else
      {
        String pattern = likePattern(m_value);
        if (strictness == IMFilterString.BEGINS)
          pattern = pattern + "%";
        else if (strictness == IMFilterString.LIKE)
          pattern = "%" + pattern + "%";

        // Backslashes wrap the field and the pattern, so the pattern must cover a whole element:
        // "a\b\c" becomes "\a\b\c\" and matches '%\b\%' for value "b", while a value of "" would
        // not be reached here.
        if (bIsShadowed)
          clause = "CONCAT('\\\\', " + field + ", '\\\\') LIKE '"
            + sqlEscape("%\\\\" + pattern + "\\\\%") + "'";
        else
          clause = field + " LIKE '" + sqlEscape(pattern) + "'";
      }
    }

    return isNegated() ? "NOT (" + clause + ")" : clause;
  }

  /**
   * Returns the QuickRules clause "(name) [pattern]" of this part, the pattern as
   * IMType.isMatching1 reads it; list fields (bIsShadowed) are told apart by their type there.
   * The parent calls it for its only part, so the parent's negation is part of the pattern.
   */
  public String getQRClause(String sName, boolean bIsShadowed)
  {
    // The part's and the parent's negation cancel when both are set.
    boolean negated = isNegated() != m_parent.m_isGloballyNegated;
    String pattern;
    if (m_value.length() == 0)
      pattern = (negated ? "!" : "") + "(empty)";
    else
    {
      int strictness = getStrictness();
      if (strictness == IMFilterString.LIKE)
        pattern = (negated ? "~!" : "~") + m_value;
      else
        pattern = (negated ? "!" : "") + m_value + (strictness == IMFilterString.BEGINS ? "*" : "");
    }
    return "(" + sName + ") [" + pattern + "]\n";
  }
}
