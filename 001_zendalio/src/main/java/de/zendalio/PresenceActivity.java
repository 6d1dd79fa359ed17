/*
 * Each constant holds the exact case-sensitive text the service returns, so a presence value is
 * compared with equals. Seven of these strings also appear in PresenceAvailability with the same
 * text.
 */
package de.zendalio;

/**
 * Activity values of an MS Graph presence.
 */

public class PresenceActivity {
    public static final String available = "Available";
    public static final String availableIdle = "AvailableIdle";
    public static final String busyIdle = "BusyIdle";
    public static final String presenceUnknown = "PresenceUnknown";
    public static final String away = "Away";
    public static final String beRightBack = "BeRightBack";
    public static final String busy = "Busy";
    public static final String doNotDisturb = "DoNotDisturb";
    public static final String offline = "Offline";
}
