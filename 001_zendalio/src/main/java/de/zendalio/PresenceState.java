/*
 * Four presence constants, one of them NONE, with no added behavior.
 */
package de.zendalio;

public enum PresenceState { BUSY, UNAVAILABLE, CUSTOM, NONE };
