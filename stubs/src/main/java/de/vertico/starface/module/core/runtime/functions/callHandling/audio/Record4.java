/* Stand-in for the PBX host's call function Record4: records the call's audio (recorded). */
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class Record4 extends CallHandlingFunction {
    public String mode;
    public String directoryName;
    public String fileName;
    public String type;
    public int silence;
    public int maxDuration;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this);
    }
}
