/* Stand-in for the PBX host's user state business object: each user's telephony and chat state, in memory. */
package de.starface.bo;

import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalArgumentException;
import de.starface.integration.uci.java.v30.types.UserState;
import de.starface.integration.uci.java.v30.values.ChatPresence;
import de.starface.integration.uci.java.v30.values.TelephonyState;
import de.vertico.starface.persistence.connector.HostDirectory;

import java.util.HashMap;
import java.util.Map;

public class UserStateBusinessObject {
    private final HostDirectory directory;
    private final Map<Integer, UserState> states = new HashMap<>();

    public UserStateBusinessObject(HostDirectory directory) {
        this.directory = directory;
    }

    public void setUserState(int accountId, UserState state) {
        states.put(accountId, state);
    }

    /** The user's state; idle and online until set. An account that is no user is refused. */
    public UserState getUserState(int accountId) throws UciException {
        if (!directory.users().containsKey(accountId)) {
            throw new UciIllegalArgumentException("No user with account id " + accountId);
        }
        return states.getOrDefault(accountId, new UserState(TelephonyState.IDLE, ChatPresence.ONLINE, "", false, false));
    }
}
