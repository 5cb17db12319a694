package mellevex.types.number;

/** Field type registered in IMType.TYPES for "UL", "ul", "sn"; behaves as IMTypeNumber. */
public class IMTypeUL extends IMTypeNumber {}
