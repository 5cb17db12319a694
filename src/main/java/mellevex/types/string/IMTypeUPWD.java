package mellevex.types.string;

/** Field type registered in IMType.TYPES for "UPWD"; behaves as IMTypeString. */
public class IMTypeUPWD extends IMTypeString {}
