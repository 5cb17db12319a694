package mellevex.tables;

/** Base of the field managers, which know the fields (colids) of the tables. */
public abstract class FieldManager
{
}
