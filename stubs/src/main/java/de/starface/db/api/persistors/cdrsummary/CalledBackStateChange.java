/* Stand-in for the PBX host's kinds of change to a call-list called-back mark. */
package de.starface.db.api.persistors.cdrsummary;

public enum CalledBackStateChange {
    CREATED, MODIFIED, CLEARED
}
