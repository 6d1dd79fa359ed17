package de.zendalio;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/** Creates a {@link ShellCommandRunner}. */
@Component
public class CommandRunnerFactory {

    private final ModuleDirectories runtimeFiles;
    private final ModuleLogger logger;

    @Autowired
    public CommandRunnerFactory(ModuleDirectories runtimeFiles, ModuleLogger logger) {
        this.runtimeFiles = runtimeFiles;
        this.logger = logger;
    }

    /** Captures script output in a new 1 KiB circular buffer. */
    public ShellCommandRunner createExecutor() {
        return new ShellCommandRunner(this.runtimeFiles, this.logger, 1024);
    }

    /** Captures script output in a circular buffer of the given size (in bytes). */
    public ShellCommandRunner createExecutor(int outputBufferSize) {
        return new ShellCommandRunner(this.runtimeFiles, this.logger, outputBufferSize);
    }

    /** Captures script output into the given sink. */
    public ShellCommandRunner createExecutor(OutputSink outputSink) {
        return new ShellCommandRunner(this.runtimeFiles, this.logger, outputSink);
    }

}
