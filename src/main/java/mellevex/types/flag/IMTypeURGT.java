package mellevex.types.flag;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "URGT"; behaves as IMType. */
public class IMTypeURGT extends IMType {}
