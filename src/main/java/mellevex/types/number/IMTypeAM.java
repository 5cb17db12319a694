package mellevex.types.number;

/** Field type registered in IMType.TYPES for "AM"; behaves as IMTypeNumber. */
public class IMTypeAM extends IMTypeNumber {}
