package mellevex.types.number;

/** Field type registered in IMType.TYPES for "SSIZ"; behaves as IMTypeNumber. */
public class IMTypeSSIZ extends IMTypeNumber {}
