/* Stand-in for the PBX host's function visibility. */
package de.vertico.starface.module.core.model;

public enum Visibility {
    Public, Private
}
