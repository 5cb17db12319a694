package mellevex.types.string;

/** Field type registered in IMType.TYPES for "ti"; behaves as IMTypeString. */
public class IMTypeti extends IMTypeString {}
