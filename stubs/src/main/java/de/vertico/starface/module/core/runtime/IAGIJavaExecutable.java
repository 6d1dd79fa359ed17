/* Stand-in for the PBX host's module function interface for functions running on a call. */
package de.vertico.starface.module.core.runtime;

public interface IAGIJavaExecutable {

    void execute(IAGIRuntimeEnvironment env) throws Exception;
}
