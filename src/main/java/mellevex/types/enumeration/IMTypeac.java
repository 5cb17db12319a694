package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ac"; behaves as IMType. */
public class IMTypeac extends IMType {}
