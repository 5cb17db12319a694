package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "be"; behaves as IMType. */
public class IMTypebe extends IMType {}
