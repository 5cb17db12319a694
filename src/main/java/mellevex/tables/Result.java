package mellevex.tables;

/** A sequence of records whose fields are read by name. */
public interface Result
{
    /** Moves to the next record; false when there is none. */
    boolean next();

    /** Returns the value of the named field of the current record. */
    String getValue(String name);
}
