/*
 * Runs shell scripts with root rights by invoking sudo with the platform's execute-as-root.sh,
 * passing the target script as its argument. runScriptLines writes the given lines under a bash
 * shebang to a randomly named file in the module temp dir, makes it executable, hands it to
 * runScript and deletes it afterwards. runScript checks both files and builds the command line.
 * How output is captured is fixed at construction: an OutputSink takes stdout, a positive size
 * captures into circular buffers of that size, a negative size captures all output and zero
 * discards it. runForValue adds parsing of the trimmed stdout into a requested type.
 */
package de.zendalio;

import com.starface.pbx.staticutils.Defaults;

import de.vertico.commons.io.CircularByteArrayOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.exec.CommandLine;
import org.apache.commons.exec.DefaultExecutor;
import org.apache.commons.exec.ExecuteException;
import org.apache.commons.exec.PumpStreamHandler;
import org.apache.commons.lang3.RandomStringUtils;

/**
 * Writes jobs to a temp script file and invokes execute-as-root.sh via sudo.
 */
public class ShellCommandRunner {

    /**
     * Generated names take the form genscript- plus four random alphanumeric characters plus .sh.
     */
    private static final String SCRIPT_PREFIX = "genscript-";

    private final ModuleDirectories runtimeFiles;
    private final ModuleLogger logger;
    /**
     * A positive value is the circular buffer size per stream, a negative value means unbounded
     * capture and zero means output is discarded. The value is 0 whenever outputSink is set.
     */
    private final int outputBufferSize;
    /**
     * When non-null, stdout goes to this sink instead of any buffer.
     */
    private final OutputSink outputSink;


    public ShellCommandRunner(ModuleDirectories runtimeFiles, ModuleLogger logger, int outputBufferSize) {
        this.runtimeFiles = runtimeFiles;
        this.logger = logger;
        this.outputBufferSize = outputBufferSize;
        this.outputSink = null;
    }

    public ShellCommandRunner(ModuleEnvironment environment, int outputBufferSize) {
        this(new ModuleDirectories(environment), environment.getLogger(), outputBufferSize);
    }

    /**
     * Defaults to a 1024-byte circular buffer per stream.
     */
    public ShellCommandRunner(ModuleEnvironment environment) {
        this(environment, 1024);
    }

    public ShellCommandRunner(ModuleDirectories runtimeFiles, ModuleLogger logger, OutputSink outputSink) {
        this.runtimeFiles = runtimeFiles;
        this.logger = logger;
        this.outputSink = outputSink;
        this.outputBufferSize = 0;
    }

    public ShellCommandRunner(ModuleEnvironment environment, OutputSink outputSink) {
        this(new ModuleDirectories(environment), environment.getLogger(), outputSink);
    }

    /** Writes the given lines to a temporary script in the module's temp directory and runs it. */
    public CommandResult runScriptLines(List<String> scriptLines, String... arguments) {
        final Path tempDir = runtimeFiles.getTempDir().toPath();
        final Path generatedScript = tempDir.resolve(SCRIPT_PREFIX + RandomStringUtils.randomAlphanumeric(4) + ".sh");
        try {
            Files.createDirectories(tempDir);

            List<String> scriptContent = new ArrayList<>();
            scriptContent.add("#!/bin/bash");
            scriptContent.addAll(scriptLines);
            // Files.write writes one line per list element and replaces the contents of an
            // existing file.
            Files.write(generatedScript, scriptContent);
            // Only the owner execute bit is added; the other permission bits are kept as they
            // were.
            if (!Files.isExecutable(generatedScript)) {
                Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(generatedScript);
                permissions.add(PosixFilePermission.OWNER_EXECUTE);
                Files.setPosixFilePermissions(generatedScript, permissions);
            }

            final CommandResult result = runScript(generatedScript.toAbsolutePath().toString(), arguments);

            // Reached only when no IOException occurred earlier in the block.
            Files.deleteIfExists(generatedScript);

            return result;
        } catch (IOException e) {
            logger.errorException(e);
        }
        // null rather than an empty CommandResult signals that the script could not be written or
        // run. runForValue relies on its catch-all to turn this into its default value.
        return null;
    }

    /**
     * Runs an executable script via execute-as-root.sh. Arguments are passed
     * to the inner script as positional parameters.
     */
    public CommandResult runScript(String executablePath, String... arguments) {
        // The path is resolved through the platform's Defaults helper. A missing or non-executable
        // wrapper ends the call with null before anything runs.
        final File executeAsRoot = new File(Defaults.getAbsolutePathForSystemScript("execute-as-root.sh"));
        if (!executeAsRoot.exists() || !executeAsRoot.canExecute()) {
            logger.error("execute-as-root.sh is missing or not executable");
            return null;
        }

        final File executable = new File(executablePath);
        if (!executable.exists()) {
            logger.error("Script does not exist");
            return null;
        }
        // Tries to add the execute bit. null is returned only if the file lacks it and
        // setExecutable fails.
        if (!executable.canExecute() && !executable.setExecutable(true)) {
            logger.error("Script is not executable");
            return null;
        }

        // sudo runs the wrapper, which receives the absolute script path first and then the
        // caller's arguments.
        final CommandLine commandLine = new CommandLine("sudo");
        commandLine.addArgument(executeAsRoot.getAbsolutePath());
        commandLine.addArgument(executable.getAbsolutePath());
        for (String argument : arguments) {
            // With handleQuoting set to false, each argument is added as is, and commons-exec does
            // not wrap it in quotes when it contains spaces.
            commandLine.addArgument(argument, false);
        }

        // The sink takes precedence over outputBufferSize. The constructors already keep the two
        // exclusive by setting the size to 0 when a sink is given.
        if (outputSink != null) {
            return executeWithOutputSink(commandLine);
        } else if (outputBufferSize > 0) {
            return executeWithCircularBuffers(commandLine);
        } else if (outputBufferSize < 0) {
            return executeCapturingOutput(commandLine);
        } else {
            return executeDiscardingOutput(commandLine);
        }
    }

    private CommandResult executeDiscardingOutput(CommandLine commandLine) {
        DefaultExecutor executor = new DefaultExecutor();
        // Exit value 0 counts as success. Any other value makes execute throw ExecuteException,
        // whose exit value is recorded, so a non-zero code comes back as data rather than as an
        // exception.
        executor.setExitValue(0);
        CommandResult result = new CommandResult();
        try {
            result.setExitCode(executor.execute(commandLine));
        } catch (ExecuteException e) {
            result.setExitCode(e.getExitValue());
        } catch (IOException e) {
            // Other IOExceptions, such as a process that cannot start, set no exit code and are
            // stored in the result.
            result.addException(e);
        }
        return result;
    }

    private CommandResult executeCapturingOutput(CommandLine commandLine) {
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValue(0);

        ByteArrayOutputStream stdout = new ByteArrayOutputStream();
        ByteArrayOutputStream stderr = new ByteArrayOutputStream();
        PumpStreamHandler streamHandler = new PumpStreamHandler(stdout, stderr);
        // Waits up to 10000 ms for the stream pump threads to stop after the process ends.
        streamHandler.setStopTimeout(10000);
        executor.setStreamHandler(streamHandler);

        CommandResult result = new CommandResult();
        try {
            result.setExitCode(executor.execute(commandLine));
        } catch (ExecuteException e) {
            result.setExitCode(e.getExitValue());
        } catch (IOException e) {
            result.addException(e);
        } finally {
            // Output is collected in finally, so partial output is kept even when execution
            // failed. toString decodes with the platform default charset.
            result.setOutput(stdout.toString());
            result.setErrorOutput(stderr.toString());
            try {
                stdout.close();
                stderr.close();
            } catch (IOException e) {
                result.addException(e);
            }
        }
        return result;
    }

    private CommandResult executeWithCircularBuffers(CommandLine commandLine) {
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValue(0);

        // Each stream gets its own buffer of outputBufferSize bytes, for example 1024 bytes each
        // when the default constructor is used.
        CircularByteArrayOutputStream stderr = new CircularByteArrayOutputStream(outputBufferSize);
        CircularByteArrayOutputStream stdout = new CircularByteArrayOutputStream(outputBufferSize);
        PumpStreamHandler streamHandler = new PumpStreamHandler(stdout, stderr);
        streamHandler.setStopTimeout(10000);
        executor.setStreamHandler(streamHandler);

        CommandResult result = new CommandResult();
        try {
            result.setExitCode(executor.execute(commandLine));
        } catch (ExecuteException e) {
            result.setExitCode(e.getExitValue());
        } catch (IOException e) {
            result.addException(e);
        } finally {
            result.setOutput(new String(stdout.toByteArray()));
            result.setErrorOutput(new String(stderr.toByteArray()));
            try {
                stdout.close();
                stderr.close();
            } catch (IOException e) {
                result.addException(e);
            }
        }
        return result;
    }

    private CommandResult executeWithOutputSink(CommandLine commandLine) {
        DefaultExecutor executor = new DefaultExecutor();
        executor.setExitValue(0);

        // The sink's stream is opened for each run and released in finally. stderr always goes to
        // a fixed 1024-byte circular buffer.
        OutputStream sinkStream = outputSink != null ? outputSink.openOutput() : null;
        CircularByteArrayOutputStream stderr = new CircularByteArrayOutputStream(1024);
        PumpStreamHandler streamHandler = new PumpStreamHandler(sinkStream, stderr);
        streamHandler.setStopTimeout(10000);
        executor.setStreamHandler(streamHandler);

        CommandResult result = new CommandResult();
        try {
            result.setExitCode(executor.execute(commandLine));
            if (sinkStream != null) {
                // Output comes from the sink stream's toString and is set only after a zero exit
                // code.
                result.setOutput(sinkStream.toString());
            }
        } catch (ExecuteException e) {
            result.setExitCode(e.getExitValue());
        } catch (IOException e) {
            result.addException(e);
        } finally {
            if (sinkStream != null) {
                // release is called only when openOutput returned a stream.
                outputSink.release();
            }
            result.setErrorOutput(new String(stderr.toByteArray()));
            try {
                stderr.close();
            } catch (IOException ignored) {
            }
        }
        return result;
    }

    /**
     * Runs the command and returns the trimmed stdout parsed as the given type.
     * If the command fails, the exception (or else the exit code) is logged and the default is returned.
     */
    public <T> T runForValue(Class<T> resultClass, T defaultValue, String command, String... arguments) {
        // The command becomes the only line after the shebang of the generated script.
        final CommandResult result = runScriptLines(Collections.singletonList(command), arguments);
        try {
            // A null result from runScriptLines throws NullPointerException here, and the
            // catch-all turns it into the default value.
            if (result.hasExceptions() || result.getExitCode() != 0) {
                if (result.hasExceptions()) {
                    logger.errorException(result.getExceptions().get(0));
                } else {
                    logger.error("Command failed with exit code " + result.getExitCode());
                }
                return defaultValue;
            }
            String output = result.getOutput().trim();
            if (resultClass == String.class) {
                return (T) output;
            } else {
                // Types other than String need a public static valueOf(String), as Integer and
                // Boolean have. For example, with Integer, an output of ' 42\n' is trimmed to '42'
                // and gives 42. A missing method or a parse error yields the default value.
                java.lang.reflect.Method parseMethod = resultClass.getMethod("valueOf", String.class);
                return (T) parseMethod.invoke(null, output);
            }
        } catch (Throwable ignored) {
            return defaultValue;
        }
    }
}
