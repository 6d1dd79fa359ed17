/* Stand-in for the PBX host's call: its id and its legs. */
package de.starface.callhandling.callmodel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class Call {
    private final UUID callUuid;
    private final Map<UUID, CallLeg> callLegs = new LinkedHashMap<>();

    public Call(UUID callUuid) {
        this.callUuid = callUuid;
    }

    public UUID getCallUuid() {
        return callUuid;
    }

    public void addCallLeg(CallLeg leg) {
        callLegs.put(leg.getCallLegUuid(), leg);
    }

    /** Legs by leg id, in the order they joined. */
    public Map<UUID, CallLeg> getAllCallLegs() {
        return callLegs;
    }
}
