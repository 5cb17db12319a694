package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "de"; behaves as IMType. */
public class IMTypede extends IMType {}
