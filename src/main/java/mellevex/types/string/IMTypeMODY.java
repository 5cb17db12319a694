package mellevex.types.string;

/**
 * Field type of the modalities in a study (registered in IMType.TYPES for "MODY"):
 * its values are "\"-separated lists, so filters match whole list elements.
 */
public class IMTypeMODY extends IMTypeString {

  // runs when IMType.getTypeFor creates the first instance
  static {
    STRING_ARRAY_TYPES.add(IMTypeMODY.class.toString());
  }
}
