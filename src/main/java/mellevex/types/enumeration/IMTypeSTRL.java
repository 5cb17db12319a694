package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "STRL"; behaves as IMType. */
public class IMTypeSTRL extends IMType {}
