package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ACTN", "0LAC"; behaves as IMType. */
public class IMTypeACTN extends IMType {}
