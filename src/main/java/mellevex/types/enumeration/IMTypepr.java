package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "pr"; behaves as IMType. */
public class IMTypepr extends IMType {}
