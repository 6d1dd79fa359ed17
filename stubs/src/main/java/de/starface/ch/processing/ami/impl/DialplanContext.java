/* Stand-in for the PBX host's dialplan contexts a dial can start in. */
package de.starface.ch.processing.ami.impl;

public enum DialplanContext {
    dialstart
}
