package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "gr"; behaves as IMType. */
public class IMTypegr extends IMType {}
