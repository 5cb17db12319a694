package mellevex.types.number;

/** Field type registered in IMType.TYPES for "LITM"; behaves as IMTypeNumber. */
public class IMTypeLITM extends IMTypeNumber {}
