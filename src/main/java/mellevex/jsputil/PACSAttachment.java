package mellevex.jsputil;

/** An attachment kept in the PACS as an object of a study. */
public class PACSAttachment extends Attachment
{
    private String m_studyUid;
    private int m_columns;
    private int m_rows;

    /** An attachment of one frame (an encapsulated PDF). */
    public PACSAttachment(String studyUid, String name, AttachmentManager.TYPE type, String docType, Frame frame)
    {
        super(name, type, docType);
        m_studyUid = studyUid;
        addFrame(frame);
    }

    /** A picture attachment of the given size whose frames are added later. */
    public PACSAttachment(String studyUid, String name, AttachmentManager.TYPE type, String docType,
                          int columns, int rows)
    {
        super(name, type, docType);
        m_studyUid = studyUid;
        m_columns = columns;
        m_rows = rows;
    }
}
