/* Stand-in for the PBX host's call leg: one participant of a call with its account and channel. */
package de.starface.callhandling.callmodel;

import de.starface.callhandling.model.asterisk.Channel;

import java.util.UUID;

public class CallLeg {
    private final UUID callLegUuid;
    private final Integer accountId;
    private final Channel channel;

    public CallLeg(UUID callLegUuid, Integer accountId, Channel channel) {
        this.callLegUuid = callLegUuid;
        this.accountId = accountId;
        this.channel = channel;
    }

    public UUID getCallLegUuid() {
        return callLegUuid;
    }

    /** Account of the participant, null for an external party. */
    public Integer getAccountId() {
        return accountId;
    }

    public Channel getChannel() {
        return channel;
    }

    public String getChannelName() {
        return channel != null ? channel.getName() : null;
    }
}
