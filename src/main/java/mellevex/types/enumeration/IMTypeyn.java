package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "yn"; behaves as IMType. */
public class IMTypeyn extends IMType {}
