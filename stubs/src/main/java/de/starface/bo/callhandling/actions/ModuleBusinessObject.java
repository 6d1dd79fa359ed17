/*
 * Stand-in for the PBX host's module business object: channel variables in memory; application
 * commands and ring tone settings are not run but recorded.
 */
package de.starface.bo.callhandling.actions;

import de.starface.callhandling.model.asterisk.CustomizedRingToneSettings;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModuleBusinessObject {
    private final Map<String, Map<String, String>> channelVariables = new ConcurrentHashMap<>();

    /** Application commands asked for, as "channel command arg1,arg2". */
    public final List<String> applicationCommands = new CopyOnWriteArrayList<>();
    /** Ring tone settings by channel name. */
    public final Map<String, CustomizedRingToneSettings> ringToneSettings = new ConcurrentHashMap<>();

    public void executeAsteriskApplicationCommand(String channel, String command, String... arguments) {
        applicationCommands.add(channel + " " + command + " " + String.join(",", arguments));
    }

    public String getChannelVariable(String channel, String variable) {
        return channelVariables.getOrDefault(channel, Map.of()).get(variable);
    }

    public void setChannelVariable(String channel, String variable, String value) {
        Map<String, String> variables = channelVariables.computeIfAbsent(channel, c -> new ConcurrentHashMap<>());
        if (value == null) {
            variables.remove(variable);
        } else {
            variables.put(variable, value);
        }
    }

    public void setCustomRingToneSettingsForChannel(String channel, CustomizedRingToneSettings settings) {
        ringToneSettings.put(channel, settings);
    }
}
