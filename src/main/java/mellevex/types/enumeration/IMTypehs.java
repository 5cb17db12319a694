package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "hs"; behaves as IMType. */
public class IMTypehs extends IMType {}
