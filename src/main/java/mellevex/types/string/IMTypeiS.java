package mellevex.types.string;

/** Field type of series numbers (registered in IMType.TYPES for "iS"). */
public class IMTypeiS extends IMTypeString {

  /**
   * Returns the number following the given decimal number, written in hexadecimal
   * (the caller reads the answer as hexadecimal).
   */
  public static String getNextValue(String value) {
    return Integer.toHexString(Integer.parseInt(value.trim()) + 1);
  }
}
