package mellevex.types.string;

/** Field type registered in IMType.TYPES for "td"; behaves as IMTypeString. */
public class IMTypetd extends IMTypeString {}
