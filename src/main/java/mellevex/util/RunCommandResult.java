package mellevex.util;

/**
 * Exit code, standard output and standard error of one command run.
 */
public class RunCommandResult
{
    /**
     * -1 when Helper.runCommandEx could not start the command or failed while reading it;
     * otherwise the command's own exit code.
     */
    private final int m_exitCode;
    private final String m_output;
    private final String m_error;

    public RunCommandResult(int exitCode, String output, String error)
    {
        m_exitCode = exitCode;
        m_output = output;
        m_error = error;
    }

    public int getExitCode()
    {
        return m_exitCode;
    }

    public String getOutput()
    {
        return m_output;
    }

    public String getError()
    {
        return m_error;
    }

    public String toString()
    {
        return "exit code " + m_exitCode + ", output: [" + m_output + "], error: [" + m_error + "]";
    }
}
