package mellevex.taskd;

import mellevex.util.Helper;

import java.util.List;
import java.util.Properties;

/**
 * A task that works with a peer device; main() starts one as the task daemon would.
 */
public abstract class IMNetScript {
    /** The peer device of the task. */
    protected abstract String getPeer(Properties params);

    /** Reads the command line into props; false when it is wrong. */
    protected abstract boolean parseArguments(String[] args, Properties props);

    /** Runs the task; the answer is the exit code. */
    protected abstract int runCommand(Properties props, int ticketId, IMScriptContext context);

    /** The value shown for a column of the task list: the property of that name. */
    protected String getProperty(String colid, Properties props) {
        return props.getProperty(colid);
    }

    /** Called after the task, whether it worked or not. */
    protected abstract void cleanup(Properties props);

    protected abstract String getDisplayName(Properties props);

    /** The resources the task holds while it runs. */
    protected abstract List<String> getResources(Properties props);

    protected abstract String toPrintString(Properties props);

    /**
     * Runs a task: args[0] is the script class (e.g. dotcom.Upload), the rest its arguments.
     * Exits with the task's code, or 2 when the arguments are wrong.
     */
    public static void main(String[] args) {
        String usage = "usage: IMNetScript <script class> [script arguments]";
        if (args == null || args.length == 0) {
            System.err.println(usage);
            System.exit(2);
            return;
        }

        IMNetScript script;
        try {
            script = (IMNetScript) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            System.err.println("IMNetScript: cannot create " + args[0] + ": " + e);
            System.err.println(usage);
            System.exit(2);
            return;
        }

        String[] scriptArgs = new String[args.length - 1];
        for (int i = 1; i < args.length; i++)
            scriptArgs[i - 1] = args[i];

        Properties props = new Properties();
        if (!script.parseArguments(scriptArgs, props)) {
            System.err.println("IMNetScript: wrong arguments for " + args[0]);
            System.err.println(usage);
            System.exit(2);
            return;
        }

        Helper.INFOLOG(script.getDisplayName(props) + ": " + script.toPrintString(props)
                       + " " + script.getResources(props));
        int ticketId = (int) (System.currentTimeMillis() & 0x7fffffff);
        int result;
        try {
            result = script.runCommand(props, ticketId, new IMScriptContext(ticketId));
        } finally {
            script.cleanup(props);
        }
        System.exit(result);
    }
}
