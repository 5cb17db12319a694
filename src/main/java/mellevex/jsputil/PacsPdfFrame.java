package mellevex.jsputil;

/** The single frame of an encapsulated PDF object in the PACS. */
public class PacsPdfFrame extends Frame
{
    private String m_studyUid;
    private String m_sopIUid;

    public PacsPdfFrame(String studyUid, String name, String sopIUid)
    {
        super(0, name);
        m_studyUid = studyUid;
        m_sopIUid = sopIUid;
    }
}
