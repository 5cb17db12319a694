package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "RTVD"; behaves as IMType. */
public class IMTypeRTVD extends IMType {}
