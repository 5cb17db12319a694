package mellevex.types.string;

/** Field type registered in IMType.TYPES for "tj"; behaves as IMTypeString. */
public class IMTypetj extends IMTypeString {}
