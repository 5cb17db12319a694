package mellevex.types.date;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "TM"; behaves as IMType. */
public class IMTypeTM extends IMType {}
