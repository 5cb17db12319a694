package mellevex.types.number;

/** Field type registered in IMType.TYPES for "US_US"; behaves as IMTypeNumber. */
public class IMTypeUS_US extends IMTypeNumber {}
