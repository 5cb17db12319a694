package mellevex.types.string;

/** Field type registered in IMType.TYPES for "PAID"; behaves as IMTypeString. */
public class IMTypePAID extends IMTypeString {}
