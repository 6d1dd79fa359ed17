/* Stand-in for the PBX host's channel states. */
package de.starface.callhandling.enums;

public enum ChannelState {
    DOWN, RING, RINGING, UP, BUSY
}
