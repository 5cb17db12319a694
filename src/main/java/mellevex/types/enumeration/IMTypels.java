package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ls"; behaves as IMType. */
public class IMTypels extends IMType {}
