package mellevex.types.date;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "DA"; behaves as IMType. */
public class IMTypeDA extends IMType {}
