package mellevex.types.string;

import mellevex.types.IMType;

/** Base of the string field types (registered in IMType.TYPES for "xs"); behaves as IMType. */
public class IMTypeString extends IMType {}
