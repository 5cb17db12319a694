package mellevex.layout.datasource;

import mellevex.imtables.IMBaseFieldManager;

/** A layout's data read from the database, by the field definitions. */
public class DBLayoutDataSource
{
    /** Returns the colid whose database field is the given name, else the name itself. */
    public static String field2COLID(String field)
    {
        String colid = IMBaseFieldManager.DEFAULTFIELDMANAGER.getColid(field);
        return (colid == null) ? field : colid;
    }
}
