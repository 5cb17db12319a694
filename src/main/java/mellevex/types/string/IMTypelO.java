package mellevex.types.string;

/** Field type registered in IMType.TYPES for "lO"; behaves as IMTypeString. */
public class IMTypelO extends IMTypeString {}
