package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "STAT"; behaves as IMType. */
public class IMTypeSTAT extends IMType {}
