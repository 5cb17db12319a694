package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "d3"; behaves as IMType. */
public class IMTyped3 extends IMType {}
