/* Stand-in for the PBX host's module logger interface. */
package de.vertico.starface.module.core.runtime.log;

public interface ILogger {

    void error(Object message);

    void error(Object message, Throwable t);

    void warn(Object message);

    void warn(Object message, Throwable t);

    void info(Object message);

    void info(Object message, Throwable t);

    void debug(Object message);

    void debug(Object message, Throwable t);

    void trace(Object message);

    void trace(Object message, Throwable t);
}
