package mellevex.types.number;

import mellevex.types.IMType;

/** Base of the number field types (registered in IMType.TYPES for "IS", "US", "FL", "FD", "as", "Is", "ss", "xn"); behaves as IMType. */
public class IMTypeNumber extends IMType {}
