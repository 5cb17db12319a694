package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.types.IMType;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The field definitions: one row a colid of the table named by the setting FIELDTBL,
 * read from the database on first use.
 */
public class IMBaseFieldManager extends FieldManager
{
    /** The field manager of the installation. */
    public static final IMBaseFieldManager DEFAULTFIELDMANAGER = new IMBaseFieldManager();

    /** One row of the field table. */
    private static class FieldDef
    {
        String m_dbName;
        String m_vr;
        String m_length;
        int m_maxLen;
        boolean m_isChar;
        String m_dicomTag;
        String m_customField;
        Set<String> m_tableNames = new HashSet<String>();
    }

    private Map<String, FieldDef> m_fields;

    /** Reads the field table once; a database error is logged and leaves it empty. */
    private synchronized Map<String, FieldDef> getFields()
    {
        if (m_fields != null)
            return m_fields;
        m_fields = new HashMap<String, FieldDef>();

        String query = "SELECT ID, COLID, DBNAME, VR, LENGTH, MAXLEN, ISCHAR, DICOMTAG, CUSTOMFIELD, TABLENAME FROM "
            + IMEnvBase.getEnv("FIELDTBL") + " ORDER BY ID";
        try
        {
            Statement stmt = IMEnv.getDB().createStatement();
            try
            {
                ResultSet rs = stmt.executeQuery(query);
                while (rs.next())
                {
                    FieldDef f = new FieldDef();
                    f.m_dbName = rs.getString("DBNAME");
                    f.m_vr = rs.getString("VR");
                    f.m_length = rs.getString("LENGTH");
                    f.m_maxLen = rs.getInt("MAXLEN");
                    f.m_isChar = rs.getInt("ISCHAR") == 1;
                    f.m_dicomTag = rs.getString("DICOMTAG");
                    f.m_customField = rs.getString("CUSTOMFIELD");
                    String tables = rs.getString("TABLENAME");
                    if (tables != null)
                    {
                        StringTokenizer st = new StringTokenizer(tables, ",");
                        while (st.hasMoreTokens())
                        {
                            String t = st.nextToken().trim();
                            if (t.length() > 0)
                                f.m_tableNames.add(t);
                        }
                    }
                    m_fields.put(rs.getString("COLID"), f);
                }
                rs.close();
            }
            finally
            {
                stmt.close();
            }
            Helper.DEBUG("IMBaseFieldManager", "read " + m_fields.size() + " field definitions");
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("IMBaseFieldManager", "cannot read the field table: " + query
                            + "\n" + Helper.throwable2String(e));
        }
        return m_fields;
    }

    private FieldDef getField(String colid)
    {
        return getFields().get(colid);
    }

    public static String staticGetDbName(String colid)
    {
        return DEFAULTFIELDMANAGER.getDbName(colid);
    }

    public static String staticGetVR(String colid)
    {
        return DEFAULTFIELDMANAGER.getVR(colid);
    }

    /** Returns the names of the tables that hold the field (empty for an unknown colid). */
    public static Set<String> staticGetTableNames(String colid)
    {
        FieldDef f = DEFAULTFIELDMANAGER.getField(colid);
        if (f == null)
            return new HashSet<String>();
        return new HashSet<String>(f.m_tableNames);
    }

    /** Returns the database field name (or comma-separated names) of a colid. */
    public String getDbName(String colid)
    {
        FieldDef f = getField(colid);
        return (f == null) ? null : f.m_dbName;
    }

    public String getVR(String colid)
    {
        FieldDef f = getField(colid);
        return (f == null) ? null : f.m_vr;
    }

    public String getLength(String colid)
    {
        FieldDef f = getField(colid);
        return (f == null) ? null : f.m_length;
    }

    /** Returns the maximum value length, 0 for none. */
    public int getMaxLen(String colid)
    {
        FieldDef f = getField(colid);
        return (f == null) ? 0 : f.m_maxLen;
    }

    /** Tells whether the field is a character field (its values are quoted in SQL). */
    public boolean isChar(String colid)
    {
        FieldDef f = getField(colid);
        return (f == null) ? false : f.m_isChar;
    }

    public String getDicomTag(String colid)
    {
        FieldDef f = getField(colid);
        return (f == null) ? null : f.m_dicomTag;
    }

    public String getCustomField(String colid)
    {
        FieldDef f = getField(colid);
        return (f == null) ? null : f.m_customField;
    }

    /** Returns the colid whose database field is dbName, or null when there is none. */
    public String getColid(String dbName)
    {
        Iterator<Map.Entry<String, FieldDef>> it = getFields().entrySet().iterator();
        while (it.hasNext())
        {
            Map.Entry<String, FieldDef> e = it.next();
            if (dbName != null && dbName.equals(e.getValue().m_dbName))
                return e.getKey();
        }
        return null;
    }

    /** Formats a value of the colid for display, as the colid's type does. */
    public String displayText(String value, String colid)
    {
        return IMType.getTypeFor(colid, getVR(colid)).displayText(value);
    }
}
