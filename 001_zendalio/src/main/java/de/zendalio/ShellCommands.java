package de.zendalio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Runs basic Unix shell commands (copy, move, lsof) and optionally logs their results.
 */
@Component
public class ShellCommands {

    private final ModuleLogger logger;
    private final ShellCommandRunner runner;
    private boolean logEnabled;

    @Autowired
    public ShellCommands(ModuleLogger logger, CommandRunnerFactory runnerFactory) {
        this.logger = logger;
        this.runner = runnerFactory.createExecutor();
    }

    /**
     * Calls {@link #ShellCommands(ModuleEnvironment, boolean)} with {@code logEnabled=true}.
     *
     * @param service the parent service
     */
    public ShellCommands(ModuleEnvironment service) {
        this(service, true);
    }

    /**
     * Creates a new ShellCommands object that enables some basic shell commands on Unix systems.
     *
     * @param service    the parent service.
     * @param logEnabled show log output on {@link #logResult(CommandResult)}
     */
    public ShellCommands(ModuleEnvironment service, boolean logEnabled) {
        this.logger = service.getLogger();
        this.runner = new ShellCommandRunner(service);
        this.logEnabled = logEnabled;
    }

    /**
     * De/activates log output on {@link #logResult(CommandResult)}.
     */
    public void setLogEnabled(boolean logEnabled) {
        this.logEnabled = logEnabled;
    }

    /**
     * Lists the open file descriptors of the given path via lsof.
     *
     * @return file descriptors
     */
    public CommandResult listOpenFiles(String accountIdOrPath) {

        List<String> commands = Collections.singletonList("lsof \"$1\"");
        CommandResult result = runner.runScriptLines(commands, accountIdOrPath);
        this.logResult(result);
        return result;
    }

    public CommandResult copyFile(String source, String target, boolean overrideIfExists) {

        List<String> commands = new ArrayList<>();
        if (overrideIfExists) {
            commands.add("cp -f \"$1\" \"$2\"");
        } else {
            commands.add("cp -n \"$1\" \"$2\"");
        }

        CommandResult result = runner.runScriptLines(commands, source, target);
        this.logResult(result);
        return result;
    }

    public CommandResult moveFile(String source, String target, boolean overrideIfExists) {

        List<String> commands = new ArrayList<>();
        if (overrideIfExists) {
            commands.add("mv -f \"$1\" \"$2\"");
        } else {
            commands.add("mv -n \"$1\" \"$2\"");
        }

        CommandResult result = runner.runScriptLines(commands, source, target);
        this.logResult(result);
        return result;
    }

    /**
     * Logs the result of the command if {@link #logEnabled} is true.
     * Note: the method is *not* synchronized.
     *
     * @param result
     */
    private void logResult(CommandResult result) {
        if (!logEnabled) {
            return;
        }
        CommandResultLogger.logCommandResult(logger, result);
    }
}
