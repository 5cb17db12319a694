package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "dc"; behaves as IMType. */
public class IMTypedc extends IMType {}
