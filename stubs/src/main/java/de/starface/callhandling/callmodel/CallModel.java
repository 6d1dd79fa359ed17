/* Stand-in for the PBX host's call model: the calls currently running, in memory. */
package de.starface.callhandling.callmodel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CallModel {
    private final Map<UUID, Call> currentCalls = new ConcurrentHashMap<>();

    public void addCall(Call call) {
        currentCalls.put(call.getCallUuid(), call);
    }

    /** The live map of running calls by call id. */
    public Map<UUID, Call> getCurrentCalls() {
        return currentCalls;
    }
}
