package mellevex.types;

/** Result codes of IMType.setValue and IMType.modifyValue. */
public enum RESULTCODE {
  OK
}
