package mellevex.util;

import mellevex.imsession.IMEnvBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

/**
 * Static helpers: logging, text encoding, files and running commands.
 */
public class Helper
{
    /** Logs to standard error when the setting DEBUG is "true". */
    public static void DEBUG(String message)
    {
        // Logs without a tag.
        DEBUG(null, message);
    }

    public static void DEBUG(String tag, String message)
    {
        // Only the exact text "true" turns debug output on; a missing setting or "TRUE" does not.
        if ("true".equals(IMEnvBase.getEnv("DEBUG")))
            log("DEBUG", tag, message);
    }

    public static void ERRORLOG(String message)
    {
        log("ERROR", null, message);
    }

    public static void ERRORLOG(String tag, String message)
    {
        log("ERROR", tag, message);
    }

    public static void INFOLOG(String message)
    {
        log("INFO", null, message);
    }

    private static void log(String level, String tag, String message)
    {
        // One line per call: local time, level, the tag in brackets only when given, then the
        // message.
        System.err.println(longToDateTime(System.currentTimeMillis()) + " " + level
                           + (tag == null ? "" : " [" + tag + "]") + " " + message);
    }

    /** Escapes & < > " ' for HTML; null gives "". */
    public static String htmlEncode(String s)
    {
        return htmlEncode(s, false, false);
    }

    /** As htmlEncode(s); nbsp also turns blanks into &amp;nbsp;. */
    public static String htmlEncode(String s, boolean nbsp)
    {
        return htmlEncode(s, nbsp, false);
    }

    /**
     * As htmlEncode(s, nbsp); showWhitespace shows blanks, tabs, CR and LF
     * as ^space^, ^tab^, ^cr^ and ^lf^.
     */
    public static String htmlEncode(String s, boolean nbsp, boolean showWhitespace)
    {
        if (s == null)
            return "";
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            // The whitespace checks come before the nbsp check, so with both flags a blank shows
            // as ^space^, not &nbsp;.
            if (c == '&')
                sb.append("&amp;");
            else if (c == '<')
                sb.append("&lt;");
            else if (c == '>')
                sb.append("&gt;");
            else if (c == '"')
                sb.append("&quot;");
            else if (c == '\'')
                sb.append("&#39;");
            else if (showWhitespace && c == ' ')
                sb.append("^space^");
            else if (showWhitespace && c == '\t')
                sb.append("^tab^");
            else if (showWhitespace && c == '\r')
                sb.append("^cr^");
            else if (showWhitespace && c == '\n')
                sb.append("^lf^");
            else if (nbsp && c == ' ')
                sb.append("&nbsp;");
            else
                sb.append(c);
        }
        return sb.toString();
    }

    /** Encodes a value so that it can be sent back in a URL unchanged; null gives "". */
    public static String encodeProcessable(String s)
    {
        return URLEncode(s);
    }

    /** UTF-8 URL encoding; null gives "". */
    public static String URLEncode(String s)
    {
        if (s == null)
            return "";
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Replaces every literal occurrence of from by to; null s gives "". */
    public static String replace(String s, String from, String to)
    {
        if (s == null)
            return "";
        // An empty from would match at every position without moving start, so s is returned as it
        // is.
        if (from == null || from.length() == 0)
            return s;
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int pos;
        while ((pos = s.indexOf(from, start)) != -1)
        {
            // A null to is appended as the text "null".
            sb.append(s, start, pos).append(to);
            // The search goes on after the inserted text, so to is never matched again;
            // replace("aa", "a", "aa") gives "aaaa".
            start = pos + from.length();
        }
        sb.append(s.substring(start));
        return sb.toString();
    }

    /** Formats a time as yyyy-MM-dd HH:mm:ss in local time. */
    public static String longToDateTime(long time)
    {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }

    /** Returns the whole file as UTF-8 text, or null when it cannot be read. */
    public static String readTextFile(String fileName)
    {
        try
        {
            // Any failure, such as a missing file, no rights or a folder name, gives null with
            // only a debug line, so callers must check for null.
            return new String(Files.readAllBytes(new File(fileName).toPath()), StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
            DEBUG("Helper.readTextFile", "cannot read " + fileName + ": " + e);
            return null;
        }
    }

    /** Writes the text as UTF-8 into the file, replacing it. */
    public static void writeTextFile(String fileName, String text)
    {
        try
        {
            // Failures are logged, not thrown, so the caller cannot tell that nothing was written.
            Files.write(new File(fileName).toPath(), text.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            ERRORLOG("Helper.writeTextFile", "cannot write " + fileName + ": " + e);
        }
    }

    /** Deletes a folder and all below it (a symbolic link is deleted, not followed). */
    public static void removeDirectoryRecursively(String dirName)
    {
        File dir = new File(dirName);
        // A link to a folder is not entered, so what it points to stays; the link itself is
        // deleted below.
        if (dir.isDirectory() && !Files.isSymbolicLink(dir.toPath()))
        {
            File[] files = dir.listFiles();
            // listFiles gives null on an I/O error; the delete below then fails on the non-empty
            // folder and is logged.
            if (files != null)
            {
                for (int i = 0; i < files.length; i++)
                    removeDirectoryRecursively(files[i].getPath());
            }
        }
        // A path that is not there fails to delete but does not exist, so it is passed over
        // without a log line.
        if (!dir.delete() && dir.exists())
            ERRORLOG("Helper.removeDirectoryRecursively", "cannot delete " + dirName);
    }

    /** Sorts the array case-insensitively and returns it; null stays null. */
    public static String[] sortCaseInSensitive(String[] a)
    {
        if (a != null)
            Arrays.sort(a, String.CASE_INSENSITIVE_ORDER);
        return a;
    }

    /** Runs the command with the inherited environment. */
    public static RunCommandResult runCommandEx(String[] cmd)
    {
        return runCommandEx(cmd, null);
    }

    /**
     * Runs the command (env as NAME=value, null = inherit), reads its output and
     * error fully and waits for it; a command that cannot start gives exit code -1.
     */
    public static RunCommandResult runCommandEx(String[] cmd, String[] env)
    {
        final Process p;
        try
        {
            // With an array no shell is run; each element is one argument as it stands.
            p = Runtime.getRuntime().exec(cmd, env);
        }
        catch (Exception e)
        {
            return new RunCommandResult(-1, "", e.toString());
        }
        // Standard error is read on its own thread while this thread reads standard output.
        // Reading only one would let the command block once the other pipe fills, and waitFor
        // would never return.
        final ByteArrayOutputStream err = new ByteArrayOutputStream();
        Thread errReader = new Thread()
        {
            public void run()
            {
                try
                {
                    copy(p.getErrorStream(), err);
                }
                catch (IOException ignore)
                {
                }
            }
        };
        errReader.start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            // Closing standard input ends the command's input at once, so a command that reads it
            // does not wait forever.
            p.getOutputStream().close();
            copy(p.getInputStream(), out);
            int exitCode = p.waitFor();
            // Joined after waitFor so err holds all of the error output before it is returned.
            errReader.join();
            return new RunCommandResult(exitCode, out.toString(), err.toString());
        }
        catch (Exception e)
        {
            // On a read failure or interruption the command is stopped. The result keeps the
            // output so far, the exception text appended to the error, and exit code -1.
            p.destroy();
            return new RunCommandResult(-1, out.toString(), err.toString() + e.toString());
        }
    }

    private static void copy(InputStream in, ByteArrayOutputStream out) throws IOException
    {
        // Reads to end of stream; the stream is closed only after a full read.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) != -1)
            out.write(buf, 0, n);
        in.close();
    }

    /** Returns the stack trace as text. */
    public static String throwable2String(Throwable t)
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    /** Same as throwable2String. */
    public static String toString(Throwable t)
    {
        return throwable2String(t);
    }
}
