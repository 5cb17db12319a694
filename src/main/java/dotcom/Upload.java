/*
 * Builds and sends a file upload to a peer device as a network script. parseArguments turns
 * command-line options into properties under the keys file, hostid, script, scriptArgs, resource,
 * refType and refId, and every later method reads those same keys. runCommand posts a multipart
 * request to "/dotcom/proliferate.jsp" on the device through Dotcom.getMultipartHttpPage and maps
 * the reply to an exit code. cleanup releases a ReferenceCounter entry tied to the upload, and
 * getResources names the device resource the job uses.
 */
package dotcom;

import mellevex.dotcom.Dotcom;
import mellevex.imsession.IMEnvBase;
import mellevex.taskd.IMNetScript;
import mellevex.taskd.IMScriptContext;
import mellevex.util.GetOpt;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.ReferenceCounter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Upload extends IMNetScript
{
    /** Returns the hostid property. */
    protected String getPeer(Properties params)
    {
        return params.getProperty("hostid");
    }

    /**
     * Returns false on null args, an unrecognised option, a non-zero GetOpt error or any thrown
     * exception; properties set before the failure stay in props.
     */
    protected boolean parseArguments(String[] args,Properties props)
    {
        if ( args == null ) return false;

        boolean success = true;
        try {
            // Each letter followed by a colon takes an argument, so all seven options carry a
            // value.
            GetOpt opt = new GetOpt(args , "f:H:r:a:S:R:I:");
            String arg;
            // Each -a value is prefixed with a newline, so "-a x -a y" builds "\nx\ny" and
            // substring(1) below stores "x\ny" as scriptArgs.
            StringBuffer sb = new StringBuffer();
            while ((arg = opt.getNextOption()) != null) {
                if ("f".equals(arg))
                    props.setProperty("file",opt.getArgument());
                else if ("H".equals(arg))
                    props.setProperty("hostid",opt.getArgument());
                else if ("r".equals(arg))
                    props.setProperty("script",opt.getArgument());
                else if ("a".equals(arg))
                    sb.append("\n").append(opt.getArgument());
                else if ("S".equals(arg)) 
                    props.setProperty("resource", opt.getArgument());
                else if ("R".equals(arg)) 
                    props.setProperty("refType", opt.getArgument());
                else if ("I".equals(arg)) 
                    props.setProperty("refId", opt.getArgument());
                else
                    success = false;
            }

            if ( sb.length() > 0 )
                props.setProperty("scriptArgs",sb.substring(1));

            // Checked after the loop, so a GetOpt error fails the parse even when every option
            // seen was known.
            if (0 != opt.getError())
                success = false;
        }
        catch (Throwable e) {
            Helper.DEBUG("Upload","Exception in parseArguments() " + Helper.throwable2String(e));
            success = false;
        }

        return success;
    }


    /**
     * Returns -1 when the file or device id is missing, 0 when the peer answers OK or NEWER, and 1
     * on a null reply, any other reply or an exception.
     */
    protected int runCommand(Properties props,int ticketId,IMScriptContext context)
    {
        String deviceId = props.getProperty("hostid");
        String fileName = props.getProperty("file");
        String scriptName = props.getProperty("script");
        String scriptArgs = props.getProperty("scriptArgs");

        if ( fileName == null || deviceId == null ) {
            Helper.ERRORLOG("Upload","Argument error: file name (" + fileName + ") or device ID (" + deviceId + ") is missing");
            return -1;
        }

        MultipartRequest mpRequest = new MultipartRequest();
        File file = new File(fileName);
        // The file body and its modification time are attached only if the path exists here; cName
        // below is sent either way.
        if ( file.exists() ) {
            mpRequest.addParam("cFile",fileName, 1);
            mpRequest.addParam("cDate", Helper.longToDateTime(file.lastModified()),
                               0);
        }

        // Paths under HOME are sent relative to it, e.g. with HOME=/home/u, "/home/u/data/a.txt"
        // becomes "data/a.txt"; other paths are sent unchanged.
        String home = IMEnvBase.getEnv("HOME");
        String shortName = fileName;
        if ( fileName.startsWith(home + "/") )
            shortName = fileName.substring(home.length() + 1);

        mpRequest.addParam("cName",shortName,0);
        if ( scriptName != null ) {
            String shortScript = scriptName;
            if ( scriptName.startsWith(home + "/") )
                shortScript = scriptName.substring(home.length() + 1);

            mpRequest.addParam("cScript",shortScript,0);
        }

        if ( scriptArgs != null ) 
            mpRequest.addParam("cParams",scriptArgs,0);

        // Stays null when there is no script context; otherwise the context adds its job data for
        // the request.
        Properties jobContext = null;
        if ( context != null ) {
            jobContext = new Properties();
            context.addJobContextTo(jobContext);
        }

        try {
            String res = Dotcom.getMultipartHttpPage(deviceId,
                                                 "/dotcom/proliferate.jsp",
                                                 mpRequest,
                                                 jobContext, null);
            if ( res == null )
                return 1;

            // Trimmed so trailing whitespace or newlines in the page body do not stop the exact
            // OK/NEWER match.
            res = res.trim();
            
            if ( "OK".equals(res) ) {
                Helper.INFOLOG("Upload: " + fileName + " has been uploaded to " + deviceId);
                return 0;
            } 

            // NEWER is also treated as success and only marked in the log.
            if ( "NEWER".equals(res) ) {
                Helper.INFOLOG("Upload: " + fileName + " has been uploaded to " + deviceId + " [there was newer]");
                return 0;
            }
        }
        catch (Throwable e) {
            Helper.ERRORLOG("Upload","Uplading " + fileName + " to " + deviceId + " FAILED [" + Helper.throwable2String(e) + "]");
            return 1;
        }

        // Reached for any non-null reply other than OK or NEWER.
        Helper.ERRORLOG("Upload","Uplading " + fileName + " to " + deviceId + " FAILED");
        return 1;
    }

    /** Returns the study for column 1PST, otherwise the inherited value. */
    @Override
    protected String getProperty(String colid,Properties props)
    {
        if ( "1PST".equals(colid) ) 
            return props.getProperty("study", "Unknown study");
        else
            return super.getProperty(colid, props);
    }

    /**
     * Does nothing unless refType is set; refId falls back to the file's base name, e.g.
     * "/tmp/x/a.dcm" gives "a.dcm", and the reference is removed under "uploadto_" plus the device
     * id.
     */
    protected void cleanup(Properties props)
    {
        // just remove reference if there's reference properties for us
        String refType = props.getProperty("refType");
        if ( refType == null )
            return;

        String deviceId = props.getProperty("hostid");
        String refId = props.getProperty("refId");

        if ( refId == null ) {
            String fileName = props.getProperty("file");
            if ( fileName != null )
                refId = new File(fileName).getName();
        }

        // Without both an id and a device there is no key to release, so nothing is removed.
        if ( refId == null || deviceId == null )
            return;

        ReferenceCounter.removeReference(refType,refId,"uploadto_" + deviceId);
    }

    protected String getDisplayName(Properties props)
    {
        return "Uploading file to peer";
    }
    
    /**
     * With hostid D1 and resource X the list is ["System.NET.Devices:D1", "System.X"]; with no
     * hostid the first entry is just "System".
     */
    protected List<String> getResources(Properties props)
    {
        String deviceId = getPeer(props);
        String resource = props.getProperty("resource");
        
        ArrayList res = new ArrayList();
        res.add(( deviceId == null ? "System" : "System.NET.Devices:" + deviceId));
        if (null != resource)
            res.add("System." + resource);
        return res;
    }

    /**
     * Absent properties print as "null".
     */
    protected String toPrintString(Properties props)
    {
        String deviceId = props.getProperty("hostid");
        String fileName = props.getProperty("file");
        return "uploads " + fileName + " to "  + deviceId;
    }

}
