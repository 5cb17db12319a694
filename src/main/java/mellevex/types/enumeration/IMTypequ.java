package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "qu"; behaves as IMType. */
public class IMTypequ extends IMType {}
