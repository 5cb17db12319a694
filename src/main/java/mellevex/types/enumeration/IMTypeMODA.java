package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "MODA"; behaves as IMType. */
public class IMTypeMODA extends IMType {}
