package mellevex.types;

/** Holder of one field's value, as IMType.setValue fills it. */
public class FldValue {
  private String m_value;

  public FldValue(String value) {
    m_value = value;
  }

  public void setValue(String value) {
    m_value = value;
  }
}
