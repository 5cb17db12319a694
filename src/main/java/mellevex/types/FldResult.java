package mellevex.types;

/** Outcome of IMType.setValue and IMType.modifyValue: a code and a message. */
public class FldResult {
  private final RESULTCODE m_code;
  private final String m_message;

  public FldResult(RESULTCODE code, String message) {
    m_code = code;
    m_message = message;
  }
}
