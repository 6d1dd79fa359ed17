/* Stand-in for the PBX host's log component: named loggers writing to stderr, lines kept in memory. */
package de.vertico.starface.module.core.runtime.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;

public class LogComponent {

    /** Setting for the lowest level written to stderr (ERROR, WARN, INFO, DEBUG, TRACE); default INFO. */
    public static final String LEVEL_PROPERTY = "host.log.level";

    private static final List<String> LINES = new ArrayList<>();
    private static final int MAX_LINES = 10_000;

    public ILogger getLogger(String name) {
        return new Logger(name);
    }

    /** The lines logged so far through any logger (all levels), oldest first. */
    public static List<String> recordedLines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    /** Public, so callers reading its methods by reflection may invoke them. */
    public static class Logger implements ILogger {
        private static final List<String> LEVELS = List.of("ERROR", "WARN", "INFO", "DEBUG", "TRACE");

        private final String name;

        Logger(String name) {
            this.name = name;
        }

        private void log(String level, Object message, Throwable t) {
            StringBuilder line = new StringBuilder(LocalTime.now() + " " + level + " [" + name + "] " + message);
            if (t != null) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                line.append(System.lineSeparator()).append(trace);
            }
            synchronized (LINES) {
                if (LINES.size() >= MAX_LINES) {
                    LINES.remove(0);
                }
                LINES.add(line.toString());
            }
            int threshold = LEVELS.indexOf(System.getProperty(LEVEL_PROPERTY, "INFO").toUpperCase());
            if (LEVELS.indexOf(level) <= (threshold < 0 ? 2 : threshold)) {
                System.err.println(line);
            }
        }

        @Override public void error(Object message) { log("ERROR", message, null); }
        @Override public void error(Object message, Throwable t) { log("ERROR", message, t); }
        @Override public void warn(Object message) { log("WARN", message, null); }
        @Override public void warn(Object message, Throwable t) { log("WARN", message, t); }
        @Override public void info(Object message) { log("INFO", message, null); }
        @Override public void info(Object message, Throwable t) { log("INFO", message, t); }
        @Override public void debug(Object message) { log("DEBUG", message, null); }
        @Override public void debug(Object message, Throwable t) { log("DEBUG", message, t); }
        @Override public void trace(Object message) { log("TRACE", message, null); }
        @Override public void trace(Object message, Throwable t) { log("TRACE", message, t); }
    }
}
