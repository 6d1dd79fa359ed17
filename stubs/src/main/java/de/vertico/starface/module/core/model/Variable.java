/* Stand-in for the PBX host's module variable: a named value of an instance. */
package de.vertico.starface.module.core.model;

public class Variable {
    private String name;
    private VariableType type;
    private String value;

    public Variable(String name, VariableType type, String value) {
        this.name = name;
        this.type = type;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public VariableType getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
