package mellevex.types.date;

/** Field type registered in IMType.TYPES for "0ZSS", "0ZSE", "0ZAS", "0ZAE", "0LSS", "0LSE"; behaves as IMTypeDA_TM. */
public class IMTypeDA_TMColoredNoSeconds extends IMTypeDA_TM {}
