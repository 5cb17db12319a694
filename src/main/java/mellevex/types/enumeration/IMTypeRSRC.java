package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "RSRC"; behaves as IMType. */
public class IMTypeRSRC extends IMType {}
