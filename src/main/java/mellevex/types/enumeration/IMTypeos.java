package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "os"; behaves as IMType. */
public class IMTypeos extends IMType {}
