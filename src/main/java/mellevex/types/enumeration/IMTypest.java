package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "st"; behaves as IMType. */
public class IMTypest extends IMType {}
