package mellevex.types.date;

/** Field type registered in IMType.TYPES for "TN"; behaves as IMTypeTM. */
public class IMTypeTM_NoSeconds extends IMTypeTM {}
