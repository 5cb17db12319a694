package mellevex.types.string;

/** Field type registered in IMType.TYPES for "FLDR"; behaves as IMTypeString. */
public class IMTypeFLDR extends IMTypeString {}
