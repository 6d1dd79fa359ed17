/*
 * Each constant holds the exact case-sensitive text, compared with equals. InACall,
 * InAConferenceCall, InAMeeting, Presenting, OutOfOffice and OffWork appear only here; the other
 * seven repeat PresenceActivity's text.
 */
package de.zendalio;

/**
 * Availability values of an MS Graph presence.
 */

public class PresenceAvailability {
    public static final String available = "Available";
    public static final String away = "Away";
    public static final String beRightBack = "BeRightBack";
    public static final String busy = "Busy";
    public static final String inACall = "InACall";
    public static final String inAConferenceCall = "InAConferenceCall";
    public static final String inAMeeting = "InAMeeting";
    public static final String presenting = "Presenting";
    public static final String offline = "Offline";
    public static final String presenceUnknown = "PresenceUnknown";
    public static final String outOfOffice = "OutOfOffice";
    public static final String offWork = "OffWork";
    public static final String doNotDisturb = "DoNotDisturb";
}
