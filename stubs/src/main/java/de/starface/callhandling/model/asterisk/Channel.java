/* Stand-in for the PBX host's view of an Asterisk channel: name and state. */
package de.starface.callhandling.model.asterisk;

import de.starface.callhandling.enums.ChannelState;

public class Channel {
    private final String name;
    private final ChannelState channelState;

    public Channel(String name, ChannelState channelState) {
        this.name = name;
        this.channelState = channelState;
    }

    public String getName() {
        return name;
    }

    public ChannelState getChannelState() {
        return channelState;
    }
}
