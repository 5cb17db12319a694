package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ll"; behaves as IMType. */
public class IMTypell extends IMType {}
