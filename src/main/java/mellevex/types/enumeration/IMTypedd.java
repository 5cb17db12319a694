package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "dd"; behaves as IMType. */
public class IMTypedd extends IMType {}
