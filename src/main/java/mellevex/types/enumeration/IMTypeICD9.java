package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ICD9"; behaves as IMType. */
public class IMTypeICD9 extends IMType {}
