/* Stand-in for the PBX host's call function IsChannelOpen: whether the call's channel is still open. */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class IsChannelOpen extends CallHandlingFunction {
    public boolean open;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        open = StandInCall.request(env, this).open;
    }
}
