package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "si"; behaves as IMType. */
public class IMTypesi extends IMType {}
