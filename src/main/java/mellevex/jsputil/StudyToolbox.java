package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Questions about a study in the study table. */
public class StudyToolbox
{
    /** True when the study row of uid has a non-empty order number. */
    public static boolean isOrder(String uid)
    {
        String query = "select ORDERNUM from " + IMEnvBase.getEnv("STUDYTBL") +
            " where STYIUID='" + uid + "'";
        boolean ret = false;
        try
        {
            Statement stmt = IMEnv.getDB().createStatement();
            ResultSet rs = stmt.executeQuery(query);
            if (rs.next())
            {
                String ordernum = rs.getString("ORDERNUM");
                ret = ordernum != null && !"".equals(ordernum);
            }
            stmt.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("StudyToolbox", "query: " + query + " " + Helper.throwable2String(e));
        }
        return ret;
    }
}
