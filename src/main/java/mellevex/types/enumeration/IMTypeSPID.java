package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "SPID"; behaves as IMType. */
public class IMTypeSPID extends IMType {}
