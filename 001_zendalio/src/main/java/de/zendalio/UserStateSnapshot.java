/*
 * Captures five fields of a UserState into public fields of a plain object, read once in the
 * constructor.
 */
package de.zendalio;

import de.starface.integration.uci.java.v30.types.UserState;
import de.starface.integration.uci.java.v30.values.ChatPresence;
import de.starface.integration.uci.java.v30.values.TelephonyState;

@ApiModel
public class UserStateSnapshot {
    public TelephonyState telephonyState;
    public ChatPresence chatPresence;
    public String chatPresenceMessage;
    public boolean dnd;
    public boolean alwaysRedirection;
    /**
     * The private no-argument constructor leaves every field at its default, null or false.
     */
    private UserStateSnapshot() {
    }
    public UserStateSnapshot(UserState userState) {
        this.telephonyState = userState.getTelephonyState();
        this.chatPresence = userState.getChatPresence();
        this.chatPresenceMessage = userState.getChatPresenceMessage();
        this.dnd = userState.isDoNotDisturbSetting();
        this.alwaysRedirection = userState.isRedirectAlwaysActive();
    }
}
