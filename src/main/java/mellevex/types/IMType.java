package mellevex.types;

import mellevex.exception.IMException;
import mellevex.filters.IMFilter;
import mellevex.filters.IMFilterSearch;
import mellevex.filters.IMFilterSearchSelect;
import mellevex.filters.IMFilterString;
import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLayoutDataSource;
import mellevex.lists.GenericUserList;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.tables.SQLFilter;
import mellevex.types.date.IMTypeDA;
import mellevex.types.date.IMTypeDATE;
import mellevex.types.date.IMTypeDA_TM;
import mellevex.types.date.IMTypeDA_TMColoredNoSeconds;
import mellevex.types.date.IMTypePDOB;
import mellevex.types.date.IMTypeTM;
import mellevex.types.date.IMTypeTM_NoSeconds;
import mellevex.types.enumeration.IMTypeACTN;
import mellevex.types.enumeration.IMTypeACTV;
import mellevex.types.enumeration.IMTypeBRDS;
import mellevex.types.enumeration.IMTypeBoolean;
import mellevex.types.enumeration.IMTypeCHGD;
import mellevex.types.enumeration.IMTypeCPT4;
import mellevex.types.enumeration.IMTypeCVTP;
import mellevex.types.enumeration.IMTypeDOCT;
import mellevex.types.enumeration.IMTypeICD9;
import mellevex.types.enumeration.IMTypeMODA;
import mellevex.types.enumeration.IMTypePPRE;
import mellevex.types.enumeration.IMTypePSEX;
import mellevex.types.enumeration.IMTypeRPST;
import mellevex.types.enumeration.IMTypeRSRC;
import mellevex.types.enumeration.IMTypeRTVD;
import mellevex.types.enumeration.IMTypeSPID;
import mellevex.types.enumeration.IMTypeSTAT;
import mellevex.types.enumeration.IMTypeSTRL;
import mellevex.types.enumeration.IMTypeTLVL;
import mellevex.types.enumeration.IMTypeTTYP;
import mellevex.types.enumeration.IMTypeUGRP;
import mellevex.types.enumeration.IMTypeac;
import mellevex.types.enumeration.IMTypebe;
import mellevex.types.enumeration.IMTyped2;
import mellevex.types.enumeration.IMTyped3;
import mellevex.types.enumeration.IMTypedc;
import mellevex.types.enumeration.IMTypedd;
import mellevex.types.enumeration.IMTypede;
import mellevex.types.enumeration.IMTypegr;
import mellevex.types.enumeration.IMTypehs;
import mellevex.types.enumeration.IMTypehu;
import mellevex.types.enumeration.IMTypell;
import mellevex.types.enumeration.IMTypels;
import mellevex.types.enumeration.IMTypeni;
import mellevex.types.enumeration.IMTypeos;
import mellevex.types.enumeration.IMTypepr;
import mellevex.types.enumeration.IMTypequ;
import mellevex.types.enumeration.IMTypere;
import mellevex.types.enumeration.IMTypesi;
import mellevex.types.enumeration.IMTypest;
import mellevex.types.enumeration.IMTypeyn;
import mellevex.types.flag.IMTypeURGT;
import mellevex.types.flag.IMTypeod;
import mellevex.types.flag.IMTypeur;
import mellevex.types.number.IMTypeAM;
import mellevex.types.number.IMTypeATNM;
import mellevex.types.number.IMTypeDateTimeInterval;
import mellevex.types.number.IMTypeLITM;
import mellevex.types.number.IMTypeNumber;
import mellevex.types.number.IMTypeSSIZ;
import mellevex.types.number.IMTypeUL;
import mellevex.types.number.IMTypeUS_US;
import mellevex.types.string.IMType0UPI;
import mellevex.types.string.IMTypeFLDR;
import mellevex.types.string.IMTypeLLST;
import mellevex.types.string.IMTypeLT;
import mellevex.types.string.IMTypeMODY;
import mellevex.types.string.IMTypePAID;
import mellevex.types.string.IMTypePANM;
import mellevex.types.string.IMTypePN;
import mellevex.types.string.IMTypeString;
import mellevex.types.string.IMTypeUI;
import mellevex.types.string.IMTypeUPWD;
import mellevex.types.string.IMTypeci;
import mellevex.types.string.IMTypeiS;
import mellevex.types.string.IMTypelO;
import mellevex.types.string.IMTypetd;
import mellevex.types.string.IMTypeti;
import mellevex.types.string.IMTypetj;
import mellevex.types.string.IMTypetn;
import mellevex.types.string.IMTypevl;
import mellevex.types.string.IMTypewa;
import mellevex.util.Helper;
import mellevex.util.IMProperties;
import mellevex.util.IMStringTokenizer;
import mellevex.util.Syslog;
import mellevex.util.ValTokenizer;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

@SuppressWarnings("unchecked")
public class IMType {    
  /**
   * Specifies maximum input length.
   * This field can be used for example in IMRelatedField.inputField(...) with properties field
   */
  public static final String MAXINPUTLENGTH = "maxInputLength";

  public static final String ENFORCEVALUELIST = "enforceValueList";

  public IMType() {
    super();
  }

  /**
   * getFilter.
   * Return new Filter generated from this type
   * @param mode filter mode
   * @return new IMFilter
   */
  public IMFilter getFilter(int mode) {
    // QR mode gets a search filter; every other mode gets a select filter.
    if(mode == IMFilter.FILTER_MODE_QR) 
      return new IMFilterSearch(mode);
    else
      return new IMFilterSearchSelect(mode);
  }
  
  protected void debug(String msg) {
  }
  
  // just for debugging without instance
  protected static void DEBUG(String msg) {
  }
  
  /**
   * 
   * @param colid
   * @return The IMType for the given colid value.
   */
  public static IMType getTypeForColid(String colid) {
    String colvr = IMBaseFieldManager.staticGetVR(colid);
    return getTypeFor(colid, colvr);
  }
  
  /**
   * Returns a suitable IMType object for the given colid, falling back to the vr code.
   * 
   * @param colid
   * @param colvr
   * @return The IMType for the given colid or vr code.
   */  
  public static IMType getTypeFor(String colid, String colvr) {
    // A null vr becomes "", which TYPES maps to the plain IMType.
    if(colvr == null) colvr = "";
          
    // Instances are shared between all callers through this cache, so a type must not keep
    // per-call state. Colids and vr codes share one key space, so a colid that equals a vr code
    // gets that vr's instance.
    IMType type = TYPE_CACHE.get(colid);
    
    if (type != null) return type;
    
    try {
      // A colid with no TYPES entry makes TYPES.get return null. The resulting exception sends the
      // lookup to the vr code. That fallback is cached under the vr, not the colid.
      type = (IMType) TYPES.get(colid).newInstance();
      TYPE_CACHE.put(colid, type); // use colid as cache id
    } catch (Exception x) {
      type = getTypeFor(colvr);
    }
    
    return type;
  }
  
  /**
   * 
   * @param vr
   * @return The IMType for the given vr code.
   */
  public static IMType getTypeFor(String vr) {
    IMType type = TYPE_CACHE.get(vr);
    
    if (type != null) return type;
    
    try {
      type = (IMType) TYPES.get(vr).newInstance();
      TYPE_CACHE.put(vr, type); // use vr as cache id
    } catch(Exception x) {
    	// An unknown or null vr yields a new IMType on every call; it is never cached.
    	type = new IMType();
      }
    
    return type;
  }  

  // cache of type instances by colid or vr code
  static Map<String, IMType> TYPE_CACHE = Collections.synchronizedMap(new HashMap<>());
  
  // maps colids and vr codes to type classes
  static Map<String, Class<?>> TYPES = Collections.synchronizedMap(new HashMap<>());
  static  {
    TYPES.put("PANM", IMTypePANM.class);
    TYPES.put("PAID", IMTypePAID.class);
    TYPES.put("LLST", IMTypeLLST.class);
    TYPES.put("MODY", IMTypeMODY.class);
    TYPES.put("FLDR", IMTypeFLDR.class);
    TYPES.put("SSIZ", IMTypeSSIZ.class);
    TYPES.put("LITM", IMTypeLITM.class);
    TYPES.put("ATNM", IMTypeATNM.class);
    TYPES.put("ATNO", IMTypeATNM.class);
    TYPES.put("p001", IMTypeATNM.class);
    TYPES.put("CPT4", IMTypeCPT4.class);
    TYPES.put("ICD9", IMTypeICD9.class);
    TYPES.put("MODA", IMTypeMODA.class);
    TYPES.put("PPRE", IMTypePPRE.class);
    TYPES.put("PSEX", IMTypePSEX.class);
    TYPES.put("RPST", IMTypeRPST.class);
    TYPES.put("RTVD", IMTypeRTVD.class);
    TYPES.put("STAT", IMTypeSTAT.class);
    TYPES.put("STRL", IMTypeSTRL.class);
    TYPES.put("RSRC", IMTypeRSRC.class);
    TYPES.put("BRDS", IMTypeBRDS.class);
    TYPES.put("CHGD", IMTypeCHGD.class);
    TYPES.put("ACTV", IMTypeACTV.class);
    TYPES.put("TLVL", IMTypeTLVL.class);
    TYPES.put("ACTN", IMTypeACTN.class);
    TYPES.put("TTYP", IMTypeTTYP.class);

    TYPES.put("SPID", IMTypeSPID.class);
    TYPES.put("CVTP", IMTypeCVTP.class);
    
    TYPES.put("DOCT", IMTypeDOCT.class);
    
    TYPES.put("DA", IMTypeDA.class);
    TYPES.put("TM", IMTypeTM.class);
    TYPES.put("DA_TM", IMTypeDA_TM.class);
    TYPES.put("DATE", IMTypeDATE.class);
    TYPES.put("PDOB", IMTypePDOB.class);

    TYPES.put("ac", IMTypeac.class);
    TYPES.put("gr", IMTypegr.class);
    TYPES.put("pr", IMTypepr.class);
    TYPES.put("si", IMTypesi.class);
    TYPES.put("st", IMTypest.class);
    TYPES.put("ni", IMTypeni.class);

    TYPES.put("ur", IMTypeur.class);
    TYPES.put("re", IMTypere.class);
    TYPES.put("URGT", IMTypeURGT.class);
    TYPES.put("UGRP", IMTypeUGRP.class);
    TYPES.put("UPWD", IMTypeUPWD.class);
    
    TYPES.put("US_US", IMTypeUS_US.class);
    TYPES.put("iS", IMTypeiS.class);
    TYPES.put("PN", IMTypePN.class);
    TYPES.put("UI", IMTypeUI.class);
    TYPES.put("LT", IMTypeLT.class);
    TYPES.put("lO", IMTypelO.class);
    
    TYPES.put("UL", IMTypeUL.class);
    TYPES.put("ul", IMTypeUL.class);
    TYPES.put("IS", IMTypeNumber.class);
    TYPES.put("US", IMTypeNumber.class);
    TYPES.put("FL", IMTypeNumber.class);
    TYPES.put("FD", IMTypeNumber.class);
    TYPES.put("as", IMTypeNumber.class);
    TYPES.put("Is", IMTypeNumber.class);
    TYPES.put("ss", IMTypeNumber.class);
    TYPES.put("0UPI", IMType0UPI.class);
    
    TYPES.put("0SEX", IMTypePSEX.class);
    
    TYPES.put("0ZSS", IMTypeDA_TMColoredNoSeconds.class);
    TYPES.put("0ZSE", IMTypeDA_TMColoredNoSeconds.class);
    TYPES.put("0ZAS", IMTypeDA_TMColoredNoSeconds.class);
    TYPES.put("0ZAE", IMTypeDA_TMColoredNoSeconds.class);
    TYPES.put("0LSS", IMTypeDA_TMColoredNoSeconds.class);
    TYPES.put("0LSE", IMTypeDA_TMColoredNoSeconds.class);
    
    TYPES.put("0LAC", IMTypeACTN.class);
    
    TYPES.put("vl",IMTypevl.class);
    TYPES.put("yn",IMTypeyn.class);
    TYPES.put("os",IMTypeos.class);
    TYPES.put("od",IMTypeod.class);
    TYPES.put("hs",IMTypehs.class);
    TYPES.put("TN",IMTypeTM_NoSeconds.class);
    TYPES.put("wa",IMTypewa.class);
    TYPES.put("xn",IMTypeNumber.class);
    TYPES.put("xs",IMTypeString.class);
    TYPES.put("xd",IMTypeDA_TM.class);
    TYPES.put("xi",IMTypeDateTimeInterval.class);
    TYPES.put("xb",IMTypeBoolean.class);
    TYPES.put("AM",IMTypeAM.class);
    
    TYPES.put("tj",IMTypetj.class);
    TYPES.put("tn",IMTypetn.class);
    TYPES.put("ti",IMTypeti.class);
    TYPES.put("td",IMTypetd.class);
    
    TYPES.put("qu",IMTypequ.class);
    TYPES.put("ci",IMTypeci.class);
    TYPES.put("de",IMTypede.class);
    TYPES.put("ll",IMTypell.class);
    TYPES.put("ls",IMTypels.class);
    TYPES.put("be", IMTypebe.class);
    TYPES.put("dc",IMTypedc.class);
    TYPES.put("dd",IMTypedd.class);
    TYPES.put("d2",IMTyped2.class);
    TYPES.put("d3",IMTyped3.class);
    TYPES.put("hu", IMTypehu.class);
    
    TYPES.put("sn", IMTypeUL.class);
    
    // Both the empty vr and unknown vrs end up with the base behaviour, but only this entry is
    // cached.
    TYPES.put("",IMType.class); // dummy-type for undefined VRs.
  }

  // class names of types whose values hold multiple strings, separated by "\" 
  protected static Set<String> STRING_ARRAY_TYPES=new HashSet<>();
  
  protected static final boolean DEBUG=false;

  protected static Syslog m_logger = new Syslog("IMType", 0, IMEnvBase.getEnv("LOG_FACILITY"));

  /**
   * Encodes a character seq. for field display.
   */
  public String display(String value) {
    // Encodes the result of displayText, so a subclass that overrides displayText also changes
    // display.
    return Helper.htmlEncode(displayText(value));
  }

  /**
   * Encodes a character seq. for field processing.
   */
  public String displayProcessable(String value) {
    return Helper.encodeProcessable(value);
  }

  /**
   * Formats a character seq. for display.
   */
  public String displayText(String value) {
    return (value == null) ? "" : value;
  }
  
  /**
   * Displays field content used in reports.
   */  
  public String displayReport(String value) {
    return display(value);
  }  

  /**
   * Formats a (field-) character seq. for detail display.
   */
  public String displayFieldText(String value, String colId, Result result, Properties props) {
    return displayText(value);
  }
  
  /**
   * Formats a (field-) character seq. for detail display.
   */  
  public String displayField(String value,String colId, Result result, Properties props,IMSession session) {
    return Helper.htmlEncode(displayFieldText(value,colId,result,props));
  }  

  /**
   * Formats a character seq. for long display mode.
   */
  public String displayLongText(String value) {
    return displayText(value);
  }

  /**
   * Encodes a long character seq. for display (HTML)
   */
  public String displayLong(String value) {
    return Helper.htmlEncode(displayLongText(value));
  }
  
  /**
   * Encodes a character seq. for display. Special characters are not 
   * replaced by entities, but converted to a visible display (e.g: space=^space^, 
   * cr=^cr^). 
   */     
  public String displayFullFormatted(String value) {
    // Null is shown as "". Special characters are made visible instead of being replaced by
    // entities.
    return value == null ? "" : Helper.htmlEncode(value,false,true);
  }
  
  /**
   * Removes duplicate elements from a "\"-separated list.
   */
  public String collapse(String listelement) {
    // Example: "a\b\a" becomes "a\b". Looking for the token enclosed in separators keeps "b" from
    // matching inside "ab".
    ValTokenizer tok= new ValTokenizer(listelement,'\\');
    StringBuffer ret=new StringBuffer("\\"); // leading separator, so every stored element is enclosed by '\'
                    // don't forget to remove the first char afterwards.
    String str; 
    while(tok.hasMoreTokens()){
      str = tok.nextToken();
    // insert token unless it's already stored
      if(ret.toString().indexOf("\\"+str+"\\")==-1) {ret.append(str+"\\");
      }
    }
    return ret.substring(1,ret.length()-1) ;  //remove first '\' and last '\'
  }

  /**
   * Returns the value in canonical form; null becomes "".
   */
  public String canonize(String listelement) {
    return (listelement == null) ? "" : listelement;
  }  

  /**
   * Returns an individual input tag for queries.
   * @param name
   * @param value the current search criteria (filter) value
   * @param setOnly if set, only JavaScript commands for value-assignment are returned
   */
  public String input(String name,String value,boolean setOnly,IMSession isess,Properties props) throws IOException {
    return null;
  }

  /**
   * Returns an individual input tag for queries without setOnly and special properties
   */  
  public final String input(String name,String value,IMSession isess) throws IOException {
    return input(name,value,false,isess,EMPTYPROPS);
  }
  
  /**
   * Returns the search filter selected by the user for this field.
   */
  public static String convertInput(HttpServletRequest req, String name) throws IMException{
    return req.getParameter(name);
  }

  /**
   * Returns the search given by the user in this field as a String 
   * formatted for the filter.di file.
   * @throws IMException If values aren't OK and can't be fixed.
   */
  public String convertInput(Properties props) throws IMException{
    return null;
  }

  /**
   * Converts the String-representation of a value in a search filter 
   * to an SQL expression.
   */
  public String convertSQL(String dbname){
    return dbname;
  }
  /**
   * Saves the current value in the query of the field as a hidden input.
   */
  public String inputOldValue(String name, String value, boolean empty) throws IOException {
    if (empty) return "";
    String htmlval = Helper.htmlEncode(value);
    return "<INPUT type=hidden name=\"qo_"+name+"\" value=\""+htmlval+"\">";
  }
  /**
   * Converts the saved value from the query to determine if the value has changed.
   */  
  public final static String convertOldValue(HttpServletRequest req, String name) {
    return req.getParameter("qo_"+name);
  }

  /**
   * Returns string, that can be included within JavaScript string constants that are enclosed in apostrophs 
   */  
  protected final static String jsConvert(String unquoted){
    // Backslashes are doubled first, so the backslash added before an apostrophe is not doubled
    // again. Example: it's becomes it\'s.
    return Helper.replace(Helper.replace(unquoted,"\\","\\\\"),"'","\\'");
  }
  
  /**
   * Returns a search input for the given field-information.
   * This method calls inputField(name,value,fieldmgr,EMPTYPROPS,setOnly);
   * @param value The current value is a search mask, sent back after query.
   * @param fieldmgr Needed in subclasses to derive custom options of a list of the field from fields.xsl styles.
   */  
  public final String inputField(String name, String value, IMBaseFieldManager fieldmgr, boolean setOnly,IMSession isess) throws IOException {
    return inputField(name,value,fieldmgr,EMPTYPROPS,setOnly,isess);
  }

  /**
   * Returns the length that a field should have.
   * @param colid colid of the field
   * @param fieldmgr field manager containing the length info. if null, the default FieldManager will be used.
   */
  static public final int getInputLength(String colid, IMBaseFieldManager fieldmgr) {
    if (fieldmgr == null) fieldmgr = IMBaseFieldManager.DEFAULTFIELDMANAGER;
    int max_size = fieldmgr.getMaxLen(colid);
    int len = 32;
    // The default of 32 is used when the length is missing or not a plain integer. Example: length
    // "40" with maxLen 20 gives 20.
    try { len = Integer.parseInt(fieldmgr.getLength(colid)); } catch (Throwable t) {/*ignore*/}
    if (max_size > 0) len = (max_size < len ? max_size : len);
    return len;
  }

  public final String inputField(String name, String value,
      IMBaseFieldManager fieldmgr, Properties props, boolean setOnly,
      IMSession isess) throws IOException {
    // A subclass that returns non-null from input() replaces the generic text field. Its inputs
    // are named "qi_"+name.
    String tmp = input("qi_" + name, value,
        setOnly, isess, props);
    if (tmp != null) return tmp;

    String colid = DBLayoutDataSource.field2COLID(name);
    String prefix = "";

    // assemble input text field
    int len = getInputLength(colid, fieldmgr);
    int vis = len;

    String maxSize = props.getProperty(MAXINPUTLENGTH);

    String result = "";
    String on_change = "";
    long maxlen = len;

    String tmpVis = props.getProperty("inputLength", "" + vis);
    // inputLength is capped by maxInputLength only when both are integers. Example: 60 and 40 give
    // size 40.
    if (maxSize != null) {
      try {
        int vis_int = Integer.parseInt(tmpVis);
        int maxsize_int = Integer.parseInt(maxSize);
        tmpVis = "" + (vis_int < maxsize_int ? vis_int : maxsize_int);
      } catch (NumberFormatException nfe) {/*ignore*/}
    }
    try {
      // maxValueLength can only lower the field length, because of the min below. When the
      // property is missing or not a number, the length from getInputLength is kept. Example: len
      // 32 and maxValueLength 100 give maxlength 32.
      maxlen = Long.parseLong(props.getProperty("maxValueLength"));
    } catch (Throwable t) {/*ignore*/}

    if (props.containsKey("onChangeUrl")) {
      on_change = " onChange=\"" + props.getProperty("onChangeUrl") + "\"";
    }
    maxlen = Math.min(len, maxlen);

    String htmlval = Helper.htmlEncode(value);
    if (setOnly) {
      // With setOnly, only a JavaScript assignment to the existing qe_ input is produced, not the
      // markup.
      result = prefix + "f.qe_" + name + ".value='" + jsConvert(value) + "';";
    } else {
      result = prefix + "<script language=javascript>registerInput(\""
          + name + "\", \"simpleQE\");</script>" + "<INPUT type=text"
          + " name=\"qe_" + name + "\""
          + (getOnKeyDownPart("qe_" + name)) + on_change
          + " id=\"qe_" + name + "\""
          + " value=\"" + htmlval + "\""
          + " size=\"" + tmpVis + "\""
          + " maxlength=\"" + maxlen + "\">";
    }

    return result;
  }

  /**
   * Returns the id of the input element of a field in form "qe_name".
   * 
   * @param name of field (colid)
   */
  public String getInputFocusID(String name) {
    return "qe_" + name;
  }

  /**
   * One instance is shared by every call that passes no properties, so callees must not modify it.
   */
  private static final Properties EMPTYPROPS = new Properties();
  
  /**
   * Gets additional String to let the focus control known in a key down event.
   * HINT: Pass the name with "qe_" included.
   */
  protected String getOnKeyDownPart(String colid) {
    return "";
  }
  
  /**
   * Returns a search input for the given field-information. 
   * @param value The current value is a search mask, sent back after query.
   * This method passes no property field to inputField
   */
  public final String inputField(String name, String value, IMBaseFieldManager fieldmgr,IMSession isess) throws IOException {
    return inputField(name, value, fieldmgr, EMPTYPROPS, false,isess);
  }
  
  /**
  * Returns a search input for the given field-information.
  * This method calls inputOldValue(name,value,empty)
  * @param value The current value is a search mask, sent back after query.
  * @param props Properties-Field with input properties dependent on the field, e.g
  * 							"EmptyInit": if it is not in there, the previously selected search is kept.
  */
  public String inputField(String name, String value, Properties props, IMBaseFieldManager fieldmgr,boolean setOnly,IMSession isess) throws IOException {
  String result ="";   
  // The qo_ hidden field is written only when not setOnly and without "EmptyInit". Without it the
  // old value reads as "", so any non-empty entry counts as changed.
  if (!setOnly) result += inputOldValue(name, value, props.containsKey("EmptyInit"));
  return result + inputField(name,value,fieldmgr,props,setOnly,isess);
  }

  /**
   * select pushbutton.
   * name as usual, table is the database table, where we select the fields.
   * where is the default-where clause; its first five characters are replaced by " WHERE ".
   */
  public String selectField(String name, String table, String where, IMBaseFieldManager fieldmgr)
      throws IOException {
    String tmp, tmp2;
    String result = "<SELECT name=\"qs_" + name + "\" size=10>\n";
    PreparedStatement stmt = null;
    try {
      String dbname = fieldmgr.getDbName(name);
      tmp2 = where;
      // Example: the where " AND X=1" becomes " WHERE X=1". An empty where adds no WHERE at all.
      if (!"".equals(tmp2)) {
        tmp2 = " WHERE " + tmp2.substring(5);
      }
      tmp =
          "select distinct " + dbname + " from " + table + tmp2 + " order by "
              + dbname;
      stmt = IMEnv.getDB().prepareStatement(tmp);
      ResultSet rs = stmt.executeQuery();
      while (rs.next()) {
        // SQL NULL values are skipped, so they never become options.
        tmp2 = rs.getString(dbname);
        if (tmp2 == null)
          continue;
        tmp = display(tmp2);
        tmp2 = Helper.htmlEncode(tmp2);
        if (tmp == null)
          result += "<OPTION value=\"" + tmp2 + "\">" + tmp2 + "\n";
        else
          result += "<OPTION value=\"" + tmp2 + "\">" + tmp + "\n";
      }
    }
    catch (Throwable t) {
      // On any error the entries read so far are kept, and the SELECT is still closed at the end.
      Helper.ERRORLOG("IMType.selectField", "values of " + name + " not read: " + Helper.throwable2String(t));
    }
    finally {
      try {
        // Closing the statement also closes its ResultSet.
        if (stmt != null) stmt.close();
      }
      catch (SQLException t) {
      }
    }
    return result + "</SELECT>";
  }

  /**
   * Prints a select pushbutton into a Writer by streaming the Values of a ConfigFileResult.
   * @param w Writer
   * @param name colid of field
   * @param rs ConfigFileResult with first handled database field equal to colid
   */
  public void printSelectField(Writer w, String name, ConfigFileResult rs) throws IOException {
	  String tmp;
	  w.append("<SELECT name=\"qs_" + name + "\" size=10>\n");
	  while(rs.next()) { 
	      tmp = rs.getValue(name);
	      if (tmp == null) continue;
	      String displayed = display(tmp);
	      String encodedValue = Helper.htmlEncode(tmp);
	      // Null values are skipped. The ConfigFileResult is read to its end.
	      if (displayed == null)
	        w.append("<OPTION value=\"" + encodedValue + "\">" + encodedValue + "\n");
	      else
	        w.append("<OPTION value=\"" + encodedValue + "\">" + displayed + "\n");
	  }
	  w.append("</SELECT>");
  }

  /**
   * Used to query non-string parameters.
   */
  public String convertInputField(HttpServletRequest req, String name) throws IMException{
    String oldval = convertOldValue(req,name);
    String newval = convertNewValue(req,name); //Select might have changed the value!    
    // Unchanged input gives null. A value that was cleared or is missing gives "".
    if (canonize(newval).equals(canonize(oldval))) return null;
    return (newval==null) ? "" : newval;
  }

  /**
   * returns part with name. Format is: 'qi_'+name+'_'+partname
   */
  protected final static String getFieldComponentValue(HttpServletRequest req, String name, String partname){
    String s = req.getParameter("qi_"+name+"_"+partname);
    return (s==null) ? "" : s; // substitute not existing components by ""
  }

  /**
   * Reads the query parameter "qe_"+name of the given query field.
   */
  public static String getFieldValue(HttpServletRequest req, String name) throws IMException {
    return convertInput(req,"qe_"+name);
  }

  /**
   * Derives the filter string for the query result displaying algorithms.
   */
  public String convertNewValue(HttpServletRequest req, String name) throws IMException {
    String s = req.getParameter("qs_"+name);
    /* field may have been changed by 'select' pushbutton */
    if (null==s || "[-]".equals(s)) // "[-]" means no selection was made.
      s = getFieldValue(req,name);
    return s;
  }
  
  /**
   * Convert value to a valid sql update clause.
   * @param sqlName name of column to be updated
   * @param svalue 	  value to be set
   */
  protected final String createSQLFieldUpdateClause(String sqlName, String svalue, String strFlag){
	// A missing column name or a null value yields "", so the field drops out of the update.
	if (sqlName == null || "".equals(sqlName)) return "";
	if (svalue == null) return "";
	if (strFlag == null) strFlag = "";
    svalue = convertSQL(svalue);
	// Backslashes are doubled before quotes are escaped; in the other order the backslash added
	// for a quote would be doubled too. Example: a'b\ becomes a\'b\\.
	return sqlName+"="+strFlag+Helper.replace(Helper.replace(svalue,"\\","\\\\"),"'","\\'")+strFlag;
  }
  
  /**
   * Determine part of update-sql-clause corresponding to the current field.
   * Default implementation works for all character fields 
   */ 
  public String createUpdateClause(String colid, String svalue,IMBaseFieldManager fieldmgr){
    String result = "";
    try {
        String sql_name = fieldmgr.getDbName(colid);
        String strFlag = "";
        // Only character columns get quotes and truncation. Other values go into the clause
        // without quotes.
        if(fieldmgr.isChar(colid)) {
            strFlag = "'";
            String _len = fieldmgr.getLength(colid);
            int icolen=0;
            // A length with a comma, such as "10,2", skips truncation. A length that is not a
            // number throws into the catch below, so the field is left out of the update.
            if (_len != null && -1 == _len.indexOf(",")) {
                icolen = Integer.parseInt(_len);
                // cut value if allowed length is smaller that real length
                int max_size = fieldmgr.getMaxLen(colid);
                // A length of 0 means unlimited unless a maximum is set. Example: length 10 and
                // maxLen 6 cut "abcdefghij" to "abcdef".
                if (max_size > 0 && (icolen == 0 || max_size < icolen)) {
                    icolen = max_size;
                }
                if (svalue != null && icolen > 0) {
                    if (svalue.length() > icolen) {
                        svalue = svalue.substring(0, icolen);
                    }
                }
            }
        }
      result = createSQLFieldUpdateClause(sql_name, svalue,strFlag);
    } catch(Throwable t){
      Helper.ERRORLOG("IMType.createUpdateClause", colid + " not updated: " + Helper.throwable2String(t));
    }
    return result;
  }
  
  /**
   * Format TAG for AnonMod
   */
  protected String createModFileTag(String dicomtag, String dicomvr, String dicomval) {
      if(null==dicomtag || null==dicomvr || null==dicomval) return "";
      // Backslashes are escaped before double quotes, for the same reason as in the SQL clause.
      // Example: say "hi" becomes say \"hi\".
      dicomval=(Helper.replace(dicomval,"\\","\\\\"));
      dicomval=(Helper.replace(dicomval,"\"","\\\""));
      // Produces one line: -t "(tag)" -r VR -v "value". A null tag, vr or value gives "".
      return "-t \""+"("+dicomtag+")\" -r "+dicomvr+" -v \"" + dicomval + "\"\n";
  }
  
  /**
   * Determine parts of mod-file entry corresponding to the current field.
   * Creates a -t (dicomtag) -r (vr) -v (dicomvalue) entry; "st"-VRs are rejected.
   * Creates update entry for usual fields with dicom VR. Overridden on implementation for special cases, e.g. date, time or patient-age.
   * @param colid id of column in table RECORD
   * @param svalue value to be set
   * @param fieldmgr field manager that table contains the information for the current field.
   */
  public String createModFileEntry(String colid, String svalue, IMBaseFieldManager fieldmgr){
    String result = "";
    String dicomtag = fieldmgr.getDicomTag(colid);
    String dicomvr = fieldmgr.getVR(colid);
    result += createModFileTag(dicomtag, dicomvr, svalue);
    // For "st" the entry is built but never returned, so the "st" type must override this method.
    if("st".equals(dicomvr)) {
        throw new RuntimeException("IMType::createModFileEntry(st) returning "+result);
    }
    return result;
  }
  
  /**
   * create a -p <tag> -v <Value> entry, to modify a custom field
   */
  protected final String createModEntryForCustomField(String purposeCode, String newValue) {
    StringBuilder result = new StringBuilder(64);
    result.append("-p \"").append(purposeCode).append("\"");
    // A null value writes the -d flag and no value.
    if (newValue == null) {
      result.append(" -d");
    } else {
      newValue=(Helper.replace(newValue,"\\","\\\\"));
      newValue=(Helper.replace(newValue,"\"","\\\""));
      result.append(" -v \"").append(newValue).append("\"");
    }
    result.append("\n");
    return result.toString();
  }

  /**
   * Creates a -p <tag> -v <value> modification entry for custom field
   */
  public String createCustomFieldModEntry(String colid, String newValue, IMBaseFieldManager fieldmgr) {
    String purpose_code = fieldmgr.getCustomField(colid);
    
    // Fields that are not custom fields give no entry.
    if(null == purpose_code) return "";

    return createModEntryForCustomField(purpose_code, newValue);
  }
  
  /**
   * Displays a filter for users instead of the input field content.
   */
  protected String displayFilter1(String svalue){
    if (svalue!=null && svalue.startsWith("!")) return "! "+display(svalue.substring(1));
    return display(svalue);
  }

  /**
   * Displays a filter for users instead of the input field content.
   */
  public String displayFilter(String svalue) { return displayFilter(svalue,false); }
  /**
   * Displays a filter for users instead of the input field content.
   * @param   longs - long formatting if true
   */
  public String displayFilter(String svalue,boolean longs) {
      // parse complex filter
      IMFilterString ifullfilter = new IMFilterString();
      try {
          ifullfilter.parseFilterString(svalue);
          // A filter that is not in use is shown as nothing.
          if (!ifullfilter.isInUse()) return "";
          
          if(IMFilterString.isFilterSearchStyle(svalue)) {
              String result = "";
              boolean bnobraces = false;
              // The parentheses appear only when the strictness sign is non-empty. The parts are
              // ORed, and the bold tags are closed around each part's content.
              boolean bmulti = IMFilter.CBSIGNS[ifullfilter.getStrictness()].length() > 0;
              result = "<b>"+(ifullfilter.isNegated()?"!":"")+IMFilter.CBSIGNS[ifullfilter.getStrictness()]+(bmulti?"(":"");
              boolean bfirst = true;
              IMFilterStringPart[] fsparts = ifullfilter.getFilterStringParts();
              for(int i=0; i < fsparts.length; i++) {
                  if(!bfirst) {
                      result = result+" "+"OR"+" ";
                  }
                  bfirst = false;
                  
                  // user-defined wildcards with '~'
                  String sp_switch = fsparts[i].getContent(false,bnobraces);
                  // A part with no content is shown as "<i>empty</i>" after its raw text.
                  if(fsparts[i].getContent(true,bnobraces)==null || "".equals(fsparts[i].getContent(true,bnobraces)))
                      sp_switch += "<i>empty</i>";
                  
                  result = result + "</b>" + sp_switch + "<b>";
              }
              result = result+(bmulti?")":"")+"</b>";
              return result;
          }
          else {
              boolean bnobraces = false;
              StringBuffer displayResult = new StringBuffer();
              IMFilterStringPart[] parts = ifullfilter.getFilterStringParts();
              for (int i=0; i<parts.length; i++) {
                  if (displayResult.length() > 0) displayResult.append(";");
                  
                  // user-defined wildcards with '~'
                  String np_switch = parts[i].getContent(false,bnobraces);
                  
                  // What's displayed if no value defined for filter?
                  String display = "";
                  if(parts[i].getContent(true,bnobraces)==null || "".equals(parts[i].getContent(true,bnobraces)))
                      display = Helper.replace(np_switch,"~","") + "<i>empty</i>";
                  else
                      if(longs) display = displayLong(np_switch);
                      else display = display(np_switch);
                  displayResult.append(display);
              }
              if (ifullfilter.isNegated()) return "!(" + displayResult.toString() + ")";
              return displayResult.toString();
          }
      }
      catch(IMException e) {
          Helper.DEBUG("IMType.displayFilterLong", Helper.throwable2String(e));
          // string does not match the pattern -> use old fashioned technique */
      }
      // Fallback for unparseable filters: each ';' item is shown on its own, and a leading '!'
      // becomes "! ". Example: "a;!b" shows "a; ! b".
      String ret = "";
      IMStringTokenizer tok = new IMStringTokenizer(svalue, ';');
      while (tok.hasMoreTokens()) {
          String item = tok.nextToken();
          if(longs) ret += "; "+displayFilterLong1(item);
          else ret += "; "+displayFilter1(item);
      }
      if (!ret.equals("")) ret = ret.substring(2); /* remove leading '; ' */
      return ret;
  } // displayFilter(String svalue,boolean longs)
  
  /**
   * Gets the preferred filter type, e.g. start with, wildcard, regex.
   */
  public int getDefaultSearchFilterMode(){
      return IMFilterString.LIKE;
  }
  /**
   * Diplays a filter for users in long style instead of the the input field content.
   */
  protected String displayFilterLong1(String svalue) {
    return displayLong(svalue);
  }
  /**
   * Diplays a filter for users in long style instead of the the input field content.
   */
  public String displayFilterLong(String svalue){
      return displayFilter(svalue,true);
  }

  /**
   * Returns an individual input tag for queries.
   * @param name
   * @param value the current search criteria (filter) value
   */
  public static String inputFilter(String name,String value,Properties props) {
    return "";
  }

  /**
   * Converts the String-representation of a value in a search filter
   * to an SQL expression.
   */
  public String filterSQLClauseAND(String table_fields, String fil) {
    // On a parse failure the value is retried as a quoted literal. A second failure is ignored,
    // and the clause comes from whatever the parser kept.
    boolean arrayfield=STRING_ARRAY_TYPES.contains(getClass().toString());
    IMFilterString fs = new IMFilterString();
    try {
        fs.parseFilterString(fil);
    } catch (IMException e1) {
        Helper.DEBUG("IMType.filterSQLClauseAND", e1.getMessage());
        try {
            fs.parseFilterString("\"" + fil + "\"");
        } catch (IMException e) {/*do nothing*/}
    }
    return fs.getSQLClause(table_fields, arrayfield);
  }
  
  /**
   * Converts the String- and Filter-type-specific representation to an QR expression.
   */
  public String createQRClause(String table_fields, String fil) {
      // A null filter adds no QR clause.
      if (fil == null) return "";
      boolean arrayfield = STRING_ARRAY_TYPES.contains(getClass().toString());
      IMFilterString fs = new IMFilterString();
      try {
          fs.parseFilterString(fil);
      } catch (IMException e1) {
          Helper.DEBUG("IMType.createQRClause", e1.getMessage());
          try {
              fs.parseFilterString("\"" + fil + "\"");
          } catch (IMException e) {/*do nothing*/}
      }
      return fs.getQRClause(table_fields, arrayfield);
  }
  
  /**
   * check for wildcard in filter string ignoring escaped characters.
   */
  protected static final boolean containsWildCard(String filter) {
      if(null == filter) return false;
      char c; 
      int nsize = filter.length(); 
      for(int i=0; i<nsize; i++) {
          c = filter.charAt(i);
          // The backslash skips the next character, so "\*" is not a wildcard. A trailing
          // backslash is harmless.
          if('\\' == c) { i++; continue; }
          if('*' == c || '?' == c) return true;
      }
      return false;
  }
  
  /**
   * Method checks, if a value matches the wildcard pattern of the current filter value.
   * A backslash escapes the following filter character.
   * Wildcard Rules:
   * <li><b>*</b> matches zero or more characters
   * <li><b>?</b> matches only one character
   * <li>other characters match themselves
   */
  protected static final boolean isWildCardMatching(String filter, String value) {

      if(null == value || null == filter) return false;
      if("*".equals(filter)) return true;
      int nlenfil = filter.length(), nlenval = value.length(); // lengthes for error checking
      int nval = 0, nfil = 0; // pointers
      char cfil, cval; // current characters
      
      // The loop stops as soon as either string runs out. The checks after it decide whether what
      // is left of the filter can match an empty tail. Example: "ab*" against "ab" ends with only
      // '*' left and matches.
      while(nfil < nlenfil && nval < nlenval) {
          cfil = filter.charAt(nfil);
          cval = value.charAt(nval);

          // A backslash makes the next filter character literal. Example: "\*" matches only a
          // value that is a single '*'.
          if('\\' == cfil) {
              nfil++;
              if(nfil >= nlenfil) break;
              if(filter.charAt(nfil) != cval) {
                  // escaped character must match literally
                  return false;
              }
          }
          else {

              // s. Wildcards above.
              if('*' == cfil) {
                  // skip * characters
                  int i;
                  // Consecutive stars behave like one, so "a**b" and "a*b" match the same values.
                  for(i=nfil+1; i < nlenfil; i++) {
                      if(filter.charAt(i) != '*') break;
                  }
                  if(i >= nlenfil) return true; // remaining filter has only *
                  cfil = filter.charAt(i);
                  nfil = i; // position in filter that may match value
                  // sign amount may differ for '*' and '?'
                  boolean bNextIsQuestionmark = false;
                  if('\\' == cfil) {
                      if(i+1 == nlenfil) return true; // backslash at end of filter
                      bNextIsQuestionmark = false;
                      nfil++;
                      cfil = filter.charAt(nfil);
                  }
                  else if('?' == cfil) {
                      // A '?' after the stars accepts any character, so every remaining value
                      // position is a candidate.
                      bNextIsQuestionmark = true;
                  }
                  // Every value position from here on is tried as the start of the rest of the
                  // filter, so each '*' multiplies the work by the length of what is left of the
                  // value. Example: "a*c" against "abbc" tries "c" against "bbc", "bc" and "c",
                  // and the last try succeeds.
                  for(int j=nval; j< nlenval; j++) {
                      cval = value.charAt(j);
                      // match cfil with j-iterated value character
                      if(cval == cfil || bNextIsQuestionmark) { 
                          // from i: an escaping backslash stays with its character
                          boolean bmatched = isWildCardMatching(filter.substring(i), value.substring(j));
                          if(bmatched) return true;
                      }
                  }
                  return false; // nothing from filter matched
              }
              
              // check matching for single char
              else if('?' != cfil && cfil != cval) {
                  return false;
              }
          }
          nval++;
          nfil++;
      }
      
      // check ending conditions
      if(nfil == nlenfil && nval == nlenval) return true;
      if(nfil < nlenfil) {
          // check remaining filter characters, they may be all '*'
          for(int i=nfil; i < nlenfil; i++) {
              if(filter.charAt(i) != '*') return false;
          }
          return true; // only * in filter end
      }
      return false;
  }
  
  /**
   * Works only for IMType supported fields.
   * Do not override this method in any subclass without maintenance in custom sources.
   */
  protected boolean isMatching1(String filter, String value, boolean bTag) {
      // A null filter matches every value. A null value is compared as "".
      if (filter == null) return true; // automatically good, if no filter defined!
      if (value == null) value = "";

      // This is computed before the '!' or '~' prefix is removed. A leading '!' or '~' is not a
      // wildcard character, so removing it does not change the result.
      boolean adv_filter = containsWildCard(filter);

      // handle !negation_prefix
      boolean negateResult = false;
      if (filter.startsWith("!")) {
          negateResult = true;
          filter = filter.substring(1);
      } else if (filter.startsWith("~!")) {
          negateResult = true;
          filter = "~" + filter.substring(2);
      }
      // handles the user-defined wildcard by substituting * signs around the filter
      if (filter.startsWith("~")) {
          adv_filter = true;
          filter = filter.substring(1); // and - if no '*' included, surround by stars again!
          // Example: "~abc" becomes "*abc*" and matches "xABCx", because both sides are
          // lower-cased before comparing. A '~' filter that already holds a wildcard is used as
          // written.
          if (!containsWildCard(filter)) filter = "*" + filter + "*";
      }

      // The literal filter "(empty)" stands for the empty string, so it matches null or empty
      // values.
      if(filter.equals("(empty)")) {
          filter = "";
      }
      
      boolean mresult; // the matching result.
      
      // Entries in STRING_ARRAY_TYPES must have the form of Class.toString(), which is "class "
      // followed by the full class name.
      if(STRING_ARRAY_TYPES.contains(getClass().toString())) {
          // Filter and value are enclosed in backslashes, so that only whole list elements match.
          value = '\\' + value + '\\';
          filter = '\\' + filter + '\\'; 
          /* list element is in list? */
          boolean bFoundIt = false;
          if (adv_filter) {
              // The separators are replaced by a marker so that isWildCardMatching does not read
              // them as escapes. The surrounding '*' let the element appear anywhere in the list.
              bFoundIt = isWildCardMatching(("*" + Helper.replace(filter,"\\","<backslash!!!>") + "*").toLowerCase(), Helper.replace(value.toLowerCase(),"\\","<backslash!!!>"));
          } else {
              bFoundIt = (value.toLowerCase().indexOf(filter.toLowerCase()) > -1);
          }
          mresult=negateResult ^ bFoundIt;
      }
      else {
          /* field is compared to filter completely. Special matching like user-defined wildcards and wild card matching. */
          if(adv_filter) {
              mresult=negateResult ^ isWildCardMatching(filter.toLowerCase(), value.toLowerCase());
          }
          else {
              mresult=negateResult ^ value.toLowerCase().equals(filter.toLowerCase());  
          }
      }
    
      return mresult;
  } // isMatching1
  
  /**
   * Return false if field does not match with at least one of the given complex filter.
   * Do not override this method in any subclass without maintenance in custom sources.
   */
  public boolean isMatching(String ffss, String value, boolean bTag) {
      IMFilterString ffull = new IMFilterString();
      try {
          ffull.parseFilterString(ffss);
          if (!ffull.isInUse()) return true;
          IMFilterStringPart[] parts = ffull.getFilterStringParts();
          boolean isMatching = false;
          String ff = "";
          for (int i=0; i<parts.length; i++) {
              ff = parts[i].getContent(false, true);
              // a search style filter's mode applies to each of its parts
              if (!ffull.isSelectStyle() && ffull.getStrictness() == IMFilterString.BEGINS) ff = ff + "*";
              else if (!ffull.isSelectStyle() && ffull.getStrictness() == IMFilterString.LIKE && !ff.startsWith("~")) ff = "~" + ff;
              // The parts are ORed; the bracket negation is applied after all of them.
              isMatching |= isMatching1(ff, value, bTag);
          }
          if(ffull.isNegated()) isMatching = !isMatching; // negate bracketed filter
          return isMatching;
      }
      catch(IMException e) {
    	   Helper.DEBUG("IMType.isMatching", Helper.throwable2String(e));
    	  // string does not match the pattern -> use old fashioned technique */
      }
      // Fallback for strings the parser rejects: a leading '!' negates the whole list, and the
      // ';'-separated items are ORed. Example: "!a;b" matches only values that are neither a nor
      // b.
      if (ffss==null) return true;
      boolean negateResult = false;
      if (ffss.startsWith("!")) {
          negateResult = true;
          ffss = ffss.substring(1);
      }
      boolean isMatching = false;
      StringTokenizer tok = new StringTokenizer(ffss,";");
      while (tok.hasMoreElements()) {
          isMatching |= isMatching1((String) tok.nextElement(), value, bTag);
      }
      return negateResult ^ isMatching;
  } // isMatching
  
  /**
   * Reads query parameter 'qi_'+name+'_'+pname but returns "" if there was 
   * no parameter for the given query field.
   */
  protected static String getParameterValue(HttpServletRequest req, String name, String pname){
    String s = req.getParameter("qi_"+name+"_"+pname);
    return (s==null) ? "" : s; // substitute not existing components by ""
  }  

  /**
   * Retrieves a field value as it is to be displayed in the results.
   * @param rs current resultset record
   * @param colid colid of the field
   */
  public static String getValueDispFromRS(ResultSet rs, String colid) throws SQLException {
   String table_and_fields = IMBaseFieldManager.staticGetDbName(colid);
   String ret = getValueFromRS(rs, table_and_fields);
   return IMBaseFieldManager.DEFAULTFIELDMANAGER.displayText(ret, colid);
   }
  
  /**
   * Reads one or more comma-separated fields; multiple values are joined by "_", null values become "".
   */ 
  public static String getValueFromRS(ResultSet rs, String table_and_fields) throws SQLException {
   // A single column is returned as read, so SQL NULL stays null. With several columns a null
   // becomes "" and the values are joined with '_'. Example: "x" and NULL give "x_".
   if(table_and_fields.indexOf(',') < 0) 
    return rs.getString(table_and_fields);  // speed up one-fielded query
   StringBuffer val = new StringBuffer();
   StringTokenizer st = new StringTokenizer(table_and_fields,",");
   String tmp;
   while(st.hasMoreTokens()) {
    tmp = rs.getString(st.nextToken());
    if(tmp == null) tmp = "";
    val.append("_"+tmp);
   }
   return val.substring(1);
  }  
  
  public static String createSQLUpdateCommandFromColid(String colid, String value) {
	  String result = "";
	  String dbname = IMBaseFieldManager.staticGetDbName(colid);
	  if(dbname == null) return result;
	  // Escaping happens before a two-column value is split, so both parts carry the escaped text.
	  value = Helper.replace(Helper.replace(value,"\\","\\\\"),"'","\\'");
	  int idx = dbname.indexOf(',');
	  // redirect date and time value to RECORD fields.
	  if(idx < 0) {
		  // Each piece starts with ", " so it can be appended to an existing SET list.
		  result += ", "+dbname+"='"+value+"'";
	  }
	  else {
		  // A dbname of the form "date,time" gets two assignments, filled from parseDateTime's
		  // first and second element.
		  String[] dadc = IMTypeDA_TM.parseDateTime(value);
		  String fda = dbname.substring(0, idx);
		  String ftm = dbname.substring(idx+1);
		  result += ", "+fda+"='"+dadc[0]+"'";
		  result += ", "+ftm+"='"+dadc[1]+"'";
	  }
	  return result;
  }
  
  /**
   * Returns an HTML select input for simple field input/search
   */
  public static StringBuffer inputSelect(String colid, String value, String[] paramcodevalues , Properties props,boolean emptyoption,boolean multiselect) {
	  return inputSelect(colid, value, paramcodevalues,paramcodevalues,props,emptyoption,multiselect);
  }
  
  /**
   * Returns an HTML select input for simple field input/search, creates CRLF after each select option 
   * @param paramcodevalues given parameter codes from form (also for preselection), parametervalues in brackets
   * @param emptyoption
   * @return StringBuffer 
   */
  public static StringBuffer inputSelect(String colid, String value, String[] paramcodevalues, String[] paramcodechoices , Properties props,boolean emptyoption,boolean multiselect) {
	// value contains "\"-separated list of values!
	Properties valueprops = new Properties();
	if(value!=null) {
	    // The value is a '\'-separated list. Every element is preselected, and the ones found
	    // among the options are marked "ok".
	    if(-1 == value.indexOf('\\'))
		    valueprops.setProperty(value, ""); // Matching value with Values
	    else {
	      // add all options to selected
		  StringTokenizer st = new StringTokenizer(value, "\\");
		  while(st.hasMoreTokens()) {
		    valueprops.setProperty(st.nextToken(),"");
		  }
	    }
	}
	 
	String on_change = "";
	if(props!=null && props.containsKey("onChangeUrl")) {
	  on_change = " onChange=\""+props.getProperty("onChangeUrl")+"\"";
	}

	StringBuffer result = new StringBuffer("\n<script language=javascript>registerInput(\""+colid+"\", \"selectQE\");</script>\n");
	result.append("<SELECT").append(on_change).append(" id='qe_").append(colid);
	result.append("' name='qe_").append(colid);
	result.append(multiselect ? "' MULTIPLE SIZE=2>\n" : "'>\n");
	
	// The empty option is preselected only when the value is exactly "".
	if(emptyoption) result.append(" <OPTION value=''"+(valueprops.containsKey("")?" SELECTED":"") + ">- - -\n");
	for(int i=0;i < paramcodevalues.length; i++) {
	  if(valueprops.containsKey(paramcodevalues[i])) valueprops.setProperty(paramcodevalues[i], "ok");
	  result.append(" <OPTION VALUE='").append(Helper.htmlEncode(paramcodevalues[i])).append(valueprops.containsKey(paramcodevalues[i]) ? "' SELECTED> " : "'> ");
	  // paramcodechoices is read at the same index, so it must be at least as long as
	  // paramcodevalues.
	  result.append(Helper.htmlEncode(paramcodechoices[i], true)).append('\n');
	}
	
	// add previously chosen values which are not in range	
	if (props == null || !"true".equals(props.getProperty("strictRange"))) {
	  for(Enumeration en = valueprops.keys(); en.hasMoreElements();){
	    String aval = (String) en.nextElement();
	    String sval = valueprops.getProperty(aval);
	    if(!sval.equals("ok") && aval.length()>0 && !"".equals(aval)) 
	      result.append(" <OPTION VALUE='").append(Helper.htmlEncode(aval)).append("' SELECTED> ").append(Helper.htmlEncode(aval,true)).append('\n');
	  }
	}
	result.append("</SELECT>\n");
  	return result;
  }

  public static String inputTextEdit(String colid, String value, String length, String llength, boolean setOnly) {
    if (setOnly) {
      return "f.qe_"+colid+".value='"+jsConvert(value)+"';\n";
    }
    return "<INPUT TYPE=TEXT id='qe_"+colid+"' NAME='qe_"+colid+"' VALUE='"+Helper.htmlEncode(value)+"' SIZE='"+length+"' MAXLENGTH='"+llength+"'>"+
    	   "<script language=javascript>registerInput(\""+colid+"\", \"simpleQE\");</script>\n";
  }

  
  /**
   * Returns the filter expression for a filter.di object. 
   */
  public static String createFilterClause(Properties props, String layoutname) {
    String result = "";
    try {
      PreparedStatement stmt;
      ResultSet query_rs;
      for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
        String key = (String) e.nextElement(); //colid
        String value = props.getProperty(key); //value
        // A statement is prepared and closed for each filter key.
        stmt = IMEnv.getDB()
            .prepareStatement(
                "select DBNAME,VR from " + layoutname
                    + " WHERE COLID=? ORDER BY ID");
        String query_dbname = "";
        String query_vr = "";
        try {
          stmt.setString(1, key);
          query_rs = stmt.executeQuery();
          while (query_rs.next()) {
            // A colid can span several layout rows. Their DBNAMEs are joined with ',' and their
            // VRs with '_'. Example: rows (D1,DA) and (D2,TM) give fields "D1,D2" and vr "DA_TM",
            // which TYPES maps to IMTypeDA_TM.
            query_dbname += "," + query_rs.getString("DBNAME");
            query_vr += "_" + query_rs.getString("VR");
          }
          query_rs.close();
        }
        finally {
          stmt.close();
        }
        String fields;
        try {
          // A colid with no layout rows leaves query_dbname empty. substring(1) then throws, and
          // the whole clause fails with that colid in the message.
          fields = query_dbname.substring(1);
        }
        catch (Throwable t) {
          throw new RuntimeException("colid " + key + " caused:\n"
              + Helper.toString(t));
        }
        IMType type = getTypeFor(key, query_vr.substring(1));
        result += type.filterSQLClauseAND(fields, value);
      }
    }
    catch (SQLException t) {
      // a part of the filter would be missing
      throw new RuntimeException("layout " + layoutname + " caused:\n"
          + Helper.toString(t));
    }
    return result;
  }

  /**
   * Returns a filter where clause containing the Values of all Properties objects in pArray
   * @param pArray
   * @param layoutname
   * @return where clause
   */
  public static String createFilterClause(Properties[] pArray,
      String layoutname) {
    StringBuffer result = new StringBuffer();
    Properties props;
    for (int i = 0; i < pArray.length; i++) {
      props = pArray[i];
      String tmpClause = createFilterClause(props, layoutname);
      // Each per-filter clause loses its first five characters, and the clauses are ORed inside
      // one " AND (...)". Example: " AND a=1" and " AND b=2" become " AND ((a=1) OR (b=2))".
      // Clauses of five characters or fewer are skipped.
      if (tmpClause != null && tmpClause.length() > 5) {
        tmpClause = tmpClause.substring(5);
        
        if (result.length() > 0)
          result.append(" OR ");
        else
          result.append(" AND (");
        result.append("(" + tmpClause + ")");
      }
    }
    if (result.length() > 0)
      result.append(")");
    return result.toString();
  }

  /**
   * Returns the filter expression for a filter.di object.
   * Values of Properties object props will be tested against all Valuematches in SQLFilter filter
   * @param props Properties object containing Input Values
   * @param filter SQLFilter object containing prepared and sorted SQLFilterElements
   * @return SQL WHERE/AND clause
   */
  public static String createFilterClause(Properties props, SQLFilter filter) {
      StringBuffer result = new StringBuffer("");
      String key;
      String value;

      try {
          for (final Enumeration e = props.propertyNames(); e.hasMoreElements();) {
              key = (String)e.nextElement(); //colid
              value = props.getProperty(key); //value

              result.append(filter.getFilterAndClause(value, key));
          }
      } catch(Throwable e) {
          // a part of the filter would be missing
          throw new RuntimeException("filter of " + props + " caused:\n" + Helper.toString(e));
      }
      return result.toString();
  }
  

  
  public static final String createFilterClause(String filterFile, FieldManager fieldmgr) {
    // -- use abstract fieldmanager, cast is checked.
    IMBaseFieldManager fieldmgrInst = IMBaseFieldManager.DEFAULTFIELDMANAGER; // default manager
    // Any field manager that is not an IMBaseFieldManager is ignored in favour of the default one.
    if(fieldmgr!=null && fieldmgr instanceof IMBaseFieldManager) {
      fieldmgrInst = (IMBaseFieldManager) fieldmgr;
    }

    if (filterFile==null || new File(filterFile).exists()==false) return "";

    StringBuffer result = new StringBuffer();
    IMProperties filter = new IMProperties();
    filter.recRead(filterFile);

    for(Enumeration ep = filter.keys() ; ep.hasMoreElements() ; ) {
      String key = (String) ep.nextElement();
      // Only "qf_" keys are filter entries; the rest of the key is the colid.
      if (!key.startsWith("qf_")) continue;
      
      String value = filter.getProperty(key);
      String code = key.substring(3);

      IMType type = getTypeFor(code, fieldmgrInst.getVR(code));
      
      result.append(type.filterSQLClauseAND(fieldmgrInst.getDbName(code), value));
    }
    return result.toString();
  }

  public static String[] createFilterClauseWithTables(String filterFile) {
    // create return string array
    String[] returnString = new String[2];
    returnString[0] = ""; // Filter string
    returnString[1] = ""; // Needed table names

    if (filterFile == null || new File(filterFile).exists() == false) return returnString;

    StringBuffer result = new StringBuffer();
    StringBuffer resultTableList = new StringBuffer();
    IMProperties filter = new IMProperties();
    filter.recRead(filterFile);

    Iterator it = null;
    for(Enumeration ep = filter.keys() ; ep.hasMoreElements() ; ) {
      String key = (String) ep.nextElement();
      if (!key.startsWith("qf_")) continue;
      
      String value = filter.getProperty(key);
      String code = key.substring(3);

      String dbname = IMBaseFieldManager.staticGetDbName(code);
      String vr = IMBaseFieldManager.staticGetVR(code);
      // Add needed tablenames to return string
      it = IMBaseFieldManager.staticGetTableNames(code).iterator();
      while(it.hasNext()) {
    	  // Every table name gets a leading ';'. Duplicates are kept. Example: ";T1;T2".
    	  resultTableList.append( ";" + (String)it.next());
      }
      
      IMType type = getTypeFor(code, vr);
    
      result.append(type.filterSQLClauseAND(dbname, value));
    }
    
    // -- set the return values.
    returnString[0] = result.toString();
    returnString[1] = resultTableList.toString();

    return returnString;
  }

  static final public String getFilterDirectoryName(int order_id, String user) {
    String LIST_FOLDER = GenericUserList.getListFolderName(order_id,user);

    try {
      String OLD_LIST_FOLDER = IMEnvBase.getEnv("FILTER_DATA")+"/"+user;
      File old = new File(OLD_LIST_FOLDER);
      File new_filter = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+user+"/filters");
      File new_filterfolder = new File(IMEnvBase.getEnv("USERS_DATA")+"/"+user);
      // mkdir creates only the last level, so the USERS_DATA directory itself must already exist.
      if (!new_filterfolder.exists()) new_filterfolder.mkdir();     
      if (!new_filter.exists()) {
        // An existing folder under FILTER_DATA is moved once into USERS_DATA/<user>/filters; every
        // error in this step is ignored.
        if (old.exists()) {
          old.renameTo(new_filter);
        } else {
          new_filter.mkdir();
        }
      }
    } catch (Throwable ignore) {
    }
    new File(LIST_FOLDER).mkdirs();
    return LIST_FOLDER;
  }

  /**
   * Reads a all Filters (from a CompoundList) and returns an Properties array containing the combined data of the filter.di file.
   * @param filename
   * @return array of Properties resp. filter elements
   */
  public static Properties[] getFilterProperties(String filename) {
    // A filter file that does not exist gives an empty array.
    if (new File(filename).exists() == false) return new Properties[0];
    // Read the data from filter.di file
    IMProperties filterConfig = new IMProperties();
    filterConfig.recRead(filename);

    // If Compound list then iterate over Records
    if (filterConfig.containsKey("cCompoundLists") == false) { // not a compound list
      return new Properties[] {getSingleFilterProperties(filename)};
    }
    String listnames = filterConfig.getProperty("cCompoundLists");
    // Set up the vars needed to read each filter
    List lprops = new ArrayList();

    File parentDir = new File(filename).getParentFile();
    // cCompoundLists holds one list name per line. Each name is read as name+".rec" next to the
    // compound file.
    StringTokenizer tok= new StringTokenizer(listnames, "\n");
    while(tok.hasMoreTokens()){
        String actfilelistname = tok.nextToken();
        File actfile= new File(parentDir, actfilelistname+".rec");
        // Missing member files are logged and skipped, so the array can be shorter than the name
        // list.
        if (actfile.exists())
          lprops.add(getSingleFilterProperties(actfile.getAbsolutePath()));
        else 
          Helper.ERRORLOG("IMType.getFilterProperties", "filter \""+actfile.getAbsolutePath()+"\" referenced by \""+filename+"\" is missing.");
    }
    return (Properties[])lprops.toArray(new Properties[0]);
  }

  public static Properties getSingleFilterProperties(String filename) {
    
    Properties propsResult = new Properties();
 
  try {
    IMProperties filterConfig = new IMProperties();
    filterConfig.recRead(filename);
    
    String current_key;
    String current_value;
    for (Enumeration e=filterConfig.propertyNames();e.hasMoreElements();) {
      // We only need properties starting with "qf_"
      current_key =             (String)e.nextElement(); //key
      if (!(current_key.startsWith("qf_"))) continue;
      current_value = filterConfig.getProperty(current_key); //value
      current_key = current_key.substring(3); //cut leading "qf_"
      propsResult.setProperty(current_key,current_value);
    } 
    }catch(Throwable e) {
    }   
    return propsResult;
  } 
  
  /**
   * Sets a property value in the Typename.cfg.
   */
  public static void setFieldConfProperty(String TypeName, String Property, String propValue) {
    IMProperties.setValueInFile(IMEnvBase.getEnv("CONF") + "/types/" + TypeName + ".cfg", Property, propValue); 
  }
  
  /**
   * Retrieves a property value from the Typename.cfg.
   */
  public static String getFieldConfProperty(String TypeName, String Property) {
      return getFieldConfProperty(TypeName, Property, null);
  }
  
  /**
   * Retrieves a property value from the Typename.cfg.
   * @param defaultValue If no property entry is found this value is returned. This allows an implementation ob default properties.  
   */
  public static String getFieldConfProperty(String TypeName, String Property, String defaultValue) {
	  // Both the CONF/types file and the types/config file under CLASSES_HOME are passed to
	  // getConfigProperties.
	  Properties props = IMEnv.getConfigProperties(IMEnvBase.getEnv("CONF") + "/types/" + TypeName + ".cfg",IMEnvBase.getEnv("CLASSES_HOME") + "/mellevex/types/config/" + TypeName + ".cfg");
    return props.getProperty(Property, defaultValue);
  }
  
  public FldResult setValue(Map<String,FldValue> fldValues, String colid, String value) {
    FldValue fldValue = fldValues.get(colid);
    // A value holder is created when the colid has none yet. This default always reports OK.
    if(null == fldValue) {
      fldValue = new FldValue(null); // new ValueHolder
      fldValues.put(colid,fldValue);
    }
    fldValue.setValue(value);
    return new FldResult(RESULTCODE.OK,"OK"); 
  }
  
  public FldResult modifyValue(Map<String,FldValue> hmFieldValues, String colid, String value) {
    // default implementation . do it like setValue
    return setValue(hmFieldValues,colid,value);
  }
  
  
  
}
