/* Stand-in for the PBX host's call function PlaybackEarlyMediaResourceFile: plays a resource file as early media (recorded). */
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import java.util.List;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class PlaybackEarlyMediaResourceFile extends CallHandlingFunction {
    public String defaultFile;
    public List<String> alternativeFiles;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this);
    }
}
