/* Stand-in for the PBX host's call function SetCalledNumber: replaces the called number of the call. */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class SetCalledNumber extends CallHandlingFunction {
    public String calledNumber;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this).calledNumber = calledNumber;
    }
}
