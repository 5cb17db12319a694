package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "ni"; behaves as IMType. */
public class IMTypeni extends IMType {}
