package mellevex.dotcom;

import mellevex.http.RMISubstitute;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;
import mellevex.util.MultipartRequest;
import mellevex.util.RunCommandResult;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Vector;

/**
 * The receiving side of the device network: /dotcom/proliferate.jsp, /dotcom/traversal.jsp
 * and /dotcom/rmi.jsp.
 */
public class DotcomServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // The path is read once and reused in the dispatch and in every error message.
        String path = request.getPathInfo();
        IMSession is = new IMSession(request);
        String answer;
        MultipartRequest mp = null;
        try {
            // The multipart request is fetched before dispatch, so the finally block deletes the
            // uploaded temporary files on every exit, including 404 and failure.
            mp = is.getMpRequest();
            if ("/proliferate.jsp".equals(path))
                answer = proliferate(is);
            else if ("/traversal.jsp".equals(path))
                answer = DotcomTraversal.receive(is);
            else if ("/rmi.jsp".equals(path))
                answer = RMISubstitute.invokeHere(mp.getParameter("cCall"));
            else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
        } catch (Throwable e) {
            Helper.ERRORLOG("DotcomServlet", path + " FAILED: " + Helper.throwable2String(e));
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
            return;
        } finally {
            // the received files have been moved or attached, or are not wanted
            if (mp != null)
                mp.deleteFiles();
        }
        // A handler returning null gets a 500 instead of an empty 200.
        if (answer == null) {
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, path + " gave no answer");
            return;
        }
        response.setContentType("text/plain; charset=UTF-8");
        response.getWriter().write(answer);
    }

    /**
     * Stores the uploaded cFile as HOME/cName unless the file there is newer than cDate,
     * then runs HOME/cScript with the lines of cParams as arguments; a name that leads
     * out of HOME is refused.
     */
    String proliferate(IMSession is) throws IOException, ParseException {
        MultipartRequest mp = is.getMpRequest();
        String name = mp.getParameter("cName");
        String upload = mp.getParameter("cFile");
        String date = mp.getParameter("cDate");
        String script = mp.getParameter("cScript");
        String params = mp.getParameter("cParams");
        String home = IMEnvBase.getEnv("HOME");

        if (upload != null && name != null) {
            File target = inHome(home, name);
            // A missing cDate gives -1, which turns off both the newer-check and setting the file
            // time; an unparseable one throws ParseException and so answers 500.
            long time = date == null ? -1 : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date).getTime();
            // Both times are cut to whole seconds because cDate has no milliseconds: a file at
            // 12:00:00.700 against cDate 12:00:00 counts as equal, not newer, and is replaced.
            if (time >= 0 && target.exists() && target.lastModified() / 1000 > time / 1000) {
                Helper.DEBUG("DotcomServlet", "proliferate: " + target + " is newer than " + date);
                return "NEWER";
            }
            target.getParentFile().mkdirs();
            // The temporary upload is moved rather than copied, so deleteFiles afterwards no
            // longer finds it.
            Files.move(new File(upload).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            if (time >= 0)
                target.setLastModified(time);
        }

        if (script != null) {
            Vector<String> cmd = new Vector<String>();
            // The script path is confined to HOME just as the uploaded name is.
            cmd.add(inHome(home, script).getPath());
            if (params != null) {
                // Each line becomes one argument with its spaces kept; trailing empty lines are
                // dropped by split.
                String[] lines = params.split("\n");
                for (int i = 0; i < lines.length; i++)
                    cmd.add(lines[i]);
            }
            RunCommandResult res = Helper.runCommandEx(cmd.toArray(new String[0]));
            if (res.getExitCode() != 0) {
                Helper.ERRORLOG("DotcomServlet", "proliferate: " + cmd + " FAILED: exit code "
                                + res.getExitCode() + ": " + res.getError());
                // A failing script still answers 200, with a body starting "ERROR:".
                return "ERROR: " + script + " exit code " + res.getExitCode() + ": " + res.getError();
            }
        }
        return "OK";
    }

    /** HOME/name with its "." and ".." resolved; IOException when that leads out of HOME. */
    private static File inHome(String home, String name) throws IOException {
        // normalize resolves ".." textually, and startsWith compares whole path elements: with
        // HOME "/h", "x/../../etc" gives "/etc" and is refused, and "/hx" would not count as
        // inside "/h".
        Path path = Paths.get(home + "/" + name).normalize();
        if (!path.startsWith(Paths.get(home).normalize()))
            throw new IOException("not inside HOME: " + name);
        return path.toFile();
    }
}
