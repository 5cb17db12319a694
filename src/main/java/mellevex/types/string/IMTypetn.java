package mellevex.types.string;

/** Field type registered in IMType.TYPES for "tn"; behaves as IMTypeString. */
public class IMTypetn extends IMTypeString {}
