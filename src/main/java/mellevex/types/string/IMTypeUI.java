package mellevex.types.string;

/** Field type registered in IMType.TYPES for "UI"; behaves as IMTypeString. */
public class IMTypeUI extends IMTypeString {}
