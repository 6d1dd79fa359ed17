/*
 * Mutable holder for a command's exit code, standard and error output text, and the exceptions
 * collected while running it.
 */
package de.zendalio;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains output data of an executed command.
 */
public class CommandResult {

    /**
     * Stays -1 until a constructor or setExitCode supplies a real code.
     */
    private int exitCode = -1;
    private String output = "";
    private String errorOutput = "";
    private final List<Exception> exceptions = new ArrayList<>();

    public CommandResult() {
    }

    public CommandResult(String output, String errorOutput, int exitCode) {
        this.exitCode = exitCode;
        this.output = output;
        this.errorOutput = errorOutput;
    }

    public void setOutput(String output) {
        // Null is stored as an empty string here; the constructor and setErrorOutput keep their
        // arguments as given.
        if (output == null) {
            this.output = "";
            return;
        }
        this.output = output;
    }

    public void addException(Exception exception) {
        this.exceptions.add(exception);
    }

    public boolean hasExceptions() {
        return !this.exceptions.isEmpty();
    }

    public int getExitCode() {
        return exitCode;
    }

    public String getOutput() {
        return output;
    }

    public String getErrorOutput() {
        return errorOutput;
    }

    /**
     * Returns the internal list itself, so additions by the caller show up in hasExceptions.
     */
    public List<Exception> getExceptions() {
        return exceptions;
    }

    public void setExitCode(int exitCode) {
        this.exitCode = exitCode;
    }

    public void setErrorOutput(String error) {
        this.errorOutput = error;
    }
}
