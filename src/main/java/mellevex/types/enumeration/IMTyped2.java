package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "d2"; behaves as IMType. */
public class IMTyped2 extends IMType {}
