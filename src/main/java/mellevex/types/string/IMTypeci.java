package mellevex.types.string;

/** Field type registered in IMType.TYPES for "ci"; behaves as IMTypeString. */
public class IMTypeci extends IMTypeString {}
