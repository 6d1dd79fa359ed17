/* Stand-in for the PBX host's UCI telephony state values. */
package de.starface.integration.uci.java.v30.values;

public enum TelephonyState {
    IDLE, RINGING, BUSY, OFFLINE
}
