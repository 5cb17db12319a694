package mellevex.types.string;

/** Field type registered in IMType.TYPES for "LT"; behaves as IMTypeString. */
public class IMTypeLT extends IMTypeString {}
