/*
 * Stand-in for the PBX host's call actions: Asterisk CLI commands are not run but recorded, and
 * answered from the in-memory call model.
 */
package de.starface.ch.processing.callactions;

import de.starface.callhandling.callmodel.CallLeg;
import de.starface.callhandling.callmodel.CallModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class CallActions {
    private final CallModel callModel;

    /** Every CLI command asked for, as "actionId command". */
    public final List<String> sentCommands = new CopyOnWriteArrayList<>();

    public CallActions(CallModel callModel) {
        this.callModel = callModel;
    }

    /** Names of all channels of the running calls. */
    public List<String> coreShowChannelsNames() {
        return callModel.getCurrentCalls().values().stream()
                .flatMap(call -> call.getAllCallLegs().values().stream())
                .map(CallLeg::getChannelName)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * The output lines of the command. "core show channels" lists the channels of the running
     * calls; any other command gets the CLI's "No such command" line.
     */
    public List<String> sendCommandActionForResultList(String command, String actionId) {
        sentCommands.add(actionId + " " + command);
        List<String> lines = new ArrayList<>();
        if (command.trim().replaceAll("\\s+", " ").equalsIgnoreCase("core show channels")) {
            lines.add("Channel");
            List<String> channels = coreShowChannelsNames();
            lines.addAll(channels);
            lines.add(channels.size() + " active channels");
            lines.add(callModel.getCurrentCalls().size() + " active calls");
        } else {
            lines.add("No such command '" + command.trim() + "' (type 'core show help " + command.trim() + "' for other possible commands)");
        }
        return lines;
    }
}
