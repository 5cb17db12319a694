package mellevex.types.flag;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ur"; behaves as IMType. */
public class IMTypeur extends IMType {}
