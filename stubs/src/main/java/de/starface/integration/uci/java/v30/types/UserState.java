/* Stand-in for the PBX host's UCI user state. */
package de.starface.integration.uci.java.v30.types;

import de.starface.integration.uci.java.v30.values.ChatPresence;
import de.starface.integration.uci.java.v30.values.TelephonyState;

public class UserState {
    private final TelephonyState telephonyState;
    private final ChatPresence chatPresence;
    private final String chatPresenceMessage;
    private final boolean doNotDisturbSetting;
    private final boolean redirectAlwaysActive;

    public UserState(TelephonyState telephonyState, ChatPresence chatPresence, String chatPresenceMessage,
            boolean doNotDisturbSetting, boolean redirectAlwaysActive) {
        this.telephonyState = telephonyState;
        this.chatPresence = chatPresence;
        this.chatPresenceMessage = chatPresenceMessage;
        this.doNotDisturbSetting = doNotDisturbSetting;
        this.redirectAlwaysActive = redirectAlwaysActive;
    }

    public TelephonyState getTelephonyState() {
        return telephonyState;
    }

    public ChatPresence getChatPresence() {
        return chatPresence;
    }

    public String getChatPresenceMessage() {
        return chatPresenceMessage;
    }

    public boolean isDoNotDisturbSetting() {
        return doNotDisturbSetting;
    }

    public boolean isRedirectAlwaysActive() {
        return redirectAlwaysActive;
    }
}
