package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "hu"; behaves as IMType. */
public class IMTypehu extends IMType {}
