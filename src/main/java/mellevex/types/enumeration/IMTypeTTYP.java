package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "TTYP"; behaves as IMType. */
public class IMTypeTTYP extends IMType {}
