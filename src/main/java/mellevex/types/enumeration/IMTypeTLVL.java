package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "TLVL"; behaves as IMType. */
public class IMTypeTLVL extends IMType {}
