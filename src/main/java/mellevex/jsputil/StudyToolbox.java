package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Questions about a study in the study table. */
public class StudyToolbox
{
    /** True when the study row of uid has a non-empty order number. */
    public static boolean isOrder(String uid)
    {
        // The table name comes from the environment; only uid is bound as a parameter.
        String query = "select ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL") +
            " where STYIUID=?";
        boolean ret = false;
        try (PreparedStatement stmt = IMEnv.getDB().prepareStatement(query))
        {
            stmt.setString(1, uid);
            ResultSet rs = stmt.executeQuery();
            // Only the first matching row counts. No row, or an SQL error, which is logged and not
            // thrown, gives false.
            if (rs.next())
            {
                String ordernum = rs.getString("ORDERNUM");
                ret = ordernum != null && !"".equals(ordernum);
            }
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyToolbox", "query: " + query + " " + Helper.throwable2String(e));
        }
        return ret;
    }
}
