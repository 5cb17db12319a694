package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "PPRE"; behaves as IMType. */
public class IMTypePPRE extends IMType {}
