/*
 * Copies one call leg's UUID as text, its channel name and its account id into public fields; the
 * channel state stays null when the leg has no channel.
 */
package de.zendalio;

import de.starface.callhandling.callmodel.CallLeg;
import de.starface.callhandling.enums.ChannelState;

@ApiModel
public class CallLegInfo {
    public String id;
    public String channelName;
    public Integer accountId;
    public ChannelState state;
    public CallLegInfo(CallLeg callLeg) {
        this.id = callLeg.getCallLegUuid().toString();
        this.channelName = callLeg.getChannelName();
        this.accountId = callLeg.getAccountId();
        this.state = callLeg.getChannel() != null ? callLeg.getChannel().getChannelState() : null;
    }
}
