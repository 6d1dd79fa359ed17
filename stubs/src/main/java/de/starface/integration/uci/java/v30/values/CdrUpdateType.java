/* Stand-in for the PBX host's UCI call list update kinds. */
package de.starface.integration.uci.java.v30.values;

public enum CdrUpdateType {
    COMMENT_CREATED, COMMENT_MODIFIED, COMMENT_CLEARED, CALLED_BACK_CREATED, CALLED_BACK_MODIFIED, CALLED_BACK_CLEARED, UNKNOWN
}
