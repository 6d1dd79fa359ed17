/*
 * Looks up a display name for a caller number through the platform address book. It returns an
 * empty string, never null, when the number is blank or nothing matches.
 */
package de.zendalio;

import de.starface.ch.utils.PhoneNumber;
import de.vertico.starface.persistence.connector.addressbook.AddressBookHandler;
import de.vertico.starface.persistence.connector.addressbook.ResolveObject;
import de.vertico.starface.persistence.connector.addressbook.ResolveObjectContainer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class CallerNameResolver {
    private final AddressBookHandler addressBookHandler;

    @Autowired
    public CallerNameResolver(AddressBookHandler addressBookHandler) {
        this.addressBookHandler = addressBookHandler;
    }

    public String resolveCallerName(String number) {
        if (StringUtils.isBlank(number)) {
            return "";
        }

        PhoneNumber phoneNumber = new PhoneNumber();
        // A leading 00 becomes +, so 0049301234 is resolved as +49301234. The anchored pattern
        // leaves any later 00 alone.
        phoneNumber.setOriginalCallerId(number.replaceFirst("^00", "+"));
        ResolveObjectContainer container = addressBookHandler.resolveIncomingCall(phoneNumber, -1);
        if (container == null) {
            return "";
        }

        // Only the first resolve object counts. An empty container also ends in an empty string.
        return (String) container.getResolveObjects().stream()
                .findFirst()
                .map(ResolveObject::getDisplayString)
                .orElse("");
    }
}
