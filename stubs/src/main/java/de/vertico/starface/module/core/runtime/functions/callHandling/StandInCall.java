/*
 * Stand-in for the PBX host's call engine: a call on a channel as the host's call functions see
 * it. The functions' requests (function name and input values) are recorded on it, not carried out.
 */
package de.vertico.starface.module.core.runtime.functions.callHandling;

import de.vertico.starface.module.core.runtime.IAGIRuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInCall {
    private static final Map<String, StandInCall> CALLS = new ConcurrentHashMap<>();

    public final String channel;
    public final String uuid = UUID.randomUUID().toString();
    public String callerNumber = "";
    public String callerName = "";
    public String calleeName = "";
    public String calledNumber = "";
    public boolean internal;
    public volatile boolean open = true;
    /** Requests made on the call, oldest first, e.g. "Answer{delay=2}". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private StandInCall(String channel) {
        this.channel = channel;
    }

    /** Host side: a call comes in on the channel. */
    public static StandInCall start(String channel) {
        StandInCall call = new StandInCall(channel);
        CALLS.put(channel, call);
        return call;
    }

    public static void end(String channel) {
        CALLS.remove(channel);
    }

    public static StandInCall find(String channel) {
        return CALLS.get(channel);
    }

    /** The call the function runs on (the caller's channel), with the function's request recorded. */
    public static StandInCall request(IAGIRuntimeEnvironment env, CallHandlingFunction function) throws Exception {
        String channel = env.getCallerChannelName();
        StandInCall call = channel == null ? null : CALLS.get(channel);
        if (call == null) {
            throw new IllegalStateException("No call on channel " + channel);
        }
        StringJoiner values = new StringJoiner(", ", function.getClass().getSimpleName() + "{", "}");
        for (Field field : function.getClass().getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                values.add(field.getName() + "=" + field.get(function));
            }
        }
        call.requests.add(values.toString());
        return call;
    }
}
