package mellevex.types.number;

/** Field type of attachment numbers (registered in IMType.TYPES for "ATNM", "ATNO", "p001"). */
public class IMTypeATNM extends IMTypeNumber {

  /** SOP class UID of Encapsulated PDF objects, as attachPdf creates them. */
  private static final String ENCAPSULATED_PDF = "1.2.840.10008.5.1.4.1.1.104.1";

  /** SOP class UID of Secondary Capture objects, as attachSC creates them. */
  private static final String SECONDARY_CAPTURE = "1.2.840.10008.5.1.4.1.1.7";

  /** Returns the SQL condition that selects the attachment objects of OBJECTTBL. */
  public static String isAttachmentClause() {
    return "SOPCLUID IN ('" + ENCAPSULATED_PDF + "', '" + SECONDARY_CAPTURE + "')";
  }
}
