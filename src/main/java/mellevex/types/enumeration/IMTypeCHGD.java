package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "CHGD"; behaves as IMType. */
public class IMTypeCHGD extends IMType {}
