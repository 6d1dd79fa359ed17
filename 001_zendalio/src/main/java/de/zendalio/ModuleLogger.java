/*
 * Wraps the platform ILogger obtained for a module instance id or a class id. Every level funnels
 * through invokeLoggerMethod, which calls the logger method by name through reflection and drops
 * reflective failures. The exception helpers log the message or exception text at the chosen level
 * and the full stack trace at trace level. The formatted variants fill "{}" placeholders in order
 * before logging.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.log.ILogger;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleLogger {

    // fields
    private final ILogger logger;

    // constructors
    @Autowired
    public ModuleLogger(ModuleDescriptor moduleInfo, LogComponent logComponent) {
        // The logger is keyed by the module instance id, so each instance logs under its own name.
        this.logger = logComponent.getLogger(moduleInfo.getModuleInstanceId());
    }

    public ModuleLogger(String classId, LogComponent logComponent) {
        this.logger = logComponent.getLogger(classId);
    }


    // getters
    public ILogger getLogger() {
        return logger;
    }


    @Deprecated
    public void logError(Throwable t) {
        // Logs only the exception text, without the stack trace.
        error(t.toString());
    }


    // primary logger methods
    public void error(String value) {
        invokeLoggerMethod("error", value);
    }

    public void warn(String value) {
        invokeLoggerMethod("warn", value);
    }

    public void info(String value) {
        invokeLoggerMethod("info", value);
    }

    public void debug(String value) {
        invokeLoggerMethod("debug", value);
    }

    public void trace(String value) {
        invokeLoggerMethod("trace", value);
    }


    // secondary logger methods
    public void logStackTrace(Throwable t) {
        // Stack traces always go to trace level, whatever level the matching message used.
        trace(ExceptionUtils.getStackTrace(t));
    }

    // invoke logger method by name; failures are ignored
    private void invokeLoggerMethod(String methodName, String value) {
        try {
            // Looks up a public one-argument method taking Object on the runtime class; a missing
            // method or an exception thrown inside it is swallowed, so logging calls never raise
            // these to callers.
            logger.getClass().getMethod(methodName, Object.class).invoke(logger, value);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
        }
    }


    // Exceptions (with stack trace)
    public void debugException(Throwable t) {
        debug(t.toString());
        logStackTrace(t);
    }
    public void debugWithStack(String msg, Throwable t) {
        debug(msg);
        logStackTrace(t);
    }

    public void warnException(Throwable t) {
        warn(t.toString());
        logStackTrace(t);
    }

    public void infoException(Throwable t) {
        info(t.toString());
        logStackTrace(t);
    }
    public void infoWithStack(String msg, Throwable t) {
        info(msg);
        logStackTrace(t);
    }
    public void warnWithStack(String msg, Throwable t) {
        warn(msg);
        logStackTrace(t);
    }

    public void errorException(Throwable t) {
        error(t.toString());
        logStackTrace(t);
    }
    public void errorWithStack(String msg, Throwable t) {
        error(msg);
        logStackTrace(t);
    }


    // Placeholder messages
    public void traceFormatted(String format, Object... replaceValues) {
        trace(formatMessage(format, replaceValues));
    }
    public void debugFormatted(String format, Object... replaceValues) {
        debug(formatMessage(format, replaceValues));
    }
    public void infoFormatted(String format, Object... replaceValues) {
        info(formatMessage(format, replaceValues));
    }
    public void warnFormatted(String format, Object... replaceValues) {
        warn(formatMessage(format, replaceValues));
    }
    public void errorFormatted(String format, Object... replaceValues) {
        error(formatMessage(format, replaceValues));
    }

    private String formatMessage(String format, Object... replaceValues) {
        // With no values or a null format, the format is returned unchanged, including any
        // placeholders.
        if(replaceValues == null || replaceValues.length == 0 || format == null) return format;
        var message = format;
        for(var replaceValue : replaceValues) {
            var replaceWith = replaceValue == null ? "null" : replaceValue.toString();
            // Each value replaces the first remaining "{}"; quoteReplacement keeps '$' and '\' in
            // values literal. Extra values are ignored and extra placeholders stay, so "a {} b {}"
            // with "x" gives "a x b {}".
            message = message.replaceFirst("\\{}", Matcher.quoteReplacement(replaceWith));
        }
        return message;
    }
}
