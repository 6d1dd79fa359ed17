/* Stand-in for the PBX host's module function interface. */
package de.vertico.starface.module.core.runtime;

public interface IBaseExecutable {

    void execute(IRuntimeEnvironment env) throws Exception;
}
