package de.zendalio;

import java.util.Collections;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Tools for developers: run a shell command, read the build info, tell an obfuscated build.
 */
@Component
public class DebugCommands {

    static final String POM_PROPERTIES = "META-INF/maven/de.zendalio/zendalio/pom.properties";
    private static final int OUTPUT_BUFFER = 64 * 1024;

    private final CommandRunnerFactory runnerFactory;
    private final JarResourceReader jarResourceReader;

    @Autowired
    public DebugCommands(CommandRunnerFactory runnerFactory, JarResourceReader jarResourceReader) {
        this.runnerFactory = runnerFactory;
        this.jarResourceReader = jarResourceReader;
    }

    /**
     * Runs the command line as a shell script through the host's root runner. The output is the
     * data; a non-zero exit code adds a warning carrying the error output.
     */
    public ActionResponse runCommand(String command) {
        if (StringUtils.isBlank(command)) {
            return ActionResponse.fail(ErrorCode.GENERAL).error("No command given");
        }
        CommandResult result = runnerFactory.createExecutor(OUTPUT_BUFFER).runScriptLines(Collections.singletonList(command));
        if (result == null || result.hasExceptions()) {
            return ActionResponse.generalError();
        }
        ActionResponse response = ActionResponse.ok(result.getOutput());
        if (result.getExitCode() != 0) {
            response.warn("Exit code " + result.getExitCode(), result.getErrorOutput());
        }
        return response;
    }

    public BuildInfo readBuildInfo() {
        BuildInfo info = new BuildInfo();
        Properties properties = jarResourceReader.readJarProperties(POM_PROPERTIES);
        if (properties != null) {
            info.groupId = properties.getProperty("groupId", "");
            info.artifactId = properties.getProperty("artifactId", "");
            info.version = properties.getProperty("version", "");
            info.buildTime = jarResourceReader.getJarEntryTime(POM_PROPERTIES);
        }
        return info;
    }

    /**
     * True for an obfuscated build: obfuscation renames this class, a debug build keeps its name.
     */
    public boolean isObfuscated() {
        return !"DebugCommands".equals(DebugCommands.class.getSimpleName());
    }
}
