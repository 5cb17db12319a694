package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "BRDS"; behaves as IMType. */
public class IMTypeBRDS extends IMType {}
