package mellevex.types.string;

/** Field type registered in IMType.TYPES for "vl"; behaves as IMTypeString. */
public class IMTypevl extends IMTypeString {}
