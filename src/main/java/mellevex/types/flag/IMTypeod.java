package mellevex.types.flag;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "od"; behaves as IMType. */
public class IMTypeod extends IMType {}
