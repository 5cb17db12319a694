package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "CPT4"; behaves as IMType. */
public class IMTypeCPT4 extends IMType {}
