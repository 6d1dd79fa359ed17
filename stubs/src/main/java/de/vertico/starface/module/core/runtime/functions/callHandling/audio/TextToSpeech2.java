/* Stand-in for the PBX host's call function TextToSpeech2: reads texts to the caller (recorded). */
package de.vertico.starface.module.core.runtime.functions.callHandling.audio;

import java.util.List;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class TextToSpeech2 extends CallHandlingFunction {
    public List<String> text;
    public String speaker;
    public int dtmfTimeout;
    public int maxDigits;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this);
    }
}
