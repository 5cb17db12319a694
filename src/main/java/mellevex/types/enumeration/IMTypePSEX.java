package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "PSEX", "0SEX"; behaves as IMType. */
public class IMTypePSEX extends IMType {}
