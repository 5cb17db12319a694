package mellevex.types.string;

/** Field type registered in IMType.TYPES for "PANM"; behaves as IMTypePN. */
public class IMTypePANM extends IMTypePN {}
