package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "DOCT"; behaves as IMType. */
public class IMTypeDOCT extends IMType {}
