package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "xb"; behaves as IMType. */
public class IMTypeBoolean extends IMType {}
