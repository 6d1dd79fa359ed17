/* Stand-in for the PBX host's call function GetCurrentChannel: the channel the function runs on. */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class GetCurrentChannel extends CallHandlingFunction {
    public String channelName;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        channelName = StandInCall.request(env, this).channel;
    }
}
