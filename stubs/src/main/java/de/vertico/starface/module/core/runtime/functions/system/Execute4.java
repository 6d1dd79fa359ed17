/* Stand-in for the PBX host's Execute4 function: shell commands run for real (bash -c), Asterisk commands
   are recorded since there is no call engine here. */
package de.vertico.starface.module.core.runtime.functions.system;

import de.vertico.starface.module.core.runtime.IBaseExecutable;
import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Execute4 implements IBaseExecutable {

    /** The Asterisk commands asked for, as "executeAs: command". */
    public static final List<String> ASTERISK_COMMANDS = new CopyOnWriteArrayList<>();

    public String executeAs;
    public String command;
    /** Maximum number of output characters kept (the last ones); 0 keeps all. */
    public int bufferSize;

    public String result = "";
    public int exitCode;

    @Override
    public void execute(IRuntimeEnvironment env) throws Exception {
        if (!"Shell Command".equals(executeAs)) {
            ASTERISK_COMMANDS.add(executeAs + ": " + command);
            return;
        }
        Process process = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        exitCode = process.waitFor();
        result = bufferSize > 0 && output.length() > bufferSize ? output.substring(output.length() - bufferSize) : output;
    }
}
