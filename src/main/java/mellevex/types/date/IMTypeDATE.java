package mellevex.types.date;

/** Field type registered in IMType.TYPES for "DATE"; behaves as IMTypeDA. */
public class IMTypeDATE extends IMTypeDA {}
