package mellevex.jsputil;

/** An attachment kept by the scheduler in the attachment folders of an order. */
public class SchedulerAttachment extends Attachment
{
    private String m_orderId;
    private String m_absFileName;

    /** An attachment whose frames are added later. */
    public SchedulerAttachment(String orderId, String name, AttachmentManager.TYPE type, String docType,
                               String absFileName)
    {
        super(name, type, docType);
        m_orderId = orderId;
        m_absFileName = absFileName;
    }

    /** An attachment of one frame. */
    public SchedulerAttachment(String orderId, String name, AttachmentManager.TYPE type, String docType,
                               String absFileName, Frame frame)
    {
        this(orderId, name, type, docType, absFileName);
        addFrame(frame);
    }

    /** The attachment's file, or its folder when it has several frames. */
    public String getAbsFileName()
    {
        return m_absFileName;
    }
}
