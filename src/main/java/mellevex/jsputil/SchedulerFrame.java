package mellevex.jsputil;

/** A frame of a scheduler attachment: a file below the attachment folder. */
public class SchedulerFrame extends Frame
{
    private String m_relName;
    private String m_mime;

    /**
     * @param num     frame number
     * @param name    file name inside a multiple attachment's folder, null for a single file
     * @param relName file name relative to the attachment folder
     * @param mime    MIME type of the file
     */
    public SchedulerFrame(int num, String name, String relName, String mime)
    {
        super(num, name);
        m_relName = relName;
        m_mime = mime;
    }
}
