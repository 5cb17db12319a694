/*
 * Holds an attachment's name, kind and doctype, plus its frames in the order that subclass
 * constructors or later callers add them through addFrame. Only the doctype and the frame list can
 * change after construction.
 */
package mellevex.jsputil;

import java.io.Serializable;
import java.util.Vector;

/** An attachment of an order or study: its name, kind, doctype and frames. */
public abstract class Attachment implements Serializable
{
    private String m_name;
    private AttachmentManager.TYPE m_type;
    private String m_docType;
    /**
     * Starts empty, so an attachment whose frames are added later has none until then.
     */
    private Vector<Frame> m_frames = new Vector<Frame>();

    protected Attachment(String name, AttachmentManager.TYPE type, String docType)
    {
        m_name = name;
        m_type = type;
        m_docType = docType;
    }

    public String getName()
    {
        return m_name;
    }

    public AttachmentManager.TYPE getType()
    {
        return m_type;
    }

    public String getDocType()
    {
        return m_docType;
    }

    public void setDocType(String docType)
    {
        m_docType = docType;
    }

    /**
     * Returns the list itself rather than a copy, so changes made through it change this
     * attachment.
     */
    public Vector<Frame> getFrames()
    {
        return m_frames;
    }

    public void addFrame(Frame frame)
    {
        m_frames.add(frame);
    }
}
