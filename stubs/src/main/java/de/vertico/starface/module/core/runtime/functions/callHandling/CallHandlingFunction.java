/* Stand-in for the PBX host's base of module functions that work on the call they run on. */
package de.vertico.starface.module.core.runtime.functions.callHandling;

import de.vertico.starface.module.core.runtime.IAGIJavaExecutable;
import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;

public abstract class CallHandlingFunction implements IAGIJavaExecutable {

    @Override
    public void execute(IAGIRuntimeEnvironment env) throws Exception {
        executeImpl(env);
    }

    protected abstract void executeImpl(IAGIRuntimeEnvironment env) throws Exception;
}
