package mellevex.types.date;

import mellevex.types.IMType;

/** Field type of combined date and time values (registered in IMType.TYPES for "DA_TM", "xd"). */
public class IMTypeDA_TM extends IMType {

  /**
   * Splits a combined value such as "20240131_101500" or "20240131 101500" into
   * date and time; a value without time gives the time "".
   */
  public static String[] parseDateTime(String value) {
    String[] res = new String[] {"", ""};
    if (value == null)
      return res;
    value = value.trim();
    int idx = value.indexOf('_');
    if (idx < 0)
      idx = value.indexOf(' ');
    if (idx < 0) {
      res[0] = value;
    } else {
      res[0] = value.substring(0, idx).trim();
      res[1] = value.substring(idx + 1).trim();
    }
    return res;
  }
}
