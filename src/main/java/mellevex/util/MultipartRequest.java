package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.Part;

/**
 * An ordered list of multipart/form-data parts: received from a request
 * (file parts saved into TMP) or filled to be sent.
 */
public class MultipartRequest
{
    /** Part type: the value is the text. */
    private static final int TEXT = 0;
    /** Part type: the value is a local file whose bytes are sent. */
    private static final int FILE = 1;

    /** One part: name, value and type. */
    private static class Param
    {
        String m_name;
        String m_value;
        int m_type;

        Param(String name, String value, int type)
        {
            m_name = name;
            m_value = value;
            m_type = type;
        }
    }

    private final Vector<Param> m_params = new Vector<Param>();
    /** The folder in TMP that the received files were saved into, or null. */
    private File m_tmpDir = null;

    /** An empty request, to be filled and sent. */
    public MultipartRequest()
    {
    }

    /**
     * Reads the parts of a received multipart request; a file part is saved as
     * TMP/&lt;unique folder&gt;/&lt;part's place&gt;/&lt;submitted file name&gt; and its value is that path.
     * A null request gives an empty one.
     */
    public MultipartRequest(HttpServletRequest request) throws IOException
    {
        if (request == null)
            return;
        Iterator<Part> it;
        try
        {
            // getParts fails when the request is not multipart; this is passed on as an
            // IOException so callers handle one exception type.
            it = request.getParts().iterator();
        }
        catch (ServletException e)
        {
            throw new IOException("not a multipart request: " + e.getMessage(), e);
        }
        while (it.hasNext())
        {
            Part part = it.next();
            String fileName = part.getSubmittedFileName();
            try (InputStream in = part.getInputStream())
            {
                // A part with no submitted file name, or an empty one, is text decoded as UTF-8.
                if (fileName == null || fileName.length() == 0)
                {
                    addParam(part.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8), TEXT);
                    continue;
                }
                // keep only the last path component of the submitted name
                fileName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
                // The request's folder is made only with the first file part, so a text-only
                // request leaves nothing in TMP. createTempDirectory gives each request a fresh
                // name.
                if (m_tmpDir == null)
                {
                    File tmpRoot = new File(IMEnvBase.getEnv("TMP"));
                    tmpRoot.mkdirs();
                    m_tmpDir = Files.createTempDirectory(tmpRoot.toPath(), "mp").toFile();
                }
                // a folder for each part, named by its place: two files of one name may come
                // in one request, also in parts of one name
                File dir = new File(m_tmpDir, "" + m_params.size());
                dir.mkdirs();
                File file = new File(dir, fileName);
                // Files.copy without options fails on an existing file; the folder for each part
                // keeps two parts of one file name from meeting.
                Files.copy(in, file.toPath());
                addParam(part.getName(), file.getAbsolutePath(), FILE);
            }
        }
    }

    /** Deletes the received files that are still in TMP (the request's folder there). */
    public void deleteFiles()
    {
        if (m_tmpDir != null)
            Helper.removeDirectoryRecursively(m_tmpDir.getPath());
        // A second call does nothing; values of file parts still name the deleted paths.
        m_tmpDir = null;
    }

    /** Adds a part (type 0 text, 1 file). */
    public void addParam(String name, String value, int type)
    {
        m_params.add(new Param(name, value, type));
    }

    /** Replaces value and type of the part of that name, else adds it. */
    public void addOrReplaceParam(String name, String value, int type)
    {
        // Only the first part of that name is changed; later ones stay.
        for (int i = 0; i < m_params.size(); i++)
        {
            Param p = m_params.get(i);
            if (p.m_name.equals(name))
            {
                p.m_value = value;
                p.m_type = type;
                return;
            }
        }
        addParam(name, value, type);
    }

    /** Returns the value of the first part of that name, or null. */
    public String getParameter(String name)
    {
        for (int i = 0; i < m_params.size(); i++)
        {
            Param p = m_params.get(i);
            if (p.m_name.equals(name))
                return p.m_value;
        }
        return null;
    }

    /**
     * Writes the parts as multipart/form-data (UTF-8): every part with a value, then
     * each entry of extraTextParts (may be null) as a text part, then the closing boundary.
     */
    public void writeTo(OutputStream out, String boundary, Properties extraTextParts) throws IOException
    {
        for (int i = 0; i < m_params.size(); i++)
        {
            Param p = m_params.get(i);
            // Parts with a null value are not written at all.
            if (p.m_value == null)
                continue;
            if (p.m_type == FILE)
            {
                File file = new File(p.m_value);
                // Only the file name is sent, not its folder. Quotes become %22 so the header
                // keeps its form; the part name is written as it is.
                write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + p.m_name
                      + "\"; filename=\"" + Helper.replace(file.getName(), "\"", "%22")
                      + "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
                // Precondition: the boundary does not occur in any file's bytes or in any text
                // value.
                Files.copy(file.toPath(), out);
                write(out, "\r\n");
            }
            else
            {
                writeText(out, boundary, p.m_name, p.m_value);
            }
        }
        if (extraTextParts != null)
        {
            // Properties gives its names in no fixed order, so these parts come in no fixed order.
            // Names from defaults are included.
            for (Enumeration e = extraTextParts.propertyNames(); e.hasMoreElements();)
            {
                String key = (String) e.nextElement();
                writeText(out, boundary, key, extraTextParts.getProperty(key));
            }
        }
        write(out, "--" + boundary + "--\r\n");
        // Flushed but not closed; the caller owns the stream.
        out.flush();
    }

    private static void writeText(OutputStream out, String boundary, String name, String value)
        throws IOException
    {
        write(out, "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n"
              + value + "\r\n");
    }

    private static void write(OutputStream out, String s) throws IOException
    {
        out.write(s.getBytes(StandardCharsets.UTF_8));
    }
}
