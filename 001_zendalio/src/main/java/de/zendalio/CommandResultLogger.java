/*
 * Static helper that writes a command result's exit code and outputs at trace level, skipping
 * parts with nothing to report.
 */
package de.zendalio;

import org.apache.commons.lang3.StringUtils;

/**
 * Writes the result of an executed command to the {@link ModuleLogger}.
 *
 *
 */
public final class CommandResultLogger {

    private CommandResultLogger() {
    }

    public static void logCommandResult(ModuleLogger logger, CommandResult result) {
        if (result == null) {
            return;
        }
        // A zero exit code is left out, so a successful run logs only its non-blank output.
        if (result.getExitCode() != 0) {
            logger.trace("ExitCode: " + result.getExitCode());
        }
        if (StringUtils.isNotBlank(result.getOutput())) {
            logger.trace("StrOut: " + result.getOutput());
        }
        if (StringUtils.isNotBlank(result.getErrorOutput())) {
            logger.trace("ErrOut: " + result.getErrorOutput());
        }
    }
}
