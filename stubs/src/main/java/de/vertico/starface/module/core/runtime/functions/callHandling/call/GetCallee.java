/* Stand-in for the PBX host's call function GetCallee: the name of the call's target. */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class GetCallee extends CallHandlingFunction {
    public String calleeName;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        calleeName = StandInCall.request(env, this).calleeName;
    }
}
