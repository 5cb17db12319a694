package mellevex.types.string;

/** Field type registered in IMType.TYPES for "LLST"; behaves as IMTypeString. */
public class IMTypeLLST extends IMTypeString {}
