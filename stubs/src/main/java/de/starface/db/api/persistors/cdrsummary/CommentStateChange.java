/* Stand-in for the PBX host's kinds of change to a call-list comment. */
package de.starface.db.api.persistors.cdrsummary;

public enum CommentStateChange {
    CREATED, MODIFIED, CLEARED
}
