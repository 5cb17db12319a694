package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "CVTP"; behaves as IMType. */
public class IMTypeCVTP extends IMType {}
