package mellevex.types.enumeration;

import mellevex.types.IMType;

/** Field type registered in IMType.TYPES for "UGRP"; behaves as IMType. */
public class IMTypeUGRP extends IMType {}
