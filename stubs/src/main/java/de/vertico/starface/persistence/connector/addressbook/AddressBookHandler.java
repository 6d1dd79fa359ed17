/* Stand-in for the PBX host's address book: contacts held in memory, looked up by phone number. */
package de.vertico.starface.persistence.connector.addressbook;

import de.starface.ch.utils.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AddressBookHandler {
    private final List<ResolveObject> entries = new ArrayList<>();

    /** Adds a contact with one number to the shared address book. */
    public void addEntry(String displayString, String number) {
        entries.add(new ResolveObject(displayString, number));
    }

    /**
     * The contacts whose number equals the caller id; both are compared with "00" read as "+" and
     * without spaces, dashes, slashes and brackets. accountId -1 means the shared address book only,
     * which is all this stand-in holds.
     */
    public ResolveObjectContainer resolveIncomingCall(PhoneNumber phoneNumber, int accountId) {
        String wanted = normalize(phoneNumber.getOriginalCallerId());
        return new ResolveObjectContainer(entries.stream()
                .filter(e -> normalize(e.getNumber()).equals(wanted))
                .collect(Collectors.toList()));
    }

    private static String normalize(String number) {
        return String.valueOf(number).replaceAll("[\\s\\-/()]", "").replaceFirst("^00", "+");
    }
}
