/* Stand-in for the PBX host's call function GetCallUUID: the UUID of the call on a channel (null: the current one). */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class GetCallUUID extends CallHandlingFunction {
    public String channelName;
    public String callUUID;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall call = StandInCall.request(env, this);
        StandInCall target = channelName == null ? call : StandInCall.find(channelName);
        callUUID = target == null ? null : target.uuid;
    }
}
