package mellevex.types.string;

/** Field type registered in IMType.TYPES for "PN"; behaves as IMTypeString. */
public class IMTypePN extends IMTypeString {}
