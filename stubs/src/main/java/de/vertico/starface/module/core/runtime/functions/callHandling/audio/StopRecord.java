/* Stand-in for the PBX host's call function StopRecord: stops the recording on the call (recorded). */
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class StopRecord extends CallHandlingFunction {

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this);
    }
}
