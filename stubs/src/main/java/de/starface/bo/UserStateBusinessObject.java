/* Stand-in for the PBX host's user state business object: each user's telephony state, read from the running calls. */
package de.starface.bo;

import de.starface.callhandling.callmodel.CallModel;
import de.starface.callhandling.enums.ChannelState;
import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.starface.integration.uci.java.v30.exceptions.UciIllegalArgumentException;
import de.starface.integration.uci.java.v30.types.UserState;
import de.starface.integration.uci.java.v30.values.ChatPresence;
import de.starface.integration.uci.java.v30.values.TelephonyState;
import de.vertico.starface.persistence.connector.HostDirectory;

import java.util.List;
import java.util.Objects;

public class UserStateBusinessObject {
    private final HostDirectory directory;
    private final CallModel callModel;

    /** Without a call model no user is in a call. */
    public UserStateBusinessObject(HostDirectory directory) {
        this(directory, null);
    }

    public UserStateBusinessObject(HostDirectory directory, CallModel callModel) {
        this.directory = directory;
        this.callModel = callModel;
    }

    /**
     * The user's state: busy while a leg of a running call is theirs with its channel up, ringing
     * while such a leg rings, else idle; online, as this host keeps no chat presence. An account
     * that is no user is refused.
     */
    public UserState getUserState(int accountId) throws UciException {
        if (!directory.users().containsKey(accountId)) {
            throw new UciIllegalArgumentException("No user with account id " + accountId);
        }
        List<ChannelState> legs = callModel == null ? List.of() : callModel.getCurrentCalls().values().stream()
                .flatMap(call -> call.getAllCallLegs().values().stream())
                .filter(leg -> Objects.equals(leg.getAccountId(), accountId) && leg.getChannel() != null)
                .map(leg -> leg.getChannel().getChannelState())
                .toList();
        TelephonyState telephony = legs.contains(ChannelState.UP) || legs.contains(ChannelState.BUSY) ? TelephonyState.BUSY
                : legs.contains(ChannelState.RING) || legs.contains(ChannelState.RINGING) ? TelephonyState.RINGING
                : TelephonyState.IDLE;
        return new UserState(telephony, ChatPresence.ONLINE, "", false, false);
    }
}
