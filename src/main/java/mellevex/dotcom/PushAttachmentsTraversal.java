/*
 * Carries a study, order id, target device and list of attachment files hop by hop toward the
 * target device, where each file is attached to the study. addParams writes these fields into the
 * outgoing multipart request under cStudy, cOrder, cTarget, cNumAttachments and the indexed
 * cName_i, cDocType_i, cAttType_i, cAttFile_i and cFrameNum_i names, and readParams rebuilds them
 * from the same names on the receiving side, so the two must stay in step. getChildren picks one
 * next hop from the DotcomConfig route toward the target, and amILeaf is true when this node's id
 * equals the target. On the finished call doJob runs an attach command per file and returns one
 * result line per file followed by DONE.
 */
package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.jsputil.AttachmentManager;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RunCommandResult;

import java.io.IOException;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Pushes attachments toward a target device, where they are attached to the
 * study.
 */
public class PushAttachmentsTraversal extends DotcomTraversal {
    String m_study;
    String m_orderid;
    String m_targetDevice;
    /**
     * List order sets the index i used for the per-file request parameters.
     */
    Vector<AttachmentManager.AttFile> m_attachments;

    protected PushAttachmentsTraversal() {
    }

    /**
     * Constructs a job for pushing attachments.
     */
    public PushAttachmentsTraversal(String study, String orderid, String targetDevice, Vector<AttachmentManager.AttFile> attachments) {
        m_study = study;
        m_orderid = orderid;
        m_targetDevice = targetDevice;
        m_attachments = attachments;
    }

    protected boolean amILeaf() {
        return DotcomConfig.selfId().equals(m_targetDevice);
    }

    /**
     * Only the finished call does work; earlier calls return null.
     */
    protected String doJob(IMSession is, boolean finished, boolean pullPhase) {
        if (!finished)
            return null;

        StringBuffer sb = new StringBuffer();
        /* Maps the (file) name to its series UID and Number */
        TreeMap<String, AttachmentManager.AttachmentSeries> seriesMap = new TreeMap<String, AttachmentManager.AttachmentSeries>(); 
        Vector cmdVector = new Vector();
        // Stays -1 until a series is allocated in this call, so only the first new name asks
        // genAttachmentSeries for a number.
        int curAttSeries = -1;
        for (AttachmentManager.AttFile attFile : m_attachments) {
            cmdVector.clear();
            String name = attFile.getName();
            AttachmentManager.AttachmentSeries attSeries = seriesMap.get(name);
            if (attSeries == null){ // we should create a new SeriesUID for this file.
                try {
                    if (curAttSeries == -1) { // We didn't generate a new number yet
                        attSeries = AttachmentManager.genAttachmentSeries(m_study, attFile.getDocType());
                        curAttSeries = attSeries.getNumber();
                    } else { // Let's use the next number to series number.
                        // Later names take consecutive numbers with fresh UIDs, e.g. a first
                        // series numbered 5 makes the next two distinct names 6 and 7.
                        curAttSeries++;
                        attSeries = new AttachmentManager.AttachmentSeries(AttachmentManager.genSeriesUID(), curAttSeries);
                    }
                    seriesMap.put(name, attSeries);
                } catch (Exception e) {
                    Helper.ERRORLOG("PushAttachments", "Series UID or Number could not be generated");
                    sb.append("RESULT:ERROR:" + name + "\n");
                    continue;
                }
            }

            // Building the command
            if (attFile.getType() == AttachmentManager.TYPE.PDF) {
                cmdVector.add(IMEnvBase.getEnv("SR_HOME") + "/bin/attachPdf");
                cmdVector.add("+t");
                cmdVector.add("ScannedPDF");
            } else {
                cmdVector.add(IMEnvBase.getEnv("SR_HOME") + "/bin/attachSC");
                cmdVector.add("+d");
                cmdVector.add("ScannedJPEGImage"); 
            }
            cmdVector.add("-s");
            cmdVector.add(m_study);
            cmdVector.add("-e");
            cmdVector.add(attSeries.getUID());
            cmdVector.add("-n");
            cmdVector.add(attSeries.getNumber()+"");
            // The -t option is passed only when the file has a document type.
            if(attFile.getDocType()!=null){
                cmdVector.add("-t");
                cmdVector.add(attFile.getDocType());
            }
            cmdVector.add(attFile.getAbsFileName()); // attach file here
            
            Helper.DEBUG("PushAttachments", "Command (PDF): " + cmdVector.toString());
            // A non-zero exit gives an ERROR line for that file and the loop carries on, so the
            // reply may read "RESULT:OK:a.pdf\nRESULT:ERROR:b.jpg\nDONE\n".
            RunCommandResult rcmdRes = Helper.runCommandEx((String[]) cmdVector.toArray(new String[0]), null);
            if (rcmdRes.getExitCode() != 0) {
                Helper.ERRORLOG("Couldn't execute command: " + cmdVector.toString() + ", Error message: "
                        + rcmdRes.getError());
                sb.append("RESULT:ERROR:" + name + "\n");
            } else {
                sb.append("RESULT:OK:" + name + "\n");
            }
        }
        sb.append("DONE\n");
        return sb.toString();
    }

    /**
     * Returns the next hop (single one) toward requested destination.
     */
    protected String[] getChildren() {
        // Returns null when routing throws or finds no route; only the exception is logged.
        String route = null;
        try {
            route = DotcomConfig.getConfig().getServerNameTowards(m_targetDevice);
        } catch (IMException e) {
            Helper.ERRORLOG("PushAttachmentsTraversal","Route not found toward " + m_targetDevice);
        }

        return route == null ? null : new String[] { route };
    }

    /**
     * A missing or non-numeric cNumAttachments leaves the count at 0, giving an empty list.
     */
    public void readParams(IMSession is) throws IOException {
        MultipartRequest mpRequest = is.getMpRequest();
        m_study = mpRequest.getParameter("cStudy");
        m_orderid = mpRequest.getParameter("cOrder");
        m_targetDevice = mpRequest.getParameter("cTarget");
        m_attachments = new Vector<AttachmentManager.AttFile>();

        int numF = 0;
        try {
            numF = Integer.parseInt(mpRequest.getParameter("cNumAttachments"));
        } catch (Throwable e) {
        }
        for (int i = 0; i < numF; i++) {
            String name = mpRequest.getParameter("cName_" + i);
            String docType = mpRequest.getParameter("cDocType_" + i);
            String typeName = mpRequest.getParameter("cAttType_" + i);            
            String path = mpRequest.getParameter("cAttFile_" + i);

            String fnum = mpRequest.getParameter("cFrameNum_" + i);
            // A missing or non-numeric frame number becomes -1, matching the omitted cFrameNum_i
            // written by addParams.
            int frameNum = -1;
            try {
                frameNum = Integer.parseInt(fnum);
            } catch (Throwable e) {
            }
            
            // Any type name other than "PDF", including a missing one, is read as JPEG.
            AttachmentManager.TYPE type = "PDF".equals(typeName) ? AttachmentManager.TYPE.PDF : AttachmentManager.TYPE.JPEG;
            AttachmentManager.AttFile attFile = new AttachmentManager.AttFile(name, frameNum, type, docType, path);
            m_attachments.add(attFile);
        }
    }

    /** Adds the attachment parameters to the outgoing request. */
    @Override
    protected void addParams(IMSession is) {
        // The inherited parameters are added first; addOrReplaceParam then overwrites any
        // same-named value already in the request.
        super.addParams(is);
        MultipartRequest mpRequest = is.getMpRequestForIssue();
        mpRequest.addOrReplaceParam("cStudy", m_study, 0);
        mpRequest.addOrReplaceParam("cOrder", m_orderid, 0);
        mpRequest.addOrReplaceParam("cTarget", m_targetDevice, 0);

        // Written so the receiver knows how many indexed parameter sets to read.
        mpRequest.addOrReplaceParam("cNumAttachments", "" + m_attachments.size(),
                                    0);
        int index = 0;
        for (AttachmentManager.AttFile attFile: m_attachments) {
            String name = attFile.getName();
            String docType = attFile.getDocType();
            String typeName = attFile.getType() == AttachmentManager.TYPE.PDF ? "PDF" : "JPEG";
            String path = attFile.getAbsFileName();
            int frameNum = attFile.getFrameNum();
            mpRequest.addOrReplaceParam("cName_" + index, name, 0);
            mpRequest.addOrReplaceParam("cDocType_" + index, docType, 0);
            mpRequest.addOrReplaceParam("cAttType_" + index, typeName, 0);
            mpRequest.addOrReplaceParam("cAttFile_" + index, path, 1);
            // A frame number of -1 is left out, and readParams turns the absence back into -1.
            if (frameNum != -1) {
                mpRequest.addOrReplaceParam("cFrameNum_" + index, frameNum + "", 0);
            }
            index++;
        }
    }
}
