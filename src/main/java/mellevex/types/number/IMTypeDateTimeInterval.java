package mellevex.types.number;

/** Field type registered in IMType.TYPES for "xi"; behaves as IMTypeNumber. */
public class IMTypeDateTimeInterval extends IMTypeNumber {}
