/*
 * Supplies the six search-mode labels and signs for column filters, builds the HTML checkboxes and
 * JavaScript that select a mode, and reads or stores a column's default mode in field
 * configuration. Indexes 0 to 2 are positive modes and 3 to 5 their negations, so index i pairs
 * with i + 3. The base input and process methods throw RuntimeException when they are not
 * overridden.
 */
package mellevex.filters;

import mellevex.types.IMType;
import mellevex.util.LocalizedMessage;

import java.util.Map;
import java.util.Properties;

public class IMFilter
{
    protected static final String SEARCHNEGATED
        = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHNEGATED");

    /**
     * Labels and signs share an index: "" for is, "^" for starts with, "~" for contains, and a
     * leading "!" for the negated form.
     */
    public static final String [] CBNAMES = new String[6];
    public static final String [] CBSIGNS = new String[6];

    static {
        CBNAMES[0] = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHIS");
        CBNAMES[1] = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHSTARTSWITH");
        CBNAMES[2] = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHCONTAINS");
        CBNAMES[3] = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHISNOT");
        CBNAMES[4] = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHNOTSTARTSWITH");
        CBNAMES[5] = LocalizedMessage.getSimpleMessage("MELLEVEX_IMFILTER_SEARCHNOTCONTAINS");

        CBSIGNS[0] = "";
        CBSIGNS[1] = "^";
        CBSIGNS[2] = "~";
        CBSIGNS[3] = "!";
        CBSIGNS[4] = "!^";
        CBSIGNS[5] = "!~";
    }

    /**
     * For example getCBName("sel", "X", 3) gives "fXselCB_3", the id the checkbox markup and image
     * use.
     */
    public static String getCBName(String itype,String colid,int index)
    {
        return "f" + colid  + itype + "CB_" + index;
    }

    /** Returns the HTML of the filter checkboxes followed by their init script. */
    public static String getCBPart(String itype,String colid,int def)
    {
        StringBuilder sb = new StringBuilder("<table cellspacing=0 cellpadding=0><tr>");
        StringBuilder scr = new StringBuilder();

        int i;
        // Builds three columns; column i shows index i above index i + 3, so column 1 holds
        // starts-with (1) and not-starts-with (4).
        for (i = 0; i < CBNAMES.length/2; i++) {
            sb.append("<td>");
            for ( int x = 0; x < 2; x++ ) {
                int index = i + x * 3;

                // For itype "sel" only column 0 gets controls, leaving indexes 0 and 3; the other
                // columns are emitted as empty cells.
                if ( "sel".equals(itype) && i != 0 ) {
                    // just Is and IsNot
                    continue;
                }

                String name = getCBName(itype,colid,index);

                sb.append("<INPUT type=hidden name=\"\" id=\"" + name + "\" value=true style='display:none'>");

                sb.append("<a href='javascript:toggleFilter(\"" + itype
                          + "\", \"" + colid + "\", " + index + ")' class='filterCBlink' " 
                          + "onkeypress='handleCBKeyPress(event, \"" + itype + "\", \"" + colid + "\", " + index + ")'"
                          + "><img src='' class='filterCBimg' id='"
                          + name + "_img" + "'></a>"
                          );

                // One init line per checkbox, started true only for the index equal to def and
                // labelled with that index's localized name.
                scr.append( "(new CheckboxHandler( '" + itype + "', '" + colid + "', " + index + " )).init("
                            + ( ( def == index ) ? "true" : "false" ) + ", '"
                            + ( IMFilter.CBNAMES[index]) + "');\n");

                if ( x == 0 )
                    sb.append("<br>");
            }

            sb.append("</td>\n");
        }

        sb.append("</tr></table>");

        // The script is placed after the table markup, so the checkbox elements precede it in the
        // output.
        return sb.toString() + "<SCRIPT language=\"JavaScript\">" + "\n" + scr + "</SCRIPT>\n";
    }

    public static void setDefaultSearchMode(String colid, String mode)
    {
        IMType.setFieldConfProperty(colid,"defaultSearchFilterMode",mode);
    }

   /** Returns the default search mode for the given columnId. */
    public static int getDefaultSearchMode(String colid)
    {
        // Starts from the column type's default; a configured value replaces it only when it
        // parses as an integer, and a missing or non-numeric one keeps the type default.
        int def = IMType.getTypeForColid(colid).getDefaultSearchFilterMode();

        try {
            def = Integer.parseInt(IMType.getFieldConfProperty(colid,"defaultSearchFilterMode",null));
        }
        catch( Throwable t ) {}

        return def;
    }

    protected static String getRegisterFilterScript(String colid)
    {
        return "<SCRIPT language=\"JavaScript\">registerFilterCBHandler( \""
            + colid + "\", " + getDefaultSearchMode(colid) + " );"
            + "</SCRIPT>\n";
    }

    /**
     * Holds the mode given to the constructor, such as FILTER_MODE_NORMAL or FILTER_MODE_QR.
     */
    protected int m_filterMode;

    /** Normal filter search mode */
    public static final int FILTER_MODE_NORMAL = 0;

    /** QR filter search mode */
    public static final int FILTER_MODE_QR = -20;

    public IMFilter(int mode)
    {
        m_filterMode = mode;
    }

    /**
     * Subclasses must override this and process below before they can be called.
     */
    public String input(String colid,String type,String val,Properties fields)
    {
        throw new RuntimeException("this shouldn't have happened :[");
    }

    public String process(String type, Map<String,String[]> input, Properties output)
    {
        throw new RuntimeException("this shouldn't have happened :[");
    }
}
