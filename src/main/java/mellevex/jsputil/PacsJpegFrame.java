package mellevex.jsputil;

/** A frame of a secondary capture object in the PACS. */
public class PacsJpegFrame extends Frame
{
    private String m_studyUid;
    private String m_sopIUid;

    public PacsJpegFrame(int num, String studyUid, String name, String sopIUid)
    {
        super(num, name);
        m_studyUid = studyUid;
        m_sopIUid = sopIUid;
    }
}
