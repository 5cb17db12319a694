package mellevex.types.date;

/** Field type registered in IMType.TYPES for "PDOB"; behaves as IMTypeDA. */
public class IMTypePDOB extends IMTypeDA {}
