package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "re"; behaves as IMType. */
public class IMTypere extends IMType {}
