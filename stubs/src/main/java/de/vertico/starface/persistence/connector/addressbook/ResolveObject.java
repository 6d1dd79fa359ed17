/* Stand-in for the PBX host's address book hit: the contact's display string and the number matched. */
package de.vertico.starface.persistence.connector.addressbook;

public class ResolveObject {
    private final String displayString;
    private final String number;

    public ResolveObject(String displayString, String number) {
        this.displayString = displayString;
        this.number = number;
    }

    public String getDisplayString() {
        return displayString;
    }

    public String getNumber() {
        return number;
    }
}
