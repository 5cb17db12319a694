package mellevex.types.string;

/** Field type registered in IMType.TYPES for "0UPI"; behaves as IMTypeString. */
public class IMType0UPI extends IMTypeString {}
