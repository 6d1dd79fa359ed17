/* Stand-in for the PBX host's choice of call forwardings a dial ignores. */
package de.starface.ch.processing.model.enums;

public enum IgnoreForwardType {
    NONE
}
