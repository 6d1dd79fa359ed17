/* Stand-in for the PBX host's call function Hangup: hangs the call up (recorded; the channel closes). */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class Hangup extends CallHandlingFunction {

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this).open = false;
    }
}
