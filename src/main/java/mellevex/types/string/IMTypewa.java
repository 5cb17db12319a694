package mellevex.types.string;

/** Field type registered in IMType.TYPES for "wa"; behaves as IMTypeString. */
public class IMTypewa extends IMTypeString {}
