/*
 * Manages attachment files for orders and studies on disk and keeps each file's doctype in a
 * sidecar file named with the ._doctype_ suffix. It also answers questions about attachments from
 * the doctype, study and object tables. Files live under the ATTACHMENT_DATA root as tag/id/name,
 * with an extra generic/ level for generic attachments. A multi-page scan is a directory of name#n
 * pages, which may be merged into one PDF once the last page arrives. The upload methods (create,
 * createScanned, createAdmin) move an uploaded temp file into place and then write its doctype,
 * while the listing, counting and SchedulerAttachment builders read that layout back and filter it
 * through getAccess. The rmi* methods use device configuration and stored study state to answer
 * locally, forward the same call through RMISubstitute, or return null; printing, PDF conversion,
 * UID generation and count updates run external scripts found through environment variables.
 */
package mellevex.jsputil;

import mellevex.actions.DcPrintRep;
import mellevex.dotcom.DotcomConfig;
import mellevex.exception.IMException;
import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.imtables.ConfigFileResult;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.layout.datasource.DBLDSEntry;
import mellevex.tables.Result;
import mellevex.types.number.IMTypeATNM;
import mellevex.types.string.IMTypeiS;
import mellevex.util.DualPropsConfigReader;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;
import mellevex.util.StoreState;
import mellevex.util.Syslog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class AttachmentManager
{
        /**
         * Read once when the class loads; getTempDir hands it out unchanged.
         */
        private static String m_tempdir = IMEnvBase.getEnv(
            "TMP");
        /**
         * Root of every attachment path built here: makeDirName puts files at root/tag/id/name,
         * and generic ones at root/generic/tag/id/name. It is read once at class load, so later
         * changes to the variable are not seen by this class.
         */
        private static String m_dirroot = IMEnvBase.getEnv(
            "ATTACHMENT_DATA");
        /**
         * Read from the same variable as m_dirroot, so admin files such as those made by
         * createAdmin sit directly in the attachment root beside the tag directories.
         */
        private static String m_admindirroot = IMEnvBase.getEnv(
            "ATTACHMENT_DATA");

    	public final static String SCANTO_JPG="jpg";
    	public final static String SCANTO_PDF="pdf";
    	/**
    	 * Suffix of the sidecar that holds a file's doctype. createDocType writes name plus this
    	 * suffix, getDocType reads it and deleteDocType removes it, for example scan.pdf._doctype_
    	 * beside scan.pdf.
    	 */
    	public final static String DOCTYPE_POSTFIX="._doctype_";
    	/**
    	 * Doctype id used when a file has none: getBehavior and getAccess fall back to it, and the
    	 * doctype list queries leave it out.
    	 */
    	public final static String DEFAULT_DOCTYPE="0";
    	/**
    	 * What getAccess returns whenever it cannot decide: a null or unknown location, an SQL
    	 * error, an unknown doctype or a missing system default.
    	 */
    	public final static ACCESS DEFAULT_DOCTYPE_ACCESS = ACCESS.YES;

        /**
         * One shared filter instance, used by getNames and getNamesMultipleAbs for every directory
         * listing.
         */
        private static FilenameFilter m_notDocTypeFilter=new AttachmentManagerClosure();

        /**
         * Runs UTILS_HOME/bin/createUID with the argument series and returns its trimmed standard
         * output. A non-zero exit code becomes an IMException carrying the tool's error text. A
         * null or blank output is also an IMException, so a caller gets either a non-empty UID or
         * an exception.
         */
        public static String genSeriesUID()
                throws IMException
        {
                String seriesStr = null;
                Vector cmd = new Vector();
                cmd.add(IMEnvBase.getEnv("UTILS_HOME")+"/bin/createUID");
                cmd.add("series");
                RunCommandResult result = Helper.runCommandEx(
                    (String[]) cmd.
                    toArray(new String[0]));
                if (result.getExitCode() != 0)
                {
                        throw new IMException("Generate series UID error: " +
                            result.getError());
                }

                if (result.getOutput() != null)
                {
                        // Trimming removes surrounding whitespace such as a line ending, and a
                        // result that trims to nothing counts as a failure.
                        seriesStr = result.getOutput().
                            trim();
                        if (!"".equals(seriesStr))
                        {
                        				Syslog.debugLog("genSeriesUID","Generated Series UID: "+seriesStr);
                                return seriesStr;
                        }
                        else
                        {
                                throw new IMException("Generated series UID is empty");
                        }
                }
                else
                {
                        throw new IMException("Generated series UID is NULL");
                }

        }

        /*
         * Generating series number from query.
         */
        public static String getSeriesNumber(String syui,String doctypeID)
                throws SQLException
        {
                // Default start when the doctype has no series number of its own; the start is
                // hexadecimal text, as is the value returned.
                String startNo = "1";
                String ret=null;
                boolean isFound=true;
            Helper.DEBUG("DicomUpload","doctype:"+doctypeID);
                // The doctype's DTSN column, read by getDoctypeSeriesNumberFromID, replaces the
                // default start when it is set; a null doctype or a missing row keeps 1.
                if (doctypeID != null)
                {
                        String newStartNo = getDoctypeSeriesNumberFromID(doctypeID);
                        if (newStartNo != null)
                        {
                                startNo = newStartNo;
                        }
                }
                Helper.DEBUG("DicomUpload","startNo: "+startNo);

                  String previousSN = null;

                  PreparedStatement stmt = null;
                  try
                    {
                            String field=IMBaseFieldManager.staticGetDbName("SRNM");
                            String field2=IMBaseFieldManager.staticGetDbName("SYUI");
                            String currentSN=startNo;
                            try
                            {
                            	// The column is compared in decimal, so the hexadecimal start is
                            	// rewritten: start a becomes 10, and start 1 stays 1. If the start
                            	// is not hexadecimal, the text is used as it is and only an error
                            	// is logged.
                            	currentSN="" + Integer.valueOf(startNo,16).intValue();
                            }
                            catch(Throwable t)
                            {
                            	Helper.ERRORLOG("DicomUpload","hex convert exception, number:"+startNo);
                            }

                            // Rows of this series instance UID at or above the start are read in
                            // ascending order to find the first free number. The start value is
                            // written into the SQL text, while the UID is bound as a parameter.
                            String query = "select "+field+" from " + IMEnvBase.getEnv("OBJECTTBL") +
                                " where "+field2+"=? AND "+field+" >= "+currentSN+" ORDER BY "+field;
                            Helper.DEBUG("DicomUpload","query: "+query);
                            stmt = IMEnv.getDB().prepareStatement(query);
                            stmt.setString(1, syui);
                            ResultSet rs = stmt.executeQuery();

                          // isFound stays true only while no row has matched the current number or
                          // the value after it. Once a row matches, the loop moves currentSN
                          // through consecutive taken numbers and stops at the first gap.
                          while (rs.next())
                          {
                                  String tmp=rs.getString(1);
                                  Helper.DEBUG("DicomUpload","Found seriesNumber: '" + tmp + "'");
                                  Helper.DEBUG("DicomUpload","seriesHex: '" + currentSN + "'");

                                  // The value from IMTypeiS.getNextValue is read as hexadecimal
                                  // and rewritten in decimal so it can be compared with the column
                                  // text; a value that will not parse is kept as returned.
                                  previousSN=IMTypeiS.getNextValue(currentSN);
                                  try
                                  {
                                          previousSN="" + Integer.valueOf(previousSN,16).intValue();
                                  }
                                  catch(Throwable t)
                                  {
                                          Helper.ERRORLOG("DicomUpload","hex convert exception (1), nextValue:"+previousSN);
                                  }

                                  Helper.DEBUG("DicomUpload","nextValue: '" + previousSN + "'");
                                  // The row equals the candidate after currentSN: that number is
                                  // taken, so it becomes the new current number.
                                  if (previousSN.equals(tmp))
                                  {
                                  				isFound=false;
                                          currentSN = previousSN;
                                  }
                                  else
                                  {
                                          // The row equals currentSN itself, as the first row does
                                          // when the start is taken: mark it and read on. Any
                                          // other row means a gap, so the loop ends with
                                          // previousSN holding the free candidate.
                                          if (currentSN.equals(tmp))
                                          {
                                          				isFound=false;
                                                  continue;
                                          }

                                                  break;
                                  }
                          }

                          // the last number found was taken as well: the next one is free
                          if (previousSN != null && previousSN.equals(currentSN))
                                  previousSN = "" + Integer.valueOf(IMTypeiS.getNextValue(currentSN), 16).intValue();
                    }
                  catch (SQLException e)
                  {
                          Helper.ERRORLOG("MySQL Exception:"+ Helper.throwable2String(e));
                          // the numbers in use are unknown: the start number may be one of them
                          throw e;
                  }
                  finally
                  {
                          // Closing the statement also closes its result set, both on success and
                          // when the SQLException is rethrown.
                          if (stmt != null)
                                  stmt.close();
                  }

                  // No rows, or rows only above the candidates, leave the start free, so it is
                  // returned as given; otherwise the free candidate is returned.
                  if (previousSN == null || isFound)
                  {
                          ret = startNo;
                  }
                  else
                  {
                          ret = previousSN;

                          Helper.DEBUG("DicomUpload","seriesNumber (0):"+ret);

                          // translate ret to hexadecimal
                          try
                          {
                                  // Converted back to hexadecimal for the caller, so decimal 12
                                  // becomes c; a value that fails to parse is returned in decimal
                                  // form and only logged.
                                  ret=Integer.toHexString(Integer.valueOf(ret));
                          }
                          catch(Throwable t)
                          {
                                  Helper.DEBUG("DicomUpload","hex convert exc (1), number:"+ret);
                          }
                  }


                return ret;
        }

        /**
         * Pairs the next free series number for this series instance UID and doctype with a newly
         * generated series UID. The hexadecimal number from getSeriesNumber is parsed to an int,
         * so c gives 12; text that is not hexadecimal leaves the number at 1 without any message.
         * SQLException comes from the number lookup, and IMException from genSeriesUID, which runs
         * only after the number has been found.
         */
        public static AttachmentSeries genAttachmentSeries(String syui,String doctype)
        		throws SQLException, IMException
        {
        			String series="1";
        			int num = 1;
        			series = getSeriesNumber(syui, doctype);
					try
					{
						  num = Integer.parseInt(series, 16);
					}
					catch(Throwable t) {}
					Syslog.debugLog("genAttachmentSeries","Series Number: "+num);
					String uid = genSeriesUID();
					Syslog.debugLog("genAttachmentSeries","Generated Series UID: "+uid);
        			return new AttachmentSeries(uid, num);
        }

        /**
         * True only for doctypes whose behavior column is Study or Image, compared
         * case-sensitively. An unknown doctype or a failed lookup gives a null behavior and so
         * false; a null doctype is looked up as the default doctype.
         */
        public static boolean isDocumentPACStype(String doctype)
        {
        		String behav = getBehavior(doctype);
        		if(behav==null)
        		{
        			return false;
        		}
        		return "Study".equals(behav) || "Image".equals(behav);
        }

        /**
         * Returns the DTBE behavior column of the doctype row whose id equals the argument.
         * Returns null when there is no row or the query fails, and errors are only logged. When
         * several rows match, the last one read wins.
         */
        public static String getBehavior(String doctype)
        {
                String ret = null;

                if (doctype == null)
                {
                        doctype = DEFAULT_DOCTYPE;
                }

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String behav = IMBaseFieldManager.staticGetDbName("DTBE");

                        String sql = "select " + behav + " from " +
                            IMEnvBase.getEnv(
                            "DOCTYPETBL") +
                            " where " +
                            IMBaseFieldManager.staticGetDbName("DTUI") +
                            "='" + doctype + "'";
                        Helper.DEBUG("query: " + sql);
                        ResultSet result = stmt.executeQuery(
                            sql);
                        while (result.next())
                        {
                                ret = result.getString(
                                    behav);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:"+
                            Helper.throwable2String(e));
                }
                return ret;
        }

        /**
         * Lists the ids of doctypes with the given behavior whose Doctype_D column is no, leaving
         * out the default doctype and ordering by display name. A null behavior gives an empty
         * list without any query. A failed query returns whatever was collected before the error,
         * and null ids are skipped.
         */
        public static List<String> getDocumentTypesID(String behavior)
        {
                List<String> ret = new ArrayList<String>();
                if (behavior == null)
                {
                        return ret;
                }

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String dui = IMBaseFieldManager.staticGetDbName("DTUI");
                        String dna = IMBaseFieldManager.staticGetDbName("DTNA");

                        String sql =
                                "select " + dui + " from " +
                                IMEnvBase.getEnv("DOCTYPETBL") +
                                " where " +
                                IMBaseFieldManager.staticGetDbName("DTBE") + "='" +
                                behavior + "'" + " AND " + " Doctype_D='no'" +
                                " AND " + dui + " != '" +
                                DEFAULT_DOCTYPE + "' " +
                                "order by " + dna;
                        Helper.DEBUG("query: " + sql);
                        ResultSet result = stmt.executeQuery(
                                sql);
                        while (result.next())
                        {
                                String tmp = result.getString(
                                        dui);
                                if (tmp != null)
                                {
                                        ret.add(tmp);
                                }
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }


        /**
         * Uses the same filter and ordering as getDocumentTypesID but returns display names. The
         * two lists therefore match by position when display names are distinct and the table does
         * not change between the calls. getDoctypeData builds its text from this list.
         */
        public static List<String> getDocumentTypesDisplay(String behavior)
        {
                List<String> ret = new ArrayList<String>();

                if (behavior == null)
                {
                        return ret;
                }

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String dui = IMBaseFieldManager.staticGetDbName("DTUI");
                        String dna = IMBaseFieldManager.staticGetDbName("DTNA");

                        String sql =
                                "select " + dna + " from " +
                                IMEnvBase.getEnv("DOCTYPETBL") +
                                " where " +
                                IMBaseFieldManager.staticGetDbName("DTBE") + "='" +
                                behavior + "'" + " AND " + " Doctype_D='no'" +
                                " AND " + dui + " != '" +
                                DEFAULT_DOCTYPE + "' " +
                                " order by " + dna;
                        Helper.DEBUG("getDocumentTypesDisplay",
                                     "query: " + sql);
                        ResultSet result = stmt.executeQuery(
                                sql);
                        while (result.next())
                        {
                                String tmp = result.getString(
                                        dna);
                                if (tmp != null)
                                {
                                        ret.add(tmp);
                                }
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }

        /**
         * Decides by the text after the last dot, ignoring case: photo.JPG and x.tiff are images,
         * while x.tif and names without a dot are not. Only the six listed extensions count.
         */
        public static boolean isImage(String fileName)
        {
                if (fileName == null)
                {
                        return false;
                }

                int pos = fileName.lastIndexOf(".");
                if (pos == -1)
                {
                        return false;
                }

                String ext = fileName.substring(pos + 1).
                    toLowerCase();
                return ("jpg".equals(ext) || "jpeg".equals(ext) || "gif".equals(ext) ||
                        "tiff".equals(ext) || "png".equals(ext) || "bmp".equals(ext));
        }

        /**
         * True when the text after the last dot is pdf in any case, such as Report.PDF; null names
         * and names without a dot give false.
         */
        public static boolean isPdf(String fileName)
        {
                if (fileName == null)
                {
                        return false;
                }
                int pos = fileName.lastIndexOf(".");
                if (pos == -1)
                {
                        return false;
                }

                return ("pdf".equals(fileName.substring(pos + 1).
                                     toLowerCase()));
        }

        /*
         * Get temporary directory
         */
        public static String getTempDir()
        {
                return m_tempdir;
        }

        /*
         * Does the file exists ?
         */
        public static boolean exists(String tag, String id, String fileName)
                throws IMException
        {
                // This check has a side effect: it creates the id directory, and throws
                // IMException if it cannot.
                String actDir = makeDirName(tag, id);
                File f = new File(actDir);
                if (!f.exists() && !f.mkdirs())
                {
                        throw new IMException(
                            "Couldn't create directory " +
                            actDir + " in Upload");
                }
                // A file counts as present either under its full name or, without extension, as a
                // multi-page directory: for scan.jpg, both id/scan.jpg and id/scan are tried.
                String needname = makeFileName(tag, id, fileName);
                String firstneedname = getNameWithoutExtension(needname);
                File needfile = new File(needname);
                File firstneedfile = new File(firstneedname);

                return (needfile.exists() || firstneedfile.exists());
        }

        /**
         * Same check one level down under generic/, so it also creates the generic id directory
         * when it is missing.
         */
        public static boolean existsGeneric(String tag, String id,
                                            String fileName)
                throws IMException
        {
                return exists(makeGenericName(tag), id, fileName);
        }

        /**
         * Checks only whether the generic id directory exists and, unlike exists, never creates
         * it.
         */
        public static boolean existsGenericDirectory(String tag, String id)
        {
                String actDir = makeDirName(makeGenericName(tag), id);
                File f = new File(actDir);
                return f.exists();
        }


        /**
         * A name counts as multiple when it is a directory, that is, a set of page files; missing
         * paths and plain files give false.
         */
        public static boolean isMultipleAbs(String absName)
        {
                File f = new File(absName);
                if (f == null)
                {
                        return false;
                }
                return f.isDirectory();
        }

        /**
         * Resolves a name relative to the attachment root, such as order/42/scan, and is true when
         * that path is a directory.
         */
        public static boolean isMultiple(String relName)
        {
                String absName = getDirRoot() + "/" + relName;
                File f = new File(absName);
                if (f == null)
                {
                        return false;
                }
                return f.isDirectory();
        }

        /**
         * Same directory test for root/tag/id/fileName.
         */
        public static boolean isMultiple(String tag, String id, String fileName)
        {
                String needname = makeFileName(tag, id, fileName);
                File f = new File(needname);
                return f.isDirectory();
        }


        public static boolean isMultipleGeneric(String tag, String id,
                                                String fileName)
        {
                return isMultiple(makeGenericName(tag), id, fileName);
        }

    /**
     * Moves an uploaded temp file into root/tag/id and records its doctype. The id directory is
     * created first. If the target exists and replace is false, the method returns false.
     * Otherwise the file is converted to PDF or renamed. A directory or rename failure throws
     * RuntimeException, and a failed PDF conversion throws IMException before any doctype is
     * written.
     */
    public static boolean create(String tag, String id, String fileName, String sourceFile, boolean replace, boolean convert, String doctype)
                throws IMException
        {
                Helper.DEBUG("normal create, type:"+tag+" ,id:"+id+" ,name:"+fileName);
                String actDir = makeDirName(tag, id);
                Helper.DEBUG("actdir:"+actDir);

                File f = new File(actDir);
                if (!f.exists() && !f.mkdirs())
                {
                        throw new RuntimeException(
                            "Couldn't create directory " +
                            actDir + " in Upload");
                }

                String needname = makeFileName(tag, id, fileName);
                Helper.DEBUG("needname:"+needname);

                File needfile = new File(needname);
                File actfile = new File(sourceFile);

                if (needfile.exists() && !replace)
                {
                        return false;
                }

                // With convert, ImageMagick writes a .pdf next to the target name and the temp
                // source is deleted; needname then points at the PDF, so the doctype sidecar is
                // written beside it.
                if (convert )
                {
                        needname=convertToPDF(sourceFile,needname,true);
                }
                else
                {
                        // A name without extension is stored as JPEG, so page becomes page.jpg.
                        // Because the first existence check used the bare name, the .jpg name is
                        // checked against replace again.
                        String ext=getExtension(needname);
                        if("".equals(ext)) {ext=".jpg";needname+=ext;}
                        // The test is case-sensitive, so .JPG skips this block and the file is
                        // renamed unchanged.
                        if(".jpg".equals(ext))
                        {
                                String need=getNameWithoutExtension(needname);
                                need+=ext;
                                File needj=new File(need);
                                if(needj.exists() && !replace)
                                {
                                        return false;
                                }
                                // A multi-page directory with the same base name, such as id/page
                                // beside id/page.jpg, is removed so the single file takes its
                                // place. This happens whenever the method gets this far, including
                                // with replace false when the .jpg did not yet exist.
                                if(new File(need.substring(0,need.lastIndexOf(".jpg"))).exists())
                                {
                                        Helper.removeDirectoryRecursively(need.substring(0,need.lastIndexOf(".jpg")));
                                        Helper.DEBUG("Directory deleted:"+need.substring(0,need.lastIndexOf(".jpg")));
                                }
                                needfile=needj;
                        }
                        // renameTo moves the temp file, so the source is gone afterwards. The
                        // rename can fail, for example across file systems, and that ends in
                        // RuntimeException.
                        if (!actfile.renameTo(needfile))
                        {
                                throw new RuntimeException(
                                        "Couldn't rename file " +
                                        sourceFile + " to " + needname);
                        }
                }

            // createDocType skips empty or null doctypes, so such files get no sidecar; getDocType
            // then returns null, which getAccess treats as the default doctype.
            createDocType(needname,doctype);


                return (true);
        }

        /*
         * Get filename w/o. extension
         */
        public static String getNameWithoutExtension(String fileName)
        {
                // The last separator of either kind is found first, so a dot inside a directory
                // name is ignored: a.b/c stays a.b/c, while dir/c.tar.gz becomes dir/c.tar. A name
                // starting with its dot, such as x/.hidden, keeps only x/.
                int pos = fileName.lastIndexOf("/");
                int pos2 = fileName.lastIndexOf("\\");
                if (pos > pos2)
                {
                        pos2 = pos;
                }

                pos = fileName.lastIndexOf(".");
                if (pos != -1 && (pos2 == -1 || pos > pos2))
                {
                        fileName = fileName.substring(0, pos);
                }
                return fileName;
        }

        /*
         * Get filename extension
         */
        public static String getExtension(String fileName)
        {
                // The result keeps the dot, so dir/c.tar.gz gives .gz. It is empty when the last
                // dot is in a directory part or there is no dot. Callers compare it with values
                // such as .jpg and .pdf.
                int pos = fileName.lastIndexOf("/");
                int pos2 = fileName.lastIndexOf("\\");
                if (pos > pos2)
                {
                        pos2 = pos;
                }

                pos = fileName.lastIndexOf(".");
                if (pos != -1 && (pos2 == -1 || pos > pos2))
                {
                        return fileName.substring(pos);
                }
                return "";
        }


        /**
         * Returns the part after the last slash or backslash, so a/b\c.jpg gives c.jpg; a name
         * without a separator comes back whole.
         */
        public static String getRelativeName(String fileName)
        {
                String resultName = fileName;
                int pos = fileName.lastIndexOf("/");
                int pos2 = fileName.lastIndexOf("\\");

                if (pos > pos2)
                {
                        pos2 = pos;
                }

                if (pos2 != -1)
                {
                        resultName = resultName.substring(pos2 + 1);
                }

                return resultName;
        }

        /**
         * Strips directories and extension, then cuts at the first underscore: /tmp/scan_3.jpg
         * gives scan, and plain.jpg gives plain. Null in gives null. deleteTempsByName uses this
         * base to rebuild numbered temp names.
         */
        public static String getBaseName(String fileName)
        {

                if(fileName==null)
                {
                        return(null);
                }

                String resultName = getNameWithoutExtension(getRelativeName(fileName));

        		int underscorePos=resultName.indexOf("_");

        		if(underscorePos != -1)
        		{
        			resultName=resultName.substring(0,underscorePos);
        		}

                return resultName;
        }

        /**
         * Turns an upload's page name into a one-based page number: the part after the first
         * underscore, without extension, is parsed and raised by one. So scan_0.jpg gives 1 and
         * scan_4 gives 5. Without an underscore the whole base is parsed, so 7.jpg gives 8. Null
         * or non-integer text such as scan_a_2 gives -1, which callers treat as a single-page
         * upload.
         */
        public static int nameMultiple(String fileName)
        {
                int resultNum = -1;

                Helper.DEBUG("nameMultiple","Called, filename: "+fileName);

        		if(fileName==null)
        		{
        				return(resultNum);
        		}

                String resultName = getRelativeName(
                    fileName);
                Helper.DEBUG("nameMultiple","relative name: "+resultName);

                resultName = getNameWithoutExtension(resultName);
                int	underscorePos=resultName.indexOf("_");

        		if(underscorePos != -1)
        		{
        			resultName=resultName.substring(underscorePos+1);
        		}
                Helper.DEBUG("filename trimmed:", resultName);

                try
                {
                        // parseInt throws before the assignment, so a failed parse leaves -1 in
                        // place.
                        resultNum = Integer.parseInt(resultName);
                        resultNum++;
                }
                catch (Throwable t)
                {
                }

                return resultNum;
        }

        /**
         * Stores one page of a scan: dummy carries the page index and totalcount the number of
         * pages. Single-page uploads, or ones whose index cannot be read, go to createAdmin,
         * createGeneric or create, with createPDF as their convert flag. Pages go into a directory
         * named after fileName without extension, as name#n with n counted from 1. When createPDF
         * is set, the page whose n equals totalcount triggers conversion of all pages into a .pdf
         * beside the directory, which is then deleted.
         */
        public static boolean createScanned(String dummy, String tag, String id, String fileName, String sourceFile, boolean replace, boolean generic, String totalcount, boolean admin, boolean createPDF, String doctype)
                throws IMException
        {
                Helper.DEBUG("createScanned", "Called, ");

                int count = -1;
                String actDir;
                int num = 0;
                try
                {
                        // A missing or non-numeric total leaves 0, which counts as a single page.
                        num = Integer.parseInt(totalcount);
                }
                catch (Exception e)
                {
                }
                if (num > 1)
                {
                        // count is the one-based page number from nameMultiple, so dummy x_2.jpg
                        // gives 3; it is -1 when the name has no readable index.
                        count = nameMultiple(dummy);
                }

                if (count == -1)
                {
                        if (admin)
                        {
                                return createAdmin(fileName, sourceFile,
                                    replace, createPDF, doctype);
                        }
                        else
                        {
                                if (generic)
                                {
                                        return createGeneric(tag, id, fileName,
                                            sourceFile, replace, createPDF, doctype);
                                }
                                else
                                {
                                        return create(tag, id, fileName,
                                            sourceFile, replace, createPDF, doctype);
                                }
                        }
                }

                // Parent of the page directory: the admin root, root/generic/tag/id or
                // root/tag/id.
                if (admin)
                {
                        actDir = getAdminDir();
                }
                else
                {
                        if (generic)
                        {
                                actDir = makeDirName(makeGenericName(tag), id);
                        }
                        else
                        {
                                actDir = makeDirName(tag, id);
                        }
                }

                File fa = new File(actDir);
                if (!fa.exists())
                {
                        Helper.DEBUG("createScanned", "Directory not exists: " +
                                     actDir + " in Upload");
                        if (!fa.mkdirs())
                        {
                                Helper.DEBUG("createScanned", "Couldn't create directory " +
                                             actDir + " in Upload");
                                throw new RuntimeException(
                                    "Couldn't create directory " +
                                    actDir + " in Upload");
                        }
                }
                else
                {
                        Helper.DEBUG("createScanned", "Directory exists: " +
                                     actDir + " in Upload");
                }

                // Pages are always stored as images: no extension or .pdf becomes .jpg, while .png
                // or .JPG are kept as given. The PDF, if wanted, is built only after the last
                // page.
                String extension = getExtension(fileName);
                if ("".equals(extension) || ".pdf".equals(extension))
                {
                        extension = ".jpg";
                }
                fileName = getNameWithoutExtension(fileName);



                // actDir is reused for the page directory itself, for example root/order/42/scan
                // for fileName scan.pdf.
                if (admin)
                {
                        actDir = makeAdminFileName(fileName);
                }
                else
                {
                        if (generic)
                        {
                                actDir = makeFileName(makeGenericName(tag),
                                    id, fileName);
                        }
                        else
                        {
                                actDir = makeFileName(tag, id, fileName);
                        }
                }
                File f = new File(actDir);

                // The first page starts the set. An existing directory is wiped and recreated when
                // replace is set; otherwise the page is refused with false. Later pages only
                // create the directory when it is missing, so they keep what earlier pages wrote.
                if (count == 1)
                {
                        if (f.exists())
                        {
                                Helper.DEBUG("createScanned", "Directory exists: " +
                                             actDir + " in Upload");
                                if (replace)
                                {
                                        Helper.removeDirectoryRecursively(actDir);
                                        Helper.DEBUG("createScanned", "Directory deleted: " +
                                                     actDir + " in Upload");
                                        if (!f.mkdirs())
                                        {
                                                Helper.DEBUG("createScanned", "Couldn't create directory " +
                                                             actDir + " in Upload");
                                                throw new RuntimeException(
                                                    "Couldn't create directory " +
                                                    actDir + " in Upload");
                                        }
                                        Helper.DEBUG("createScanned", "Directory created: " +
                                                     actDir + " in Upload");
                                }
                                else
                                {
                                		Helper.DEBUG("createScanned","not overwrite!");
                                        return false;
                                }
                        }
                        else
                        {
                                if (!f.mkdirs())
                                {
                                        Helper.DEBUG("createScanned", "Couldn't create directory " +
                                                     actDir + " in Upload");
                                        throw new RuntimeException(
                                            "Couldn't create directory " +
                                            actDir + " in Upload");
                                }
                                Helper.DEBUG("createScanned", "Directory created: " +
                                             actDir + " in Upload");
                        }
                }
                else
                {
                        if (!f.exists())
                        {
                                Helper.DEBUG("createScanned", "Directory not exists " +
                                             actDir + " in Upload, file number: " +
                                             count);
                                if (!f.mkdirs())
                                {
                                        Helper.DEBUG("createScanned", "Couldn't create directory " +
                                                     actDir + " in Upload");
                                        throw new RuntimeException(
                                            "Couldn't create directory " +
                                            actDir + " in Upload");
                                }
                        }
                }



                // Page 3 of scan.pdf becomes root/order/42/scan/scan#3.jpg; getDocType relies on
                // the first page being name#1.jpg when it reads a set's doctype.
                String needname = actDir + "/" + fileName + "#" + count + extension;
                Helper.DEBUG("filename composed:",needname);

                File needfile = new File(needname);
                File actfile = new File(sourceFile);

                if (needfile.exists() && !replace)
                {
                        return false;
                }

                if (!actfile.renameTo(needfile))
                {
                        throw new RuntimeException("Couldn't rename file " +
                                                   sourceFile + " to " + needname);
                }

                createDocType(needname,doctype);

                // Conversion runs only for the page whose number equals the total, so pages must
                // arrive with the last one last. The name#* pattern reaches convert as a single
                // argument covering all pages, and the conversion does not delete them. The
                // directory is removed only after the PDF and its doctype are written; if
                // conversion throws, the pages stay.
                if (createPDF && count == num)
                {
                        AttachmentManager.convertToPDF(
                            actDir + "/" + fileName + "#*" + extension,
                            actDir + ".pdf", false);
                        createDocType(actDir + ".pdf",doctype);
                        Helper.removeDirectoryRecursively(actDir);
                }
                return (true);
        }


        /**
         * Same as create, one level down under generic/ for the tag.
         */
        public static boolean createGeneric(String tag, String id,
                                            String fileName, String sourceFile,
                                            boolean replace, boolean convert, String doctype)
                throws IMException
        {
                return create(makeGenericName(tag), id, fileName, sourceFile, replace, convert, doctype);
        }

        /**
         * Moves the file straight into the admin directory, without creating that directory and
         * without create's .jpg naming. An existing target with replace false gives false. A
         * failed rename throws IMException here, not RuntimeException. With convert, the stored
         * file is the .pdf made by convertToPDF and the temp source is deleted.
         */
        public static boolean createAdmin(String fileName, String sourceFile, boolean replace, boolean convert, String doctype)
                throws IMException
        {
                String needname = getAdminDir() + "/" + fileName;
                File needfile = new File(needname);
                File actfile = new File(sourceFile);

                if (needfile.exists() && !replace)
                {
                        return false;
                }
                if ( convert )
                {
                        needname=convertToPDF(sourceFile,needname,true);
                }
                else
                {
                        if (!actfile.renameTo(needfile))
                        {
                                throw new IMException("Couldn't rename file " +
                                    sourceFile + " to " + needname);

                        }

                }
                createDocType(needname,doctype);
                return (true);
        }

        /**
         * Deletes needname when it exists and returns true; returns false when there was nothing
         * to delete, and throws IMException when deletion fails. Its doctype sidecar is left as it
         * is.
         */
        public static boolean dontOverwrite(String needname)
                throws IMException
        {
                File f = new File(needname);
                if (f.exists())
                {
                        if (!f.delete())
                        {
                                throw new IMException("Couldn't delete file " +
                                    needname);
                        }
                        return (true);
                }
                else
                {
                        return (false);
                }
        }

        /**
         * Takes a complete path and behaves exactly like dontOverwrite; no generic path is built.
         */
        public static boolean dontOverwriteGeneric(String needname)
                throws IMException
        {
                return dontOverwrite(needname);
        }





        /**
         * Filters the generic listing of tag/id by access at loc for user. Names whose doctype
         * resolves to YES or HIDDEN are kept, while NO and DEFAULT are dropped. Returns null when
         * the directory is missing and an empty array when nothing is visible. Each name costs a
         * doctype read plus the database queries of getAccess.
         */
        public static String[] getNamesGenericVisible(String tag, String id,String user,LOCATION loc)
        {
        			String[] files = getNames(makeGenericName(tag), id);
        			if(files==null)
        			{
        				return null;
        			}
        			List visfiles=new ArrayList();
        			for(int i=0;i<files.length;i++)
        			{
        					String f = files[i];
        					String doctype = getDocType(getFileGeneric(tag, id, f));
        					ACCESS acc = getAccess(doctype, user, loc);
        					if(ACCESS.YES.equals(acc) || ACCESS.HIDDEN.equals(acc))
        					{
        						visfiles.add(f);
        					}
        			}
    			return (String[])visfiles.toArray(new String[0]);
    }

        /**
         * Lists root/tag/id through m_notDocTypeFilter, sorted case-insensitively by Helper, or
         * returns null when the directory does not exist. Entries include both single files and
         * multi-page directories.
         */
        public static String[] getNames(String tag, String id)
        {
                String actDir = makeDirName(tag, id);
                File f = new File(actDir);
                if (!f.exists())
                {
                        return null;
                }

                return Helper.sortCaseInSensitive(f.list(m_notDocTypeFilter));
        }

        /**
         * Listing of the generic level of the tag for this id, under the same rules as getNames.
         */
        public static String[] getNamesGeneric(String tag, String id)
        {
                return getNames(makeGenericName(tag), id);
        }

        /**
         * Lists the admin directory with its own filter and sorts with Arrays.sort, which orders
         * by character code. Upper-case names therefore come before lower-case ones, unlike the
         * case-insensitive order of getNames.
         */
        public static String[] getAdminNames()
        {
                String actDir = getAdminDir();
                File f = new File(actDir);
                if (!f.exists())
                {
                        return null;
                }

                String[] ret = f.list(
                    new AttachmentManagerClosure2());
                Arrays.sort(ret);
                return ret;
        }

        /**
         * Page names of a multi-page directory given relative to the root, such as order/42/scan.
         */
        public static String[] getNamesMultiple(String relName)
        {
                return getNamesMultipleAbs(getDirRoot() + "/" + relName);
        }

        /**
         * Null when the path does not exist.
         */
        public static String[] getNamesMultipleAbs(String absName)
        {
                File f = new File(absName);
                if (!f.exists())
                {
                        return null;
                }

                return Helper.sortCaseInSensitive(f.list(m_notDocTypeFilter));
        }

        /**
         * Number of listed entries inside the set's directory, or 0 when the listing is null.
         */
        public static int getMultipleNum(String tag, String id, String fileName)
        {
                String[] list = getNamesMultipleAbs(getFile(tag, id, fileName));
                if (list == null)
                {
                        return (0);
                }
                return (list.length);
        }

        public static int getMultipleNumGeneric(String tag, String id,
                                                String fileName)
        {
                String[] list = getNamesMultipleAbs(getFileGeneric(tag,
                        id,
                        fileName));
                if (list == null)
                {
                        return (0);
                }
                return (list.length);
        }

        /**
         * Absolute path of root/tag/id/fileName when it exists as a file or directory, otherwise
         * null; the list and count methods use the null to skip missing attachments.
         */
        public static String getFile(String tag, String id, String fileName)
        {
                String needname = makeFileName(tag, id, fileName);
                File f = new File(needname);
                if (f.exists())
                {
                        return (needname);
                }
                else
                {
                        return (null);
                }
        }

        /**
         * Returns the web path /attachment/tag/id/fileName, built from the raw arguments, only
         * when the file exists on disk; otherwise null.
         */
        public static String getFileLink(String tag, String id, String fileName)
        {
                String needname = makeFileName(tag, id, fileName);
                File f = new File(needname);
                if (f.exists())
                {
                        return ("/attachment/" + tag + "/" + id + "/" +
                                fileName);
                }
                else
                {
                        return (null);
                }
        }

        public static String getFileGeneric(String tag, String id,
                                            String fileName)
        {
                return getFile(makeGenericName(tag), id, fileName);
        }

        /**
         * Absolute path inside the admin directory when it exists, otherwise null.
         */
        public static String getAdminFile(String fileName)
        {
                String needname = getAdminDir() + "/" +
                    fileName;
                File f = new File(needname);
                Helper.DEBUG("getAdminFile","needname:"+needname);
                if (f.exists())
                {
                		Helper.DEBUG("getAdminFile","exists");
                        return (needname);
                }
                else
                {
                        return (null);
                }
        }

        public static boolean releaseFile(String tag, String id,
                                          String fileName)
        {
                return (true);
        }

        /**
         * Deletes root/tag/id/fileName. A multi-page directory is removed recursively, together
         * with the page sidecars inside it, but a sidecar beside the directory is not touched. A
         * single file is deleted and then its sidecar. A missing file returns false but still
         * removes a leftover sidecar. A file that cannot be deleted throws IMException and keeps
         * its sidecar.
         */
        public static boolean delete(String tag, String id, String fileName)
                throws IMException
        {
                String needname = makeFileName(tag, id, fileName);
                Syslog.debugLog("AttachmentManager","delete('"+tag+"','"+id+"','"+fileName+"') : translated filename is"+needname);
                File f = new File(needname);
                if (f.exists())
                {
                        // isMultiple resolves the relative name against the same root, so it tests
                        // the same path as needname.
                        if (isMultiple(makeRelativeToRootFileName(tag, id, fileName)))
                        {
                                Helper.removeDirectoryRecursively(needname);
                                return (true);
                        }
                        else
                        {
                                if (!f.delete())
                                {
                                        throw new IMException(
                                            "Couldn't delete file " +
                                            needname);
                                }
                                deleteDocType(needname);
                                return (true);
                        }
                }
                else
                {
                		deleteDocType(needname);
                        return (false);
                }
        }

        /**
         * Same deletion rules as delete, for a name inside the admin directory.
         */
        public static boolean deleteAdmin(String fileName)
                throws IMException
        {
                String needname = getAdminDir() +
                    "/" + fileName;
                File f = new File(needname);
                if (f.exists())
                {
                        if (isMultipleAbs(needname))
                        {
                                Helper.removeDirectoryRecursively(needname);
                                return (true);
                        }
                        else
                        {
                                if (!f.delete())
                                {
                                        throw new IMException(
                                            "Couldn't delete file " +
                                            needname);
                                }
                                deleteDocType(needname);
                                return (true);
                        }
                }
                else
                {
                		deleteDocType(needname);
                        return (false);
                }
        }

        /**
         * Same deletion rules for a name relative to the attachment root, such as
         * generic/order/42/scan.
         */
        public static boolean deleteFileWithRelativeName(String fileName)
                throws IMException
        {
                String needname = m_dirroot + "/" +
                    fileName;
                Helper.DEBUG("AMDelete","needname:"+needname);
                File f = new File(needname);
                if (f.exists())
                {
                        if (isMultiple(fileName))
                        {
                                Helper.removeDirectoryRecursively(needname);
                                return (true);
                        }
                        else
                        {
                                if (!f.delete())
                                {
                                        throw new IMException(
                                            "Couldn't delete file " +
                                            needname);
                                }
                                deleteDocType(needname);
                                return (true);
                        }
                }
                else
                {
                		deleteDocType(needname);
                        return (false);
                }
        }

        public static boolean deleteGeneric(String tag, String id,
                                            String fileName)
                throws IMException
        {
                return delete(makeGenericName(tag), id, fileName);
        }


        /**
         * Path below the root, without the root itself: the form that isMultiple, getNamesMultiple
         * and showMultiple expect.
         */
        public static String getRelativeFileName(String tag, String id,
                                                 String fileName)
        {
                return (tag + "/" + id + "/" + fileName);
        }


        public static String getRelativeFileNameGeneric(String tag, String id,
                String fileName)
        {
                return (makeGenericName(tag) + "/" + id + "/" + fileName);
        }

        public static String getDirRoot()
        {
                return m_dirroot;
        }

        /**
         * Removes root/generic/tag/id. With all set the whole tree goes and true is returned;
         * otherwise File.delete succeeds only on an empty directory. Returns false when the
         * directory is missing.
         */
        public static boolean deleteEmptyGenericID(String tag, String id,
                boolean all)
        {
                String filename = makeGenericDirName(tag, id);
                File f = new File(filename);
                if (!f.exists())
                {
                        Helper.DEBUG(
                                "no deletion of generic ID dir (dir not exists ):" +
                                filename);
                        return (false);
                }
                if (all)
                {
                        Helper.removeDirectoryRecursively(f.
                                getAbsolutePath());
                        return (true);
                }
                return f.delete();
        }

        /**
         * Removes a generic page directory only if it is already empty, since File.delete refuses
         * non-empty directories; false when it is missing or not empty.
         */
        public static boolean deleteEmptyGenericMultipleJPG(String tag, String id,
                String fileName)
        {
                String filename = makeGenericFileName(tag, id, fileName);
                File f = new File(filename);
                if (!f.exists())
                {
                        Helper.DEBUG(
                                "no deletion of generic Multiple JPG dir (dir not exists ):" +
                                filename);
                        return (false);
                }
                return (f.delete());
        }



        /**
         * Moves every tag entry for oldID to newID in two passes: first the tag directories
         * directly under the root, skipping generic, then those under root/generic. Both passes
         * run even if the first fails, and the result is false if either failed.
         */
        public static boolean renameID(String oldID, String newID)
        {
                boolean allFine = renameID(m_dirroot, oldID, newID, "generic");
                if (!renameID(m_dirroot + "/generic", oldID, newID, null))
                {
                        allFine = false;
                }
                return allFine;
        }

        /**
         * Renames sourceDir/tag/oldID to sourceDir/tag/newID for each entry accepted by
         * AttachmentManagerClosure3, except excludeDir. Tags without the old id are skipped. The
         * first failed rename ends the pass with false and leaves earlier renames in place. A
         * missing sourceDir gives false.
         */
        private static boolean renameID(String sourceDir, String oldID,
                                        String newID, String excludeDir)
        {
                File fa = new File(sourceDir);
                if (!fa.exists())
                {
                        return false;
                }

                String[] dirs = fa.list(
                    new AttachmentManagerClosure3());

                for (int i = 0; i < dirs.length; i++)
                {
                        String singleDirName = dirs[i];
                        if (singleDirName != null &&
                            !singleDirName.equals(excludeDir))
                        {
                                String oldTagDirName = sourceDir + "/" +
                                    singleDirName +
                                    "/" + oldID;
                                File oldTagDir = new File(oldTagDirName);
                                if (oldTagDir.exists())
                                {
                                        String newTagDirName = sourceDir + "/" +
                                            singleDirName + "/" +
                                            newID;
                                        File newTagDir = new File(newTagDirName);
                                        if (!oldTagDir.renameTo(newTagDir))
                                        {
                                                return false;
                                        }
                                }
                        }
                }
                return true;
        }

        /**
         * Reads ImageScale.cfg through ConfigFileResult from SCHEDULER_HOME/cfg with the
         * SCHEDULER_CONFIG argument. Returns the last value that parses as an integer, normalised
         * by the round trip so 075 gives 75, or 100 when nothing parses. Bad values are only
         * logged.
         */
        public static String getImageScale()
        {
                Result res = new ConfigFileResult("ImageScale.cfg",
                        IMEnvBase.getEnv("SCHEDULER_HOME") +
                        "/cfg", IMEnvBase.getEnv("SCHEDULER_CONFIG"));
                String ret = "100";

                while (res.next())
                {
                        String tmp = res.getValue(
                                "");
                        try
                        {
                                int n = Integer.parseInt(tmp);
                                ret = "" + n;
                        }
                        catch (Throwable e)
                        {
                                Helper.DEBUG("getImageScale",
                                             "Bad value in ImageScale.cfg: " +
                                             tmp);
                        }
                }
                return ret;
        }

        /**
         * Uses a width of 100 percent.
         */
        public static String showMultiple(String actRelDirName)
        {
                return showMultiple(actRelDirName, "100");
        }

        /**
         * Builds HTML with one IMG tag per page of a directory given relative to the root, with a
         * spacer line after each. Each tag loads showattachment.jsp with the URL-encoded relative
         * page path and uses picwidth as a percentage width. A missing directory gives an empty
         * string.
         */
        public static String showMultiple(String actRelDirName,
                                          String picwidth)
        {
                String ret = "";
                String[] files = getNamesMultiple(actRelDirName);

                if (files != null)
                {
                        for (int i = 0; i < files.length; i++)
                        {
                                String absFileName = actRelDirName + "/" +
                                        files[i];
                                ret += "<IMG width=" + picwidth +
                                        "% src='/cases/showattachment.jsp?cFileName=" +
                                        Helper.URLEncode(absFileName) +
                                        "' alt='" + absFileName + "'><BR>&nbsp;<BR>";
                        }
                }
                return ret;
        }




        /*
         * Check if local printing is allowed for the given IP.
         * Each printer has own config file, which contains IP address
         * patterns. Return first printer name, where IP is matched,
         * or NULL, if none is mached.
         */
        public static String getPrinterForIP(String ip)
        {
                // get priority list of printers
                List prnlist = DcPrintRep.getPrintersPrioritized();
                // Printers are tried in DcPrintRep priority order, so when an IP matches several
                // configs the first one in that order wins; each printer's patterns are in
                // CONF/printers/localIPs-name.cfg.
                for (int i = 0; i < prnlist.size(); i++)
                {
                        String prn = (String) prnlist.get(i);
                        String cfg = IMEnvBase.getEnv(
                            "CONF") +
                            "/printers/localIPs-" + prn + ".cfg";
                        if (LocalIp.isLocal(ip, cfg))
                        {
                                return prn;
                        }
                }
                return null;
        }


        /**
         * Appends print options to cmd and returns the same list. When the lpparams request
         * parameter is present, it is split on whitespace and appended token by token; an empty
         * value adds nothing and does not fall back. Without the parameter, the options DcPrintRep
         * gives for the printer matched to the client IP are appended; that printer is null when
         * no config matched.
         */
        private static List<String> addLPParamsToCMD(List<String> cmd, IMSession s)
        {
                String param = s.request.getParameter("lpparams");
                if (param != null)
                {

                        if (param.length() > 0)
                        {
                                StringTokenizer t = new StringTokenizer(param);
                                while (t.hasMoreTokens())
                                {
                                        cmd.add(t.nextToken());
                                }
                        }
                }
                else
                {
                        // no printer specified, then try to look for local
                        String ip = getPrinterForIP(s.regIP);
                        String[] lparam = DcPrintRep.getPrinterOps(ip);
                        for (int i = 0; i < lparam.length; i++)
                        {
                                cmd.add(lparam[i]);
                        }
                }
                return cmd;
        }


        /*
         * Query the names of printers from LP command parameters.
         * The user agent can force the printer to be used, otherwise
         * the options of the local printer for the client IP are used.
         */
        public static String[] getPrinters(IMSession s)
        {
                List result = new ArrayList();
                String param = s.request.getParameter("lpparams");
                if (param != null)
                {
                        if (param.length() > 0)
                        {
                                // Only newline and space separate tokens here, and each token
                                // after -d is taken as a printer name: -d front -o fit -d back
                                // gives front and back. A trailing -d without a value adds
                                // nothing.
                                StringTokenizer t = new StringTokenizer(param,
                                        "\n ");
                                while (t.hasMoreTokens())
                                {
                                        String token = t.nextToken();
                                        if ("-d".equals(token))
                                        {
                                                if (t.hasMoreTokens())
                                                {
                                                        result.add(t.
                                                                nextToken());
                                                }
                                        }
                                }
                        }
                }
                else
                {
                        // no printer specified, then try to look for local
                        String ip = getPrinterForIP(s.regIP);
                        // Same -d scan over the local printer's option array; the check on i + 1
                        // keeps a final -d from reading past the end.
                        String[] prn = DcPrintRep.getPrinterOps(ip);
                        for (int i = 0; i < prn.length; i++)
                        {
                                Helper.DEBUG("getPrinters", "param: " + prn[i]);
                                if ("-d".equals(prn[i]))
                                {
                                        if (i + 1 < prn.length)
                                        {
                                                if (prn[i + 1] != null)
                                                {
                                                        result.add(prn[i + 1]);
                                                }
                                        }
                                }
                        }
                }
                return (String[]) result.toArray(new String[0]);
        }

        /**
         * Builds an HTML line naming the printers from getPrinters, HTML-encoded and joined by
         * commas, such as Printing on the following printer(s): a, b<BR>. When no -d option is
         * found, the line names the system default printer.
         */
        public static String getPrinterInfo(IMSession s)
        {
                String result = "";
                String[] printers = getPrinters(s);
                Helper.DEBUG("getPrinterInfo", "printers found: " + printers);
                if (printers == null || printers.length == 0)
                {
                        result += "Printing on the system default printer";
                }
                else
                {
                        result += "Printing on the following printer(s): ";
                        for (int i = 0; i < printers.length; i++)
                        {
                                result += Helper.htmlEncode(printers[i]);
                                if (printers.length > 1 && i < printers.length - 1)
                                {
                                        result += ", ";
                                }
                        }
                }
                result += "<BR>";
                return result;
        }

        /**
         * Short label for a button: the printers joined with and, such as ' a and b', or ' default
         * printer' when none is found. Both forms start with a space, and no <BR> is added.
         */
        public static String getPrinterInfoOnButton(IMSession s)
        {

                String result = "";
                String[] printers = getPrinters(s);
                Helper.DEBUG("getPrinterInfo", "printers found: " + printers);
                if (printers == null || printers.length == 0)
                {
                        result +=" default printer";
                }
                else
                {
                        result +=" ";
                        for (int i = 0; i < printers.length; i++)
                        {
                                result += Helper.htmlEncode(printers[i]);
                                if (printers.length > 1 && i < printers.length - 1)
                                {
                                        result += " and ";
                                }
                        }
                }
                return result;
        }


        /**
         * Runs SCHEDULER_HOME/printGS.sh on an attachment given relative to the root, followed by
         * the print options from addLPParamsToCMD, and returns the command's error output.
         */
        public static String printGS(String actRelName, IMSession s)
                throws Throwable
        {
                Helper.DEBUG("Printing: AttachmentManager::printGS",
                             "file:" + actRelName);
                List cmd = new ArrayList();
                cmd.add(IMEnvBase.getEnv("SCHEDULER_HOME") +
                        "/printGS.sh");
                // For a multi-page directory, the absolute paths of all pages are joined with
                // spaces into one single argument, not one argument per page; a null listing
                // leaves an empty argument.
                if (isMultiple(actRelName))
                {
                        String ac = "";
                        String[] files = AttachmentManager.getNamesMultiple(
                            actRelName);
                        if (files != null)
                        {
                                for (int i = 0; i < files.length; i++)
                                {
                                        String absFileName = AttachmentManager.
                                            getDirRoot() + "/" +
                                            actRelName +
                                            "/" + files[i];
                                        ac += (absFileName + " ");
                                }
                        }
                        cmd.add(ac.trim());
                }
                else
                {
                        cmd.add(AttachmentManager.getDirRoot() + "/" +
                                actRelName);
                }

                List al = addLPParamsToCMD(cmd, s);
                Helper.DEBUG("AttachmentManager::printGS", "command: " + al);
                RunCommandResult result = Helper.runCommandEx(
                        (String[]) al.toArray(new String[0]));
                Helper.DEBUG("AttachmentManager::printGS",
                             "print result: " + result);
                return result.getError();
        }

        /**
         * Runs SCHEDULER_HOME/printPdf.sh with actRelName exactly as passed, without a root
         * prefix, followed by the print options, and returns the command's error output.
         */
        public static String printPDF(String actRelName, IMSession s)
                throws Throwable
        {
                Helper.DEBUG("Printing: AttachmentManager::printPDF",
                             "file:" + actRelName);
                List al = new ArrayList();
                al.add(IMEnvBase.getEnv("SCHEDULER_HOME") + "/printPdf.sh");
                al.add(actRelName);
                addLPParamsToCMD(al, s);
                Helper.DEBUG("AttachmentManager::printPDF", "comand: " + al);
                RunCommandResult result = Helper.runCommandEx(
                        (String[]) al.toArray(new String[0]));
                Helper.DEBUG("AttachmentManager::printPDF",
                             "print result: " + result);
                return result.getError();
        }

        /**
         * Prints a page given by URL through SCHEDULER_HOME/printPage.sh. With a DBLDSEntry, its
         * data is first written to a temp file and the file's name is appended as the
         * cTmpEntryName parameter, so md must already carry a query string for the & to join it.
         * Returns the command's error output.
         */
        public static String printHTML(String md, IMSession s, DBLDSEntry pp)
                throws Throwable
        {
            String fname=null;

                if(pp!=null)
                {
                        fname = DBLDSEntry.writeTmpFile(s,pp);
                        md += "&cTmpEntryName=" + fname;
                }

                Helper.DEBUG("Printing: AttachmentManager::printHTML",
                             "PrintURL:" + md);
                List cmd = new ArrayList();
                cmd.add(IMEnvBase.getEnv("SCHEDULER_HOME") +
                        "/printPage.sh");
                cmd.add(md);

                List al = addLPParamsToCMD(cmd, s);
                Helper.DEBUG("Printing: AttachmentManager::printHTML",
                             "Command: " + al);
                RunCommandResult result = Helper.runCommandEx(
                        (String[]) al.toArray(new String[0]));

                Helper.DEBUG("AttachmentManager::printHTML",
                             "print result: " + result);
                return result.getError();
        }

        /*
         * Converts the source file(s) to PDF with ImageMagick and
         * returns the name of the PDF file created; IMException when
         * ImageMagick fails (the source is then kept).
         */
        public static String convertToPDF(String sourceFile, String targetFile, boolean deleteSource)
                throws IMException
        {
                List cmd = new ArrayList();
                cmd.add(IMEnvBase.getEnv("IMAGEMAGICK_HOME") + "/bin/convert");
                cmd.add(sourceFile);
                // The target's extension is forced to .pdf, compared case-insensitively:
                // root/order/42/scan.jpg becomes root/order/42/scan.pdf, while Report.PDF is kept.
                // This adjusted name is what the method returns.
                if (!".pdf".equals(getExtension(targetFile).toLowerCase()))
                {
                        targetFile = getNameWithoutExtension(targetFile) + ".pdf";
                }
                cmd.add(targetFile);
                Helper.DEBUG("DicomUpload convertoPDF command:" + cmd.toString());
                RunCommandResult result = Helper.runCommandEx(
                        (String[]) cmd.toArray(new String[0]), null);
                if (result.getExitCode() != 0)
                {
                        Helper.ERRORLOG("Couldn't execute command: " + cmd.toString() +
                                        ", Error message: " + result.getError());
                        // no PDF was made: the source stays
                        throw new IMException("Couldn't convert " + sourceFile + " to PDF: " + result.getError());
                }
                // The source is removed only after a successful conversion; if removal fails, the
                // PDF is still returned and only an error is logged.
                if (deleteSource && !new File(sourceFile).delete())
                {
                        Helper.ERRORLOG("Couldn't delete tmp file: " + sourceFile);
                }
                return targetFile;
        }

        /**
         * Reads targettype from scan.conf through DualPropsConfigReader, given CONF/scan.conf and
         * CASES_HOME/cfg/scan.conf, or an empty string when unset. A new reader is built on every
         * call, so nothing is cached here.
         */
        public static String getScanTargetType()
        {
                return new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/scan.conf",
                        IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf").getProperty("targettype", "");
        }

        /**
         * Same files, property settings, with the text true as the default.
         */
        public static String getScanSettings()
        {
                return new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/scan.conf",
                        IMEnvBase.getEnv("CASES_HOME") + "/cfg/scan.conf").getProperty("settings", "true");
        }

        /**
         * Counts the frames a generic order attachment contributes for user at loc. The count is 0
         * when the attachment is missing, filtered out or not visible. A multi-page directory
         * counts its listed entries, and anything else counts 1.
         */
        public static int getGenericAttachmentCount(String orderid, String name, String user,
                                                    LOCATION loc, boolean pacs, boolean scheduler)
        {
                Syslog.debugLog("getGenericAttachmentCount",
                                "Order: " + orderid + "; Name: " + name + "; USER: " + user +
                                " (PACS: " + pacs + "; Sched: " + scheduler + ")");
                String file = getFileGeneric("order", orderid, name);
                if (file == null)
                {
                        Syslog.debugLog("getGenericAttachmentCount",
                                        "Order: " + orderid + "; Name: " + name + "; NOT FOUND");
                        return 0;
                }
                String relName = getRelativeFileNameGeneric("order", orderid, name);
                String doctype = getDocType(file);
                boolean pacsType = isDocumentPACStype(doctype);
                // pacs keeps only PACS doctypes and scheduler keeps only the others, so with both
                // set every attachment is excluded. For example, pacs false, scheduler true and a
                // doctype whose behavior is Image give 0.
                if (pacs && !pacsType || scheduler && pacsType)
                {
                        Syslog.debugLog("getGenericAttachmentCount",
                                        "Order: " + orderid + "; Name: " + name +
                                        "; EXCLUDE (is PACS type: " + pacsType + " )");
                        return 0;
                }
                // Only NO removes the attachment from the count; HIDDEN and DEFAULT still count.
                if (getAccess(doctype, user, loc) == ACCESS.NO)
                {
                        Syslog.debugLog("getGenericAttachmentCount",
                                        "Order: " + orderid + "; Name: " + name + "; DISPLAY NONE");
                        return 0;
                }
                if (isMultipleGeneric("order", orderid, name))
                {
                        String[] files = getNamesMultiple(relName);
                        if (files == null)
                        {
                                Syslog.debugLog("getGenericAttachmentCount",
                                                "Order: " + orderid + "; Name: " + name + "; MULTIFRAME - NULL");
                                return 0;
                        }
                        Syslog.debugLog("getGenericAttachmentCount",
                                        "Order: " + orderid + "; Name: " + name + "; MULTIFRAME - " + files.length);
                        return files.length;
                }
                Syslog.debugLog("getGenericAttachmentCount",
                                "Order: " + orderid + "; Name: " + name + "; SINGLEFRAME ");
                return 1;
        }

        /**
         * Describes a generic order attachment as a SchedulerAttachment, or returns null when it
         * is missing or its page listing fails. A .pdf becomes one PDF frame numbered 0. A
         * directory gives one JPEG frame per listed page, numbered from 0 in listing order.
         * Anything else, whatever its extension, becomes one frame of type JPEG with MIME type
         * image/jpeg.
         */
        public static SchedulerAttachment getGenericAttachment(String orderid, String name)
        {
                String file = getFileGeneric("order", orderid, name);
                if (file == null)
                {
                        return null;
                }
                String relName = getRelativeFileNameGeneric("order", orderid, name);
                String doctype = getDocType(file);
                if (isPdf(file))
                {
                        return new SchedulerAttachment(orderid, name, TYPE.PDF, doctype, file,
                                new SchedulerFrame(0, null, relName, "application/pdf"));
                }
                if (isMultipleGeneric("order", orderid, name))
                {
                        String[] files = getNamesMultiple(relName);
                        if (files == null)
                        {
                                return null;
                        }
                        SchedulerAttachment sa = new SchedulerAttachment(orderid, name, TYPE.JPEG, doctype, file);
                        for (int i = 0; i < files.length; i++)
                        {
                                // When the directory lookup yields no doctype, the first page that
                                // has a sidecar supplies it.
                                String frameDoctype = getDocType(file + "/" + files[i]);
                                if (sa.getDocType() == null)
                                {
                                        sa.setDocType(frameDoctype);
                                }
                                String frameRelName = relName + "/" + files[i];
                                sa.addFrame(new SchedulerFrame(i, files[i], frameRelName, "image/jpeg"));
                        }
                        return sa;
                }
                return new SchedulerAttachment(orderid, name, TYPE.JPEG, doctype, file,
                        new SchedulerFrame(0, null, relName, "image/jpeg"));
        }

        /**
         * Like getGenericAttachmentCount, but for root/order/orderid and without the PACS and
         * scheduler filters; only access NO makes the count 0.
         */
        public static int getNonGenericAttachmentCount(String orderid, String name, String user, LOCATION loc)
        {
                String file = getFile("order", orderid, name);
                if (file == null)
                {
                        return 0;
                }
                String relName = getRelativeFileName("order", orderid, name);
                if (getAccess(getDocType(file), user, loc) == ACCESS.NO)
                {
                        return 0;
                }
                if (isMultiple("order", orderid, name))
                {
                        String[] files = getNamesMultiple(relName);
                        if (files == null)
                        {
                                return 0;
                        }
                        return files.length;
                }
                return 1;
        }

        /**
         * Same construction as getGenericAttachment, for attachments outside the generic level.
         */
        public static SchedulerAttachment getNonGenericAttachment(String orderid, String name)
        {
                String file = getFile("order", orderid, name);
                if (file == null)
                {
                        return null;
                }
                String relName = getRelativeFileName("order", orderid, name);
                String doctype = getDocType(file);
                if (isPdf(file))
                {
                        return new SchedulerAttachment(orderid, name, TYPE.PDF, doctype, file,
                                new SchedulerFrame(0, null, relName, "application/pdf"));
                }
                if (isMultiple("order", orderid, name))
                {
                        String[] files = getNamesMultiple(relName);
                        if (files == null)
                        {
                                return null;
                        }
                        SchedulerAttachment sa = new SchedulerAttachment(orderid, name, TYPE.JPEG, doctype, file);
                        for (int i = 0; i < files.length; i++)
                        {
                                String frameDoctype = getDocType(file + "/" + files[i]);
                                if (sa.getDocType() == null)
                                {
                                        sa.setDocType(frameDoctype);
                                }
                                String frameRelName = relName + "/" + files[i];
                                sa.addFrame(new SchedulerFrame(i, files[i], frameRelName, "image/jpeg"));
                        }
                        return sa;
                }
                return new SchedulerAttachment(orderid, name, TYPE.JPEG, doctype, file,
                        new SchedulerFrame(0, null, relName, "image/jpeg"));
        }

        /**
         * Counts with pacs false and scheduler true, that is, non-PACS generic attachments only.
         */
        public static int getGenericAttachmentsCount(String orderid, String user, LOCATION loc)
        {
                return getGenericAttachmentsCount(orderid, user, loc, false, true);
        }

        /**
         * Lists all generic attachments, PACS types included.
         */
        public static Vector<SchedulerAttachment> listGenericAttachments(String orderid)
        {
                return listGenericAttachments(orderid, false);
        }

        /**
         * Sums getGenericAttachmentCount over every name in the generic order directory; 0 when
         * the directory is missing.
         */
        public static int getGenericAttachmentsCount(String orderid, String user, LOCATION loc,
                                                     boolean pacs, boolean scheduler)
        {
                String[] names = getNamesGeneric("order", orderid);
                if (names == null)
                {
                        return 0;
                }
                int count = 0;
                for (int i = 0; i < names.length; i++)
                {
                        count += getGenericAttachmentCount(orderid, names[i], user, loc, pacs, scheduler);
                }
                return count;
        }

        /**
         * Returns null both when the directory is missing and when nothing was kept, never an
         * empty vector. With pacsOnly, only attachments whose doctype behavior is Study or Image
         * are kept.
         */
        public static Vector<SchedulerAttachment> listGenericAttachments(String orderid, boolean pacsOnly)
        {
                String[] names = getNamesGeneric("order", orderid);
                Vector<SchedulerAttachment> ret = new Vector<SchedulerAttachment>();
                if (names == null)
                {
                        return null;
                }
                for (int i = 0; i < names.length; i++)
                {
                        SchedulerAttachment sa = getGenericAttachment(orderid, names[i]);
                        if (sa != null && (!pacsOnly || isDocumentPACStype(sa.getDocType())))
                        {
                                ret.add(sa);
                        }
                }
                return ret.isEmpty() ? null : ret;
        }

        /**
         * Sums the per-name counts over root/order/orderid; 0 when the directory is missing.
         */
        public static int getNonGenericAttachmentsCount(String orderid, String user, LOCATION loc)
        {
                int count = 0;
                String[] names = getNames("order", orderid);
                if (names == null)
                {
                        return 0;
                }
                for (int i = 0; i < names.length; i++)
                {
                        count += getNonGenericAttachmentCount(orderid, names[i], user, loc);
                }
                return count;
        }

        /**
         * Null when the directory is missing or no attachment could be built.
         */
        public static Vector<SchedulerAttachment> listNonGenericAttachments(String orderid)
        {
                String[] names = getNames("order", orderid);
                Vector<SchedulerAttachment> ret = new Vector<SchedulerAttachment>();
                if (names == null)
                {
                        return null;
                }
                for (int i = 0; i < names.length; i++)
                {
                        SchedulerAttachment sa = getNonGenericAttachment(orderid, names[i]);
                        if (sa != null)
                        {
                                ret.add(sa);
                        }
                }
                return ret.isEmpty() ? null : ret;
        }

        /**
         * Non-generic attachments are added only when scheduler is set; generic ones are always
         * counted, through the pacs and scheduler filters.
         */
        public static int getAttachmentsCount(String orderid, String user, LOCATION loc,
                                              boolean pacs, boolean scheduler)
        {
                int count = 0;
                if (scheduler)
                {
                        count += getNonGenericAttachmentsCount(orderid, user, loc);
                }
                return count + getGenericAttachmentsCount(orderid, user, loc, pacs, scheduler);
        }

        /**
         * Non-generic attachments come first, then all generic ones; returns null rather than an
         * empty vector when there are none.
         */
        public static Vector<SchedulerAttachment> listAttachments(String orderid)
        {
                Vector<SchedulerAttachment> ret = new Vector<SchedulerAttachment>();
                Vector<SchedulerAttachment> nonGeneric = listNonGenericAttachments(orderid);
                if (nonGeneric != null)
                {
                        ret.addAll(nonGeneric);
                }
                Vector<SchedulerAttachment> generic = listGenericAttachments(orderid);
                if (generic != null)
                {
                        ret.addAll(generic);
                }
                return ret.isEmpty() ? null : ret;
        }

        /**
         * Finds the study's order number in the study table, using the first row only, and counts
         * that order's scheduler attachments with pacs false and scheduler true. Returns 0 when
         * there is no row or no order number.
         */
        public static int getAttachmentsCountForStudy(String uid, String user, LOCATION loc)
                throws SQLException
        {
                PreparedStatement ps = IMEnv.getDB().prepareStatement(" select ORDERNUM from " +
                        IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
                ps.setString(1, uid);
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                {
                        ps.close();
                        return 0;
                }
                String orderid = rs.getString("ORDERNUM");
                ps.close();
                if (orderid != null && !"".equals(orderid))
                {
                        return getAttachmentsCount(orderid, user, loc, false, true);
                }
                return 0;
        }

        /**
         * Same lookup, returning listAttachments for the order, or null.
         */
        public static Vector<SchedulerAttachment> listAttachmentsForStudy(String uid)
                throws SQLException
        {
                PreparedStatement ps = IMEnv.getDB().prepareStatement(" select ORDERNUM from " +
                        IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
                ps.setString(1, uid);
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                {
                        ps.close();
                        return null;
                }
                String orderid = rs.getString("ORDERNUM");
                ps.close();
                if (orderid != null && !"".equals(orderid))
                {
                        return listAttachments(orderid);
                }
                return null;
        }

        /**
         * Counts scheduler attachments where they are held. With searchTower, the study's stored
         * SourceDevice decides: this device counts locally by orderid, an unknown device throws
         * IMException, and any other device is called through the server towards it with the same
         * arguments. Without searchTower, a device with a scheduler counts by study uid when
         * scheduler is set. A database-only device with no scheduler above looks up the order and
         * forwards to a child OwnerDevice. Every other case gives null.
         */
        public static Integer rmiGetSchedulerAttachmentCount(RMISubstitute.RMIContext ctx, String uid, String orderid,
                Boolean searchTower, String user, LOCATION loc, Boolean pacs, Boolean scheduler)
                throws IMException, SQLException, IOException, ClassNotFoundException
        {
                if (searchTower)
                {
                        // load must run before getAttribute so that the attributes come from this
                        // study's stored state.
                        StoreState curCaseState = new StoreState(uid);
                        curCaseState.load();
                        String sourceDevice = curCaseState.getAttribute("SourceDevice");
                        if (sourceDevice == null)
                        {
                                return null;
                        }
                        if (DotcomConfig.selfId().equals(sourceDevice))
                        {
                                return new Integer(getAttachmentsCount(orderid, user, loc,
                                        pacs.booleanValue(), scheduler.booleanValue()));
                        }
                        if (DotcomConfig.getConfig().getDevice(sourceDevice) == null)
                        {
                                throw new IMException("Device " + sourceDevice + " not found in hierarchy");
                        }
                        return (Integer) RMISubstitute.invokeThere(ctx,
                                DotcomConfig.getConfig().getServerNameTowards(sourceDevice), AttachmentManager.class,
                                "rmiGetSchedulerAttachmentCount",
                                new Object[]{uid, orderid, searchTower, user, loc, pacs, scheduler});
                }
                if (DotcomConfig.selfDevice().hasScheduler())
                {
                        if (scheduler)
                        {
                                return new Integer(getAttachmentsCountForStudy(uid, user, loc));
                        }
                        return null;
                }
                if (!DotcomConfig.selfDevice().isDbOnly())
                {
                        return null;
                }
                if (DotcomConfig.getConfig().hasSchedulerAbove())
                {
                        return null;
                }
                String ordernum = null;
                PreparedStatement ps = IMEnv.getDB().prepareStatement("select ORDERNUM from " +
                        IMEnvBase.getEnv("STUDYTBL") + " where STYIUID=?");
                ps.setString(1, uid);
                ResultSet rs = ps.executeQuery();
                if (rs.next())
                {
                        ordernum = rs.getString("ORDERNUM");
                }
                ps.close();
                if (ordernum != null && !"".equals(ordernum))
                {
                        StoreState curCaseState = new StoreState(uid);
                        curCaseState.load();
                        String ownerDevice = curCaseState.getAttribute("OwnerDevice");
                        // Forwarding only goes down to a child device; an owner elsewhere, or no
                        // owner, gives null. The orderid argument is forwarded as received, not
                        // the looked-up ordernum.
                        if (ownerDevice != null && DotcomConfig.selfDevice().isChild(ownerDevice))
                        {
                                return (Integer) RMISubstitute.invokeThere(ctx, ownerDevice, AttachmentManager.class,
                                        "rmiGetSchedulerAttachmentCount",
                                        new Object[]{uid, orderid, searchTower, user, loc, pacs, scheduler});
                        }
                        return null;
                }
                return null;
        }

        /**
         * Flattens attachments into AttFile entries. A multi-page attachment, recognised by having
         * more than one frame or a directory path, gives one entry per frame with the frame's
         * number and the path dir/frameName. Every other attachment gives one entry with frame
         * number -1 and its own path. Null in gives null, and attachments without frames count as
         * single.
         */
        public static Vector<AttFile> toAttachmentFileList(Vector<SchedulerAttachment> attachments)
        {
                if (attachments == null)
                {
                        return null;
                }
                Vector<AttFile> ret = new Vector<AttFile>();
                for (SchedulerAttachment sa : attachments)
                {
                        Vector frames = sa.getFrames();
                        if (frames != null && (frames.size() > 1 || isMultipleAbs(sa.getAbsFileName())))
                        {
                                String absFileName = sa.getAbsFileName();
                                for (Frame frame : (Vector<Frame>) frames)
                                {
                                        ret.add(new AttFile(sa.getName(), frame.getNum(), sa.getType(),
                                                sa.getDocType(), absFileName + "/" + frame.getName()));
                                }
                                continue;
                        }
                        ret.add(new AttFile(sa.getName(), sa.getType(), sa.getDocType(),
                                sa.getAbsFileName()));
                }
                return ret;
        }

        /**
         * Absolute path root/type/id/fileName; type may already include the generic/ prefix from
         * makeGenericName.
         */
        public static String makeFileName(String type, String id,
                                           String fileName)
        {
                return makeDirName(type, id) + "/" + fileName;
        }

        /**
         * Same path without the root, the form isMultiple(String) resolves.
         */
        private static String makeRelativeToRootFileName(String tag, String id,
                String fileName)
        {
                return tag + "/" + id + "/" + fileName;
        }

        private static String makeDirName(String type, String id)
        {
                return m_dirroot + "/" + type + "/" + id;
        }

        /**
         * root/generic/type/id, the same path as makeDirName(makeGenericName(type), id).
         */
        private static String makeGenericDirName(String type, String id)
        {
                return m_dirroot + "/" + "generic" + "/" + type + "/" + id;
        }

        private static String makeGenericFileName(String type, String id,
                                                  String fileName)
        {
                return makeGenericDirName(type, id) + "/" + fileName;
        }

        /**
         * Prefix that moves a tag under the generic level: order becomes generic/order.
         */
        private static String makeGenericName(String tag)
        {
                return "generic" + "/" + tag;
        }

        private static String makeAdminFileName(String fileName)
        {
                return getAdminDir() + "/" + fileName;
        }

        /**
         * Runs SR_HOME/bin/setAttachmentNum for uid, with the scheduler count after -S. The PACS
         * count is passed with -P only when StudyToolbox.isOrder reports uid as an order. Returns
         * true when the tool exits with 0.
         */
        private static boolean setAttachmentCounts(String uid, int pacsNum, int schedulerNum)
        {
        		Vector c=new Vector();
        		c.add(IMEnvBase.getEnv("SR_HOME")+"/bin/setAttachmentNum");
				c.add("-s");
				c.add(uid);
				c.add("-S");
				c.add(""+schedulerNum);
				if(StudyToolbox.isOrder(uid))
				{
					c.add("-P");
					c.add(""+pacsNum);
				}
				String[] exe = (String[])c.toArray(new String[0]);
				RunCommandResult rcr = Helper.runCommandEx(exe,null);
				return (rcr.getExitCode()==0);
        }

        /**
         * Writes the counts on the device that owns the study. It runs locally when the stored
         * StudyOwner attribute is yes, and otherwise calls the stored owner device through
         * RMISubstitute. An owner device given as the text NULL throws IMException.
         */
        public static Boolean rmiSetAttachmentCount(RMISubstitute.RMIContext ctx, String uid, Integer pacsNum, Integer schedulerNum) throws IMException, SQLException, IOException, ClassNotFoundException
        {
        		StoreState curCaseState = new StoreState(uid);
				curCaseState.load();
				if ("yes".equals(curCaseState.getAttribute("StudyOwner")))
				{
						boolean ret=setAttachmentCounts(uid, pacsNum.intValue(), schedulerNum.intValue());
						return new Boolean(ret);
				}
				String ownerDevice = curCaseState.getOwnerDevice();
				if("NULL".equals(ownerDevice))
				{
						throw new IMException("Ownerdevice could not be detected for study "+uid);
				}
				return (Boolean) RMISubstitute.invokeThere(ctx,ownerDevice,AttachmentManager.class,"rmiSetAttachmentCount",new Object[]{uid,pacsNum,schedulerNum});
        }

        /**
         * Recounts an order's attachments from disk and stores the result. Each name in the plain
         * and generic order directories adds its page count, or 1 for a single file, to one of two
         * totals. The PACS total gets it when the doctype behavior is Study or Image, and the
         * scheduler total otherwise. For example, a 3-page scan directory with an Image doctype
         * gives 3 PACS. A single PDF without doctype gives 1 scheduler, unless the default doctype
         * is a PACS type.
         */
        public static boolean setAttachmentCounts(String orderid, boolean isUID)
        {
        	int pacsNum=0;
        	int schedulerNum=0;
            String[] adirs = AttachmentManager.getNames("order", orderid);
            if (adirs != null)
            {
            	for (int i = 0; i < adirs.length; i++)
                {
                	String dir = adirs[i];
                	if (dir != null)
                	{
                		int filenum = 0;
                		if(AttachmentManager.isMultiple("order", orderid, dir))
                		{
                		   filenum=AttachmentManager.getMultipleNum("order", orderid, dir);
                		}
                		else
                		{
                		   filenum=1;
                		}
                		String file = AttachmentManager.getFile("order",orderid,dir);
                    	// For a directory, getDocType reads its first page's sidecar, so that page
                    	// decides the class of the whole set.
                    	String type = AttachmentManager.getDocType(file);
                    	if(AttachmentManager.isDocumentPACStype(type))
                    	{
                    		pacsNum += filenum;
                    	}
                    	else
                    	{
                    		schedulerNum += filenum;
                    	}
                	}
                }
            }
            String[] gdirs= AttachmentManager.getNamesGeneric("order",orderid);
            if(gdirs!=null)
            {
            	for (int i = 0; i < gdirs.length; i++)
                {
                	String generic = gdirs[i];
                	if (generic != null)
                	{
                		int filenum = 0;
                		if(AttachmentManager.isMultipleGeneric("order", orderid, generic))
                		{
                		   filenum=AttachmentManager.getMultipleNumGeneric("order", orderid, generic);
                		}
                		else
                		{
                		   filenum=1;
                		}
                		String file = AttachmentManager.getFileGeneric("order",orderid,generic);
	            		String type = AttachmentManager.getDocType(file);
	            		if(AttachmentManager.isDocumentPACStype(type))
                    	{
                    		pacsNum += filenum;
                    	}
                    	else
                    	{
                    		schedulerNum += filenum;
                    	}
                	}
                }
            }

            return setAttachmentCounts(orderid,isUID,pacsNum,schedulerNum);

        }

        /**
         * With isUID false, orderid is an order number, and the study UID is looked up in the
         * study table using the first row only; no row or a null UID gives false. The counts are
         * then set through rmiSetAttachmentCount with no RMI context. Any exception is logged and
         * reported as false.
         */
        public static boolean setAttachmentCounts(String orderid, boolean isUID,int pacsNum, int schedulerNum)
        {
        				String uidv=orderid;
        				Helper.DEBUG("setAttachmentCounts called, orderid: "+orderid+", isUID: "+isUID
        				+", numPACS: "+pacsNum+", numsScheduler: "+schedulerNum);

		                try
		                {
		                	if(!isUID)
		                	{
		                		String query=" select STYIUID from "+IMEnvBase.getEnv("STUDYTBL")+" where ORDERNUM='"+orderid+"'";
			                    ResultSet rs = IMEnv.getDB().prepareStatement(query).executeQuery();

			                    if (!rs.next())
			                    {
			                        	rs.close();
			                        	return false;
			                    }
			                    uidv=rs.getString("STYIUID");
			                    rs.close();
			                    if(uidv==null) return false;
						}
						return rmiSetAttachmentCount(null,uidv,new Integer(pacsNum),new Integer(schedulerNum)).booleanValue();
				}
				catch(Exception e)
				{
					Helper.ERRORLOG("setAttachmentCounts","Exception caught: "+Helper.throwable2String(e));
					return false;
				}
        }

        /**
         * Changes the doctype of a generic order attachment on the device named deviceName. Each
         * hop compares the name with its own id. On a match, it resolves the file and rewrites its
         * sidecars, returning false when the file is missing. Otherwise it forwards the same call
         * one server further towards that device.
         */
        public static Boolean rmiChangeSchedulerDocType(RMISubstitute.RMIContext ctx, String deviceName, String orderid, String genericName, String doctype)
        	throws SQLException, IMException, IOException, ClassNotFoundException
        {
        		if(deviceName.equals(DotcomConfig.selfId()))
        		{
        			String fullpath = getFileGeneric("order", orderid, genericName);
        			if(fullpath==null) return Boolean.FALSE;
        			changeDocType(fullpath,doctype);
        			return Boolean.TRUE;
        		}
        		else
        		{
				        return (Boolean) RMISubstitute.invokeThere(ctx,DotcomConfig.getConfig().getServerNameTowards(deviceName),AttachmentManager.class,"rmiChangeSchedulerDocType",new Object[]{deviceName,orderid, genericName, doctype});
        		}
        }

        /**
         * Changes the doctype of a PACS attachment on the device that owns the study. The owner
         * runs SR_HOME/bin/editAttachment --type doctype on studydir/imnum, with studydir from
         * RepositoryHandler, and returns whether the tool exited with 0; a study with no data
         * location gives false. Other devices forward to the stored OwnerDevice, which defaults to
         * the text NULL; that value throws IMException.
         */
        public static Boolean rmiChangePACSDocType(RMISubstitute.RMIContext ctx, String uid, String imnum, String doctype)
        	throws IMException, SQLException, IOException, ClassNotFoundException
        {
        	   StoreState curCaseState = new StoreState(uid);
			   curCaseState.load();
			   if ("yes".equals(curCaseState.getAttribute("StudyOwner")))
			   {

			        String studydir=RepositoryHandler.getLocation(RepositoryHandler.DATA,uid);
			        if(studydir==null)
			        {
			        	return Boolean.FALSE;
			        }

					Vector c=new Vector();
					c.add(IMEnvBase.getEnv("SR_HOME")+"/bin/editAttachment");
	        		c.add("--type");
	        		c.add(doctype);
	        		c.add(studydir+"/"+imnum);
					String[] exe = (String[])c.toArray(new String[0]);
					RunCommandResult rcr = Helper.runCommandEx(exe,null);
					return (rcr.getExitCode()==0)?Boolean.TRUE:Boolean.FALSE;


				}
				String ownerDevice = curCaseState.getAttribute("OwnerDevice","NULL");
				if("NULL".equals(ownerDevice))
				{
						throw new IMException("Ownerdevice could not be detected for study "+uid);
				}
				return (Boolean) RMISubstitute.invokeThere(ctx,ownerDevice,AttachmentManager.class,"rmiChangePACSDocType",new Object[]{uid,imnum,doctype});
        }

	/**
	 * Uses the same page arithmetic as createScanned. It is true when totalcount is 1 or less, or
	 * not a number; otherwise it is true only when the page number from nameMultiple equals the
	 * total. totalcount 3 with imnum p_2.jpg gives page 3 and true, while p_0.jpg gives page 1 and
	 * false.
	 */
	public static boolean isLastPage(String totalcount,String imnum) {
        		boolean ret=true;
		        int count = -1;
		        int num = 0;
		        try
		        {
		                num = Integer.parseInt(totalcount);
		        }
		        catch (Exception e) { }
		        if (num > 1)
		        {
		                count = nameMultiple(imnum);
				if (count!=num) ret=false;
		        } 
		return(ret);

	}


        /**
         * Builds a key=value text block with one group per doctype display name of the behavior,
         * starting with a Doctype and a Category line, such as Doctype=X then Category=Study. For
         * each row with that display name, the non-null columns follow as ModalityEdit,
         * ModalityDefault, StudyDateEdit, StudyDateDefault, TargetHUBEdit and TargetHUBDefault. A
         * failed query for one name only drops that name's extra lines.
         */
        public static String getDoctypeData(String behavior)
        {
                String ret = "";
                List display = getDocumentTypesDisplay(behavior);
                if (display != null)
                {
                        for (int i = 0; i < display.size(); i++)
                        {
                                String displayName = (String) display.get(i);
                                if (displayName != null)
                                {
                                        ret += "Doctype=" + displayName + "\n";
                                        ret += "Category=" + behavior + "\n";
                                        Helper.DEBUG("getdoctypes sent:" + displayName);
                                        try
                                        {
                                                Statement stmt = IMEnv.getDB().createStatement();
                                                String dna = IMBaseFieldManager.staticGetDbName("DTNA");
                                                String sql =
                                                        "select * from " + IMEnvBase.getEnv("DOCTYPETBL") +
                                                        " where " + dna + "='" + displayName + "'";

                                                Helper.DEBUG("query: " + sql);
                                                ResultSet result = stmt.executeQuery(
                                                        sql);
                                                while (result.next())
                                                {
                                                        String tmp = result.getString(IMBaseFieldManager.staticGetDbName("DTME"));
                                                        if (tmp != null)
                                                        {
                                                                ret+="ModalityEdit"+"="+tmp+"\n";
                                                        }
                                                        tmp = result.getString(IMBaseFieldManager.staticGetDbName("DTMD"));
                                                        if (tmp != null)
                                                        {
                                                                ret+="ModalityDefault"+"="+tmp+"\n";
                                                        }
                                                        tmp = result.getString(IMBaseFieldManager.staticGetDbName("DTSE"));
                                                        if (tmp != null)
                                                        {
                                                                ret+="StudyDateEdit"+"="+tmp+"\n";
                                                        }
                                                        tmp = result.getString(IMBaseFieldManager.staticGetDbName("DTSD"));
                                                        if (tmp != null)
                                                        {
                                                                ret+="StudyDateDefault"+"="+tmp+"\n";
                                                        }
                                                        tmp = result.getString(IMBaseFieldManager.staticGetDbName("DTTE"));
                                                        if (tmp != null)
                                                        {
                                                                ret+="TargetHUBEdit"+"="+tmp+"\n";
                                                        }
                                                        tmp = result.getString(IMBaseFieldManager.staticGetDbName("DTTD"));
                                                        if (tmp != null)
                                                        {
                                                                ret+="TargetHUBDefault"+"="+tmp+"\n";
                                                        }
                                                }
                                                stmt.close();
                                        }
                                        catch (SQLException e)
                                        {
                                                Helper.ERRORLOG("MySQL EXCEPTION:" +
                                                        Helper.throwable2String(e));
                                        }
                                }
                        }
                }

                return ret;
        }

        /**
         * Study instance UID of the study row with this order number; with several rows the last
         * one read wins, and no row or a query error gives null.
         */
        public static String getStudyIUIDForOrder(String oid)
        {
                String ret = null;

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String styi = "STYIUID";
                        String sql =
                                "select " + styi + " from " +
                                IMEnvBase.getEnv("STUDYTBL") +
                                " where ORDERNUM " + "='" + oid + "'";

                        Helper.DEBUG("query: " + sql);
                        ResultSet result = stmt.executeQuery(
                                sql);
                        while (result.next())
                        {
                                ret = result.getString(
                                        styi);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }

        /**
         * SCHSTARTDATE of the scheduler order row with this order id, as text. With several rows
         * the last one read wins; no row or an error gives null.
         */
        public static String getScheduledDateForOrder(String oid)
        {
                String ret = null;

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String date = "SCHSTARTDATE";
                        String sql =
                                "select " + date + " from " +
                                IMEnvBase.getEnv("SCHEDULERORDERTBL") +
                                " where ORDERID " + "='" + oid + "'";

                        Helper.DEBUG("query: " + sql);
                        ResultSet result = stmt.executeQuery(
                                sql);
                        while (result.next())
                        {
                                ret = result.getString(
                                        date);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }


        /**
         * Same lookup for SCHSTARTTIME.
         */
        public static String getScheduledTimeForOrder(String oid)
        {
                String ret = null;

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String time = "SCHSTARTTIME";
                        String sql =
                                "select " + time + " from " +
                                IMEnvBase.getEnv("SCHEDULERORDERTBL") +
                                " where ORDERID " + "='" + oid + "'";

                        Helper.DEBUG("query: " + sql);
                        ResultSet result = stmt.executeQuery(
                                sql);
                        while (result.next())
                        {
                                ret = result.getString(
                                        time);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }

        /**
         * STYDATE of the study row with this UID, bound as a parameter; null when the row is
         * missing or the query fails.
         */
        public static String getScheduledDateForStudy(String uid)
        {
                String ret = null;

                try
                {
                        String sdate = "STYDATE";
                        String sql =
                                "select " + sdate + " from " +
                                IMEnvBase.getEnv("STUDYTBL") +
                                " where STYIUID=?";

                        Helper.DEBUG("query: " + sql);
                        PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                        stmt.setString(1, uid);
                        ResultSet result = stmt.executeQuery();
                        while (result.next())
                        {
                                ret = result.getString(
                                        sdate);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }


        /**
         * Same lookup for STYTIME.
         */
        public static String getScheduledTimeForStudy(String uid)
        {
                String ret = null;

                try
                {
                        String stime = "STYTIME";
                        String sql =
                                "select " + stime + " from " +
                                IMEnvBase.getEnv("STUDYTBL") +
                                " where STYIUID=?";

                        Helper.DEBUG("query: " + sql);
                        PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                        stmt.setString(1, uid);
                        ResultSet result = stmt.executeQuery();
                        while (result.next())
                        {
                                ret = result.getString(
                                        stime);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }


        /**
         * THEDATE of the study row with this UID; null when the row is missing or the query fails.
         */
        public static String getScheduledDateForPACSOrder(String uid)
        {
                String ret = null;

                try
                {
                        String sdate = "THEDATE";
                        String sql =
                                "select " + sdate + " from " +
                                IMEnvBase.getEnv("STUDYTBL") +
                                " where STYIUID=?";

                        Helper.DEBUG("query: " + sql);
                        PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                        stmt.setString(1, uid);
                        ResultSet result = stmt.executeQuery();
                        while (result.next())
                        {
                                ret = result.getString(
                                        sdate);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }

        /**
         * THETIME of the same study row.
         */
        public static String getScheduledTimeForPACSOrder(String uid)
        {
                String ret = null;

                try
                {
                        String stime = "THETIME";
                        String sql =
                                "select " + stime + " from " +
                                IMEnvBase.getEnv("STUDYTBL") +
                                " where STYIUID=?";

                        Helper.DEBUG("query: " + sql);
                        PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                        stmt.setString(1, uid);
                        ResultSet result = stmt.executeQuery();
                        while (result.next())
                        {
                                ret = result.getString(
                                        stime);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }


        /**
         * PSTYIUID of the study row with this UID; null when the row is missing or the query
         * fails.
         */
        public static String getProposedStudyUIDForPACSOrder(String uid)
        {
                String ret = null;

                try
                {
                        String pstyi = "PSTYIUID";
                        String sql =
                                "select " + pstyi + " from " +
                                IMEnvBase.getEnv("STUDYTBL") +
                                " where STYIUID=?";

                        Helper.DEBUG("query: " + sql);
                        PreparedStatement stmt = IMEnv.getDB().prepareStatement(sql);
                        stmt.setString(1, uid);
                        ResultSet result = stmt.executeQuery();
                        while (result.next())
                        {
                                ret = result.getString(
                                        pstyi);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }




        /**
         * Deletes the numbered temp files of an upload: path/base_i plus the original extension,
         * for i from 0 up to howmuch minus 1, where base is getBaseName of origName. origName
         * scan.jpg, path /tmp/up and howmuch 2 delete /tmp/up/scan_0.jpg and /tmp/up/scan_1.jpg.
         * Failures are logged and the loop goes on; howmuch of 0 or less deletes nothing.
         */
        public static void deleteTempsByName(String origName,String path,int howmuch)
        {
		String ext=getExtension(origName);
		String base=path+"/"+getBaseName(origName);
		for(int i=0;i<howmuch;i++)
		{
			String delname=base+"_"+i+ext;
			File todel=new File(delname);
			if(!todel.delete())
			{
				Helper.ERRORLOG("DicomUpload","Couldn't delete temp file:"+delname);
			}
		}
        }

        /**
         * Returns DOCTYPENAME of the doctype row whose column for the given logical field name
         * holds yes; with several such rows the last one read wins. Returns an empty string when
         * there is none or the query fails.
         */
        public static String getDefaultDoctypeName(String field)
        {
                Statement stmt = null;
                ResultSet rs =null;
                String ret="";
                String query="select DOCTYPENAME from "+
                    IMEnvBase.getEnv("DOCTYPETBL")+" where "+
                    IMBaseFieldManager.staticGetDbName(field)+" = 'yes'";

                try
                {
                        stmt=IMEnv.getDB().createStatement();
                        rs=stmt.executeQuery(query);
                        while(rs.next())
                        {
                                ret=rs.getString("DOCTYPENAME");
                        }
                        stmt.close();
                }
                catch(SQLException sqle)
                {
                        Helper.ERRORLOG("SQL Exception, query:"+query+" Exception:"+
                            Helper.throwable2String(sqle));
                        return "";
                }

                return ret;
        }

        /**
         * DTSN of the doctype row with this id, which getSeriesNumber uses as its hexadecimal
         * start; null when there is no row or the query fails.
         */
        public static String getDoctypeSeriesNumberFromID(String dtid)
        {
                String ret = null;

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String dsn = IMBaseFieldManager.staticGetDbName("DTSN");
                        String sql =
                                "select "+dsn+ " from " +
                                IMEnvBase.getEnv("DOCTYPETBL") +
                                " where "+IMBaseFieldManager.staticGetDbName("DTUI") + "='" + dtid + "'";


                        Helper.DEBUG("query: " + sql);
                        ResultSet result = stmt.executeQuery(
                                sql);
                        while (result.next())
                        {
                                ret = result.getString(
                                        dsn);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }

    /**
     * Doctype id for a display name; the last row read wins, and none or an error gives null.
     */
    public static String getDoctypeIDFromDisplayName(String doctypedisp)
    {
        String ret = null;

        try
        {
            Statement stmt = IMEnv.getDB().createStatement();
            String dui = IMBaseFieldManager.staticGetDbName("DTUI");
            String sql =
                "select " + dui + " from " +
                IMEnvBase.getEnv("DOCTYPETBL") +
                " where " +
                IMBaseFieldManager.staticGetDbName("DTNA") + "='" +
                doctypedisp + "'";

            Helper.DEBUG("getDoctypeIDFromDisplayName", "query: " + sql);
            ResultSet result = stmt.executeQuery(
                sql);
            while (result.next())
            {
                ret = result.getString(
                    dui);
            }
            stmt.close();
        }
        catch (SQLException e)
        {
            Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
        }
        return ret;
   }



        /**
         * Display name for a doctype id; none or an error gives null.
         */
        public static String getDoctypeDisplayNameFromID(String dtid)
        {
                String ret = null;

                try
                {
                        Statement stmt = IMEnv.getDB().createStatement();
                        String dna = IMBaseFieldManager.staticGetDbName("DTNA");
                        String sql =
                                "select "+dna+ " from " +
                                IMEnvBase.getEnv("DOCTYPETBL") +
                                " where "+IMBaseFieldManager.staticGetDbName("DTUI") + "='" + dtid + "'";


                        Helper.DEBUG("query: " + sql);
                        ResultSet result = stmt.executeQuery(
                                sql);
                        while (result.next())
                        {
                                ret = result.getString(
                                        dna);
                        }
                        stmt.close();
                }
                catch (SQLException e)
                {
                        Helper.ERRORLOG("MySQL EXCEPTION:" + Helper.throwable2String(e));
                }

                return ret;
        }

       /**
        * Stores doctype as the text of the sidecar fileName._doctype_; a null or empty doctype, or
        * a null file name, writes nothing.
        */
       public static void createDocType(String fileName,String doctype)
       {
               if(doctype==null || "".equals(doctype) || fileName==null)
               {
                       Helper.DEBUG("No doctype creation, fileName:"+fileName+ " doctype:"+doctype);
                       return;
               }
               Helper.writeTextFile(fileName+AttachmentManager.DOCTYPE_POSTFIX,doctype);
       }


        /**
         * Returns null when no doctype is defined.
         */
        public static String getDocType(String fileName)
        {
                if(fileName==null)
                {
                        Helper.DEBUG("No doctype reading, fileName is null");
                        return null;
                }

                // A multi-page directory has no sidecar of its own, so its first page's sidecar is
                // read instead: root/order/42/scan gives root/order/42/scan/scan#1.jpg._doctype_.
                // A set whose first page was stored with another extension therefore reads as
                // null.
                if(AttachmentManager.isMultipleAbs(fileName))
                {
                        String firstFileName=getRelativeName(fileName);
                        if(firstFileName==null)
                        {
                                Helper.ERRORLOG("firstfilename is null!");
                        }
                        else
                        {
                                fileName+="/"+firstFileName+"#1.jpg";
                        }
                }

                String fullFileName=fileName+DOCTYPE_POSTFIX;

                if(!new File(fullFileName).exists())
                {
                        Helper.DEBUG("No doctype reading, file not exists:"+fullFileName);
                        return null;
                }

                return Helper.readTextFile(fullFileName);
        }

            /**
             * Removes fileName._doctype_. A missing sidecar or a failed delete is only logged, so
             * callers can run this for files that may have no sidecar.
             */
            public static void deleteDocType(String fileName)
            {
                    if(fileName==null)
                    {
                            Helper.DEBUG("No doctype deleting, fileName is null");
                            return;
                    }

                    File f= new File(fileName+DOCTYPE_POSTFIX);

                    if(!f.delete())
                    {
                            Helper.DEBUG("No doctype deleting, file not exists:"+fileName+DOCTYPE_POSTFIX);
                    }
            }

			/**
			 * Resolves access to a doctype at a UI location in three levels: the user's entry,
			 * then the entry for the user's group from the access table, then the doctype's system
			 * default. A user or group value equal to default defers to the next level. Each
			 * LOCATION picks its own column triple: QUICKVIEW uses DTA1, DGAC and DUA1, and the
			 * others use DTA2 to DTA7 with matching group and user columns. Without a userId, only
			 * the system default is used. For example, at ATTACHMENTS a user value of default and
			 * a group value of hidden give HIDDEN.
			 */
			public static ACCESS getAccess(String doctype, String userId, LOCATION location)
			{
					if(location == null)
					{
						Helper.ERRORLOG("location is NULL!");
						return DEFAULT_DOCTYPE_ACCESS;
					}

					if(doctype == null)
					{
						doctype = DEFAULT_DOCTYPE;
					}

					String dtsysdefault=null;
					String dtuser=null;
					String dtgroup=null;
					String dtfield=null;
					String dtgroupfield=null;
					String dtuserfield=null;
					String dtid=null;
					String userGroup=null;
					String dtidfield=IMBaseFieldManager.staticGetDbName("DTID");
					String dtuifield=IMBaseFieldManager.staticGetDbName("DTUI");
					if(LOCATION.QUICKVIEW.equals(location))
					{
							dtfield="DTA1";
							dtgroupfield="DGAC";
							dtuserfield="DUA1";
					}
					else
					if(LOCATION.ATTACHMENTS.equals(location))
					{
							dtfield="DTA2";
							dtgroupfield="DGA2";
							dtuserfield="DUA2";
					}
					else
					if(LOCATION.REPORTPANEL.equals(location))
					{
							dtfield="DTA3";
							dtgroupfield="DGA3";
							dtuserfield="DUA3";
					}
					else
					if(LOCATION.THUMBNAILPANEL.equals(location))
					{
							dtfield="DTA4";
							dtgroupfield="DGA4";
							dtuserfield="DUA4";
					}
					else
					if(LOCATION.PATIENTFOLDER.equals(location))
					{
							dtfield="DTA5";
							dtgroupfield="DGA5";
							dtuserfield="DUA5";
					}
					else
					if(LOCATION.SCHEDULERORDER.equals(location))
					{
							dtfield="DTA6";
							dtgroupfield="DGA6";
							dtuserfield="DUA6";
					}
					else
					if(LOCATION.SCHEDULERPATIENT.equals(location))
					{
							dtfield="DTA7";
							dtgroupfield="DGA7";
							dtuserfield="DUA7";
					}
					else
					{
							Helper.ERRORLOG("Undefined location!");
							return DEFAULT_DOCTYPE_ACCESS;
					}

					String doctypetbl=IMEnvBase.getEnv("DOCTYPETBL");
					String doctypeusertbl=IMEnvBase.getEnv("DOCTYPEUSERTBL");
					String doctypegrouptbl=IMEnvBase.getEnv("DOCTYPEGROUPTBL");
					String query="SELECT * FROM "+doctypetbl+" WHERE "+dtuifield+"=?";
					// try-with-resources closes the statement and with it the result set; an SQL
					// error here or in any later lookup gives YES.
					try (PreparedStatement ps=IMEnv.getDB().prepareStatement(query))
					{
						ps.setString(1,doctype);
						ResultSet rs=ps.executeQuery();
						if(rs.next())
						{
							dtid=rs.getString(dtidfield);
							dtsysdefault=rs.getString(IMBaseFieldManager.staticGetDbName(dtfield));
						}
					}
					catch(SQLException e)
					{
						Helper.ERRORLOG("SQL EXCEPTION: "+ Helper.throwable2String(e));
						return DEFAULT_DOCTYPE_ACCESS;
					}
					// A doctype with no row in the doctype table cannot be resolved, so YES is
					// returned.
					if(dtid == null)
					{
						Helper.ERRORLOG("Undefined doctype!");
						return DEFAULT_DOCTYPE_ACCESS;
					}

					if(userId != null)
					{
							dtuserfield=IMBaseFieldManager.staticGetDbName(dtuserfield);
							query="SELECT "+dtuserfield+" FROM "+doctypeusertbl+" WHERE "+IMBaseFieldManager.staticGetDbName("DUDT")+"=? AND "+IMBaseFieldManager.staticGetDbName("DUNA")+"=?";
							try (PreparedStatement ps=IMEnv.getDB().prepareStatement(query))
							{
									ps.setString(1,dtid);
									ps.setString(2,userId);
									ResultSet rs=ps.executeQuery();
									if(rs.next())
									{
										dtuser=rs.getString(dtuserfield);
									}
							}
							catch(SQLException e)
							{
								Helper.ERRORLOG("SQL EXCEPTION: "+ Helper.throwable2String(e));
								return DEFAULT_DOCTYPE_ACCESS;
							}

							if(dtuser!=null && !dtuser.equals(ACCESS.DEFAULT.getLabel()))
							{
									// Stored labels are upper-cased into constant names, so yes
									// becomes YES; a label that matches no constant makes valueOf
									// throw IllegalArgumentException.
									return ACCESS.valueOf(dtuser.toUpperCase());
							}

							// The group comes from the AGROUP column of the access table row for
							// this user.
							query="SELECT AGROUP FROM "+IMEnvBase.getEnv("ACCESSTBL")+" WHERE ID=?";
							try (PreparedStatement ps=IMEnv.getDB().prepareStatement(query))
							{
									ps.setString(1,userId);
									ResultSet rs=ps.executeQuery();
									if(rs.next())
									{
										userGroup=rs.getString("AGROUP");
									}
							}
							catch(SQLException e)
							{
								Helper.ERRORLOG("SQL EXCEPTION: "+ Helper.throwable2String(e));
								return DEFAULT_DOCTYPE_ACCESS;
							}

							if(userGroup!=null)
							{
									dtgroupfield=IMBaseFieldManager.staticGetDbName(dtgroupfield);
									query="SELECT "+dtgroupfield+" FROM "+doctypegrouptbl+" WHERE "+IMBaseFieldManager.staticGetDbName("DGDT")+"=? AND "+IMBaseFieldManager.staticGetDbName("DGNA")+"=?";
									try (PreparedStatement ps=IMEnv.getDB().prepareStatement(query))
									{
											ps.setString(1,dtid);
											ps.setString(2,userGroup);
											ResultSet rs=ps.executeQuery();
											if(rs.next())
											{
												dtgroup=rs.getString(dtgroupfield);
											}
									}
									catch(SQLException e)
									{
										Helper.ERRORLOG("SQL EXCEPTION: "+ Helper.throwable2String(e));
										return DEFAULT_DOCTYPE_ACCESS;
									}
							}
							// dtgroup stays null when the user has no group or the group has no
							// row, so resolution falls through to the system default.
							if(dtgroup != null && !dtgroup.equals(ACCESS.DEFAULT.getLabel()))
							{
									return ACCESS.valueOf(dtgroup.toUpperCase());
							}
					}
					if(dtsysdefault==null)
					{
						Helper.ERRORLOG("Undefined system default access!");
						return (DEFAULT_DOCTYPE_ACCESS);
					}

					return (ACCESS.valueOf(dtsysdefault.toUpperCase()));
			}


			/**
			 * Lists every doctype whose access for user at loc is not YES, as id:label pairs
			 * joined by |, such as 3:no|7:hidden. All YES gives an empty string, and so does any
			 * exception. getAccess runs its queries once for each doctype row.
			 */
			public static String getAccessInfoForDoctypes(String userId, LOCATION loc)
			{
				String doctypetbl=IMEnvBase.getEnv("DOCTYPETBL");
				String query="SELECT "+IMBaseFieldManager.staticGetDbName("DTUI")+" FROM "+doctypetbl;
				try
				{
					String ret="";
					ResultSet rs=IMEnv.getDB().prepareStatement(query).executeQuery();
					while(rs.next())
					{
							String doctype=rs.getString(IMBaseFieldManager.staticGetDbName("DTUI"));
							ACCESS acc=getAccess(doctype, userId, loc);
							if(!ACCESS.YES.equals(acc))
							{
								ret+="|"+doctype+":"+acc.getLabel();
							}
					}
					if(ret.length() > 0)
					{
						// Drops the leading | the loop puts before the first pair.
						ret=ret.substring(1);
					}
					return ret;
				}
				catch(Throwable t)
				{
					Helper.ERRORLOG("Exception:"+Helper.throwable2String(t));
					return "";
				}
			}

            /**
             * Rewrites the doctype sidecars for an absolute path: for a directory, one sidecar
             * beside each listed page; otherwise the single file's sidecar. A null or empty
             * doctype writes nothing, so this cannot clear a doctype.
             */
            public static void changeDocType(String relPath,String doctype)
            {
                if(AttachmentManager.isMultipleAbs(relPath))
				{
					String[] dirImages = AttachmentManager.getNamesMultipleAbs(relPath);
					if(dirImages != null)
					{
						for(int i=0;i<dirImages.length;i++)
						{
							AttachmentManager.createDocType(
									relPath + "/" + dirImages[i],
									doctype);
						}
					}
                }
                else
                {
                    AttachmentManager.createDocType(relPath,doctype);
                }
            }

			/**
			 * Fetches a generic attachment where it is held, using uid as the order id of the
			 * generic directory. With searchTower, the study's SourceDevice decides, as in
			 * rmiGetSchedulerAttachmentCount. Without it, a device with a scheduler answers
			 * locally, a device with a scheduler above asks its parent, and any other device gives
			 * null.
			 */
			public static SchedulerAttachment rmiGetGenericAttachment(RMISubstitute.RMIContext ctx, String uid, Boolean searchTower, String adhocname)
			throws IMException, SQLException, IOException, ClassNotFoundException
			{
					if(searchTower.booleanValue())
					{
						StoreState curCaseState = new StoreState(uid);
						curCaseState.load();
						String sourceDevice = curCaseState.getAttribute("SourceDevice");
						if(sourceDevice == null) return null;
						if(DotcomConfig.selfId().equals(sourceDevice))
						{
								return getGenericAttachment(uid,adhocname);
						}
						else
						{
							if(DotcomConfig.getConfig().getDevice(sourceDevice)==null)
							{
								throw new IMException("Device "+sourceDevice+" not found in hierarchy");
							}
							return (SchedulerAttachment)RMISubstitute.invokeThere(ctx,DotcomConfig.getConfig().getServerNameTowards(sourceDevice),AttachmentManager.class,"rmiGetGenericAttachment",new Object[]{uid,searchTower,adhocname});
						}
					}
					if(DotcomConfig.selfDevice().hasScheduler())
					{
							return getGenericAttachment(uid,adhocname);
					}

					if(DotcomConfig.getConfig().hasSchedulerAbove())
					{
							// invoke for parent
							return (SchedulerAttachment)RMISubstitute.invokeThere(ctx,DotcomConfig.selfParent(),AttachmentManager.class,"rmiGetGenericAttachment",new Object[]{uid,searchTower,adhocname});
					}
					return null;
			}

		/**
		 * Returns a study's attachment by name from either store. source must be exactly SCHEDULER
		 * or PACS, because valueOf throws on any other text. SCHEDULER goes through
		 * rmiGetGenericAttachment, with localOnly as searchTower, and any exception becomes null.
		 * PACS looks the name up in the object table among rows matching the attachment clause and
		 * builds the frames from the first row.
		 */
		public static Attachment getAttachment(IMSession s, String studyuid, boolean localOnly, String adhocname, String source)
		throws SQLException, IMException
		{
			STORAGE_TYPE st=STORAGE_TYPE.valueOf(source);
			Helper.DEBUG("called");
			if(st==STORAGE_TYPE.SCHEDULER)
			{
				try
				{
						return rmiGetGenericAttachment(null,studyuid,new Boolean(localOnly),adhocname);
				}
				catch(Exception e)
				{
					Helper.ERRORLOG("rmiGetGenericAttachment",Helper.throwable2String(e));
					return null;
				}
			}

			String attachmentClause=IMTypeATNM.isAttachmentClause();
			String query="SELECT DISTINCT IMNUMBER, FNAME, SOPIUID, SOPCLUID, NOOFFRAMES, DOCTYPE, ICOLUMNS, IROWS from "+
					IMEnvBase.getEnv("OBJECTTBL")+" WHERE STYIUID=? AND FNAME=? AND "+attachmentClause;
			PreparedStatement ps=IMEnv.getDB().prepareStatement(query);
			ps.setString(1,studyuid);
			ps.setString(2,adhocname);
			ResultSet rs=ps.executeQuery();
			Helper.DEBUG("query:"+query);
			if(!rs.next())
			{
				ps.close();
				Helper.DEBUG("no result!");
				return null;
			}

			String localLoc=RedirectToolbox.getRedirectForStudy(s,studyuid);
			String localPath=localLoc==null?"":localLoc;

			String doctype=rs.getString("DOCTYPE");
			String sopcluid=rs.getString("SOPCLUID");
			String sopiuid=rs.getString("SOPIUID");

			// Rows with this SOP class UID become a single PDF frame. All others become JPEG with
			// one frame per NOOFFRAMES, numbered from 1, unlike the 0-based scheduler frames. A
			// NULL frame count reads as 0 through getInt and gives no frames.
			if(sopcluid.equals("1.2.840.10008.5.1.4.1.1.104.1"))
	 		{
					ps.close();
					return new PACSAttachment(studyuid,adhocname,TYPE.PDF,doctype,new PacsPdfFrame(studyuid,adhocname,sopiuid));
			}
			int noframes=rs.getInt("NOOFFRAMES");
			int cols=rs.getInt("ICOLUMNS");
			int rows=rs.getInt("IROWS");
			ps.close();
			PACSAttachment pa=new PACSAttachment(studyuid,adhocname,TYPE.JPEG,doctype,cols,rows);
			for(int i=1;i<=noframes;i++)
			{
					pa.addFrame(new PacsJpegFrame(i,studyuid,adhocname,sopiuid));
			}
			return pa;
		}

		public static String getAdminDir()
		{
			return m_admindirroot;
		}


        /** Kind of an attachment file. */
        public enum TYPE
        {
                PDF, JPEG
        }

        /** Access to a doctype at a location, as stored in the doctype tables. */
        public enum ACCESS
        {
                /**
                 * In getAccess, a user or group entry equal to DEFAULT's label defers to the next
                 * level, while YES is the fallback when nothing can be read.
                 */
                YES, NO, HIDDEN, DEFAULT;

                /** The lower-case word stored in the doctype tables. */
                public String getLabel()
                {
                        return name().toLowerCase();
                }
        }

        /** Places of the user interface where attachments are shown. */
        public enum LOCATION
        {
                /**
                 * Each constant selects its own column triple in getAccess, from the first triple
                 * for QUICKVIEW to the seventh for SCHEDULERPATIENT.
                 */
                QUICKVIEW, ATTACHMENTS, REPORTPANEL, THUMBNAILPANEL,
                PATIENTFOLDER, SCHEDULERORDER, SCHEDULERPATIENT
        }

        /** Where an attachment is kept. */
        public enum STORAGE_TYPE
        {
                /**
                 * getAttachment converts its source argument with valueOf, so the text must equal
                 * one of these names exactly.
                 */
                SCHEDULER, PACS
        }

        /** One attachment file (or one frame of it) to be attached to a study. */
        public static class AttFile implements java.io.Serializable
        {
                private String m_name;
                /**
                 * Frame index within a multi-page attachment, or -1 for a whole file, as set by
                 * the four-argument constructor.
                 */
                private int m_frameNum;
                private TYPE m_type;
                private String m_docType;
                /**
                 * Absolute path of the file or, for a frame, of the page file inside the set's
                 * directory.
                 */
                private String m_absFileName;

                public AttFile(String name, int frameNum, TYPE type, String docType, String absFileName)
                {
                        m_name = name;
                        m_frameNum = frameNum;
                        m_type = type;
                        m_docType = docType;
                        m_absFileName = absFileName;
                }

                public AttFile(String name, TYPE type, String docType, String absFileName)
                {
                        this(name, -1, type, docType, absFileName);
                }

                public String getName()
                {
                        return m_name;
                }

                public int getFrameNum()
                {
                        return m_frameNum;
                }

                public TYPE getType()
                {
                        return m_type;
                }

                public String getDocType()
                {
                        return m_docType;
                }

                public String getAbsFileName()
                {
                        return m_absFileName;
                }
        }

        /** UID and number of a new attachment series. */
        public static class AttachmentSeries implements java.io.Serializable
        {
                private String m_uid;
                /**
                 * Series number as an int, parsed from the hexadecimal text returned by
                 * getSeriesNumber.
                 */
                private int m_number;

                public AttachmentSeries(String uid, int number)
                {
                        m_uid = uid;
                        m_number = number;
                }

                public String getUID()
                {
                        return m_uid;
                }

                public int getNumber()
                {
                        return m_number;
                }
        }
}
