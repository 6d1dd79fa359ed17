/*
 * Copies a phone number bean's id and number into public fields, next to an availability flag that
 * the caller supplies.
 */
package de.zendalio;

import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

@DocumentedModel
public class ExtensionInfo {
    public int id;
    public String extension;
    public boolean available;

    private ExtensionInfo() {}

    public ExtensionInfo(PhoneNumberBeanLite phoneNumberInfo, boolean available) {
        this.id = phoneNumberInfo.getId();
        this.extension = phoneNumberInfo.getPhoneNumber();
        this.available = available;
    }
}
