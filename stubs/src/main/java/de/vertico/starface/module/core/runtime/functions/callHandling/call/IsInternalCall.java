/* Stand-in for the PBX host's call function IsInternalCall: whether the call is internal. */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class IsInternalCall extends CallHandlingFunction {
    public boolean internal;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        internal = StandInCall.request(env, this).internal;
    }
}
