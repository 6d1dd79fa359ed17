/* Stand-in for the PBX host's UCI chat presence values. */
package de.starface.integration.uci.java.v30.values;

public enum ChatPresence {
    ONLINE, AWAY, DO_NOT_DISTURB, OFFLINE
}
