/* Stand-in for the PBX host's call function GetCaller2: caller number and name of the call. */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class GetCaller2 extends CallHandlingFunction {
    public String callerNumber;
    public String callerName;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall call = StandInCall.request(env, this);
        callerNumber = call.callerNumber;
        callerName = call.callerName;
    }
}
