package de.zendalio;

import de.starface.callhandling.callmodel.Call;
import de.starface.callhandling.callmodel.CallLeg;
import de.starface.callhandling.callmodel.CallModel;
import de.starface.callhandling.model.asterisk.Channel;
import de.starface.ch.processing.ami.impl.ActionSender;
import de.starface.ch.processing.callactions.CallActions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.asteriskjava.manager.action.HangupAction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * List running calls and hang them up to kill the accompanying channels, if possible.
 */
@Component
public class CallHangupService {

    /**
     * Lookups, the call model and AMI sending all go through these collaborators; both
     * constructors set all four.
     */
    private final ActionSender actionSender;
    private final CallActions callActions;
    private final CallModel callModel;
    private final ModuleLogger logger;

    @Autowired
    public CallHangupService(ActionSender actionSender, CallActions callActions, CallModel callModel, ModuleLogger logger) {
        this.actionSender = actionSender;
        this.callActions = callActions;
        this.callModel = callModel;
        this.logger = logger;
    }

    /**
     * Use this outside Spring: it pulls the same four collaborators from the module environment.
     */
    public CallHangupService(ModuleEnvironment moduleEnvironment) {
        this.actionSender = moduleEnvironment.getBean(ActionSender.class);
        this.callActions = moduleEnvironment.getBean(CallActions.class);
        this.callModel = moduleEnvironment.getBean(CallModel.class);
        this.logger = moduleEnvironment.getLogger();
    }

    /** List all currently running calls (copy of the internal map's values). */
    public List<Call> listCalls() {
        // Snapshot copy, so callers can iterate or hang up calls while the live map changes
        // underneath.
        return new ArrayList<>(callModel.getCurrentCalls().values());
    }

    /**
     * Unknown UUIDs are only trace-logged. A malformed or null string fails earlier, in
     * findCallByUuid.
     */
    public void hangupCallByUuid(String callUuid) {
        Call call = findCallByUuid(callUuid);
        if (call == null) {
            logger.trace("No call found for " + callUuid);
            return;
        }

        hangupCall(call);
    }

    /** Attempt to hang up all calls currently tracked by Starface. */
    public void hangupAllCalls() {
        List<Call> calls = listCalls();
        // Iterates the snapshot from listCalls, so calls that end mid-loop do not disturb the
        // iteration.
        calls.forEach(this::hangupCall);
    }

    /** Attempt to hang up the provided Starface call. */
    public void hangupCall(Call call) {
        logger.trace("Hangup call " + call.getCallUuid().toString());
        // Hangs up every leg's channel. A call without legs sends nothing.
        hangupChannels(getCallChannelNames(call));
    }

    /** Get the names of all Asterisk channels (aka. call legs belonging to the call). */
    public List<String> getCallChannelNames(Call call) {
        // One channel name per call leg, in the order the leg map yields them.
        return call.getAllCallLegs().values().stream()
                .map(CallLeg::getChannel)
                .map(Channel::getName)
                .collect(Collectors.toList());
    }

    /** List all running Asterisk channels. */
    public List<String> listChannelNames() {
        return callActions.coreShowChannelsNames();
    }

    public void hangupChannel(String channelName) {
        // Sends one manager action per channel. The return value is ignored, so the outcome is not
        // checked here.
        actionSender.sendManagerAction(new HangupAction(channelName), false);
    }

    public void hangupChannels(Collection<String> channelNames) {
        channelNames.forEach(this::hangupChannel);
    }

    /**
     * Attempt to hang up just all Asterisk channels.
     * This is a completely different approach than
     * hanging up Starface calls and may yield undefined results!
     */
    public void hangupAllChannels() {
        // Covers every channel Asterisk reports, including ones that belong to no tracked call.
        List<String> channels = listChannelNames();
        channels.forEach(this::hangupChannel);
    }

    public CallInfo findCall(String callUuid) {
        Call call = findCallByUuid(callUuid);
        if (call == null) {
            // Returns null rather than throwing when no call matches.
            return null;
        }

        return new CallInfo(call);
    }

    public List<CallInfo> listCallInfos() {
        return callModel.getCurrentCalls().values().stream()
                .map(CallInfo::new)
                .collect(Collectors.toList());
    }

    private Call findCallByUuid(String callUuid) {
        // UUID.fromString throws IllegalArgumentException on malformed input and
        // NullPointerException on null.
        return callModel.getCurrentCalls().get(UUID.fromString(callUuid));
    }
}
