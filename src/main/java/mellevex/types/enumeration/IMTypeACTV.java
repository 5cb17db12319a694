package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ACTV"; behaves as IMType. */
public class IMTypeACTV extends IMType {}
