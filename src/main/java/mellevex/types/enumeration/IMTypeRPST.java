package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "RPST"; behaves as IMType. */
public class IMTypeRPST extends IMType {}
