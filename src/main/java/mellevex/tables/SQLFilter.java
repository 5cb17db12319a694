package mellevex.tables;

import mellevex.imtables.IMBaseFieldManager;
import mellevex.types.IMType;

/** Turns filter values of colids into SQL conditions on their database fields. */
public class SQLFilter
{
    /** Returns the " AND ..." clause of the filter value on the database field of colid. */
    public String getFilterAndClause(String value, String colid)
    {
        return IMType.getTypeForColid(colid).filterSQLClauseAND(
            IMBaseFieldManager.staticGetDbName(colid), value);
    }
}
