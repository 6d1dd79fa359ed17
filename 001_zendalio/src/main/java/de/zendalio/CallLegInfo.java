package de.zendalio;

import de.starface.callhandling.callmodel.CallLeg;
import de.starface.callhandling.enums.ChannelState;

@ApiModel
public class CallLegInfo {
    public String id;
    public String channelName;
    public Integer accountId;
    public ChannelState state;
    public CallLegInfo(CallLeg o) {
        this.id = o.getCallLegUuid().toString();
        this.channelName = o.getChannelName();
        this.accountId = o.getAccountId();
        // The state is null when the leg has no channel.
        this.state = o.getChannel() != null ? o.getChannel().getChannelState() : null;
    }
}
