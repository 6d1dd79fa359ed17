/* Stand-in for the PBX host's call function VoiceMail2: takes the call to a voicebox (recorded). */
package de.vertico.starface.module.core.runtime.functions.callHandling.call;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.functions.callHandling.CallHandlingFunction;
import de.vertico.starface.module.core.runtime.functions.callHandling.StandInCall;

public class VoiceMail2 extends CallHandlingFunction {
    /** The announcement played, chosen by presence. */
    public enum AnnouncementType { BUSY, UNAVAILABLE, CUSTOM, NONE }

    public String voicemailid;
    public String defaultCustomAnnouncement;
    public AnnouncementType announce = AnnouncementType.NONE;

    @Override
    protected void executeImpl(IAGIRuntimeEnvironment env) throws Exception {
        StandInCall.request(env, this);
    }
}
