package mellevex.types.string;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterPNString;
import mellevex.util.Helper;

/** Field type registered in IMType.TYPES for "PN"; behaves as IMTypeString but for person name filters. */
public class IMTypePN extends IMTypeString {

  /** A person name filter (&lt;pnfilter...&gt;) compares its components with those of the name. */
  @Override
  public String filterSQLClauseAND(String table_fields, String fil) {
    if (IMFilterPNString.isFilterPNStyle(fil)) {
      IMFilterPNString fs = new IMFilterPNString();
      try {
        fs.parseFilterString(fil);
        return fs.getSQLClause(table_fields, false);
      } catch (IMException e) {
        Helper.DEBUG("IMTypePN.filterSQLClauseAND", e.getMessage());
      }
    }
    return super.filterSQLClauseAND(table_fields, fil);
  }
}
