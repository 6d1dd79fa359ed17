/* Stand-in for the PBX host's call function GetCalledNumber: the called number of the call. */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class GetCalledNumber extends CallHandlingFunction {
    public String calledNumber;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        calledNumber = StandInCall.request(env, this).calledNumber;
    }
}
