/* Stand-in for the PBX host's module variable types. */
package de.vertico.starface.module.core.model;

public enum VariableType {
    STRING, NUMBER, BOOLEAN, FILE_RESOURCE, OBJECT
}
