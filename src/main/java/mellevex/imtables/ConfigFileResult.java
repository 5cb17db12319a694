package mellevex.imtables;

import mellevex.tables.Result;
import mellevex.util.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The lines of a configuration file as records: one record per non-empty line that is
 * not a "#" comment. The file is read from overrideDir if it is there, else from defaultDir.
 */
public class ConfigFileResult implements Result
{
    private final List<String> m_lines = new ArrayList<String>();
    private int m_pos = -1;

    public ConfigFileResult(String file, String defaultDir, String overrideDir)
    {
        File f = new File(defaultDir, file);
        if (overrideDir != null && new File(overrideDir, file).exists())
            f = new File(overrideDir, file);
        if (!f.exists())
        {
            Helper.DEBUG("ConfigFileResult", "no file " + f.getPath());
            return;
        }

        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(f), StandardCharsets.UTF_8));
            try
            {
                String line;
                while ((line = in.readLine()) != null)
                {
                    line = line.trim();
                    if (line.length() > 0 && !line.startsWith("#"))
                        m_lines.add(line);
                }
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            Helper.ERRORLOG("ConfigFileResult", "cannot read " + f.getPath() + ": " + e.getMessage());
        }
    }

    @Override
    public boolean next()
    {
        if (m_pos >= m_lines.size())
            return false;
        m_pos++;
        return m_pos < m_lines.size();
    }

    /** Returns the current line, whatever the name (a line is one value); null before the first record. */
    @Override
    public String getValue(String name)
    {
        if (m_pos < 0 || m_pos >= m_lines.size())
            return null;
        return m_lines.get(m_pos);
    }
}
