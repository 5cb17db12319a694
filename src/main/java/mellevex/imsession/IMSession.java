package mellevex.imsession;

import mellevex.util.MultipartRequest;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;

/**
 * The per-request session: the servlet request, the client's address and the multipart requests.
 */
public class IMSession
{
    public HttpServletRequest request;
    public String regIP;

    private MultipartRequest m_mpRequest = null;
    private MultipartRequest m_mpRequestForIssue = null;

    /** request may be null outside a request. */
    public IMSession(HttpServletRequest request)
    {
        this.request = request;
        this.regIP = request == null ? null : request.getRemoteAddr();
    }

    /** Returns the incoming multipart request, parsed on first call. */
    public MultipartRequest getMpRequest() throws IOException
    {
        if (m_mpRequest == null)
            m_mpRequest = new MultipartRequest(request);
        return m_mpRequest;
    }

    /** Returns the outgoing multipart request, created on first call. */
    public MultipartRequest getMpRequestForIssue()
    {
        if (m_mpRequestForIssue == null)
            m_mpRequestForIssue = new MultipartRequest();
        return m_mpRequestForIssue;
    }
}
