/* Stand-in for the PBX host's call function PlaybackResourceFile2: plays a resource file (recorded). */
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import java.util.List;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class PlaybackResourceFile2 extends CallHandlingFunction {
    public String defaultFile;
    public List<String> alternativeFiles;
    public int dtmfTimeout;
    public int maxDigits;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this);
    }
}
