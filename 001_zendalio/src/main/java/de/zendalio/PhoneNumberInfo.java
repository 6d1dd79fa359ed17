/*
 * Flattens a phone number bean into public fields, plus an availability flag that the caller
 * supplies.
 */
package de.zendalio;

import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

@DocumentedModel
public class PhoneNumberInfo {
    public int id;
    public String exitCode;
    public String countryCode;
    public String areaCode;
    public String extension;
    public boolean available;

    private PhoneNumberInfo() {}

    public PhoneNumberInfo(PhoneNumberBeanLite phoneNumberBean, boolean available) {
        this.id = phoneNumberBean.getId();
        this.exitCode = phoneNumberBean.getExitCode();
        // countryCode is taken from the bean's national prefix, not from a field named for the
        // country.
        this.countryCode = phoneNumberBean.getNationalPrefix();
        // areaCode likewise comes from the local prefix.
        this.areaCode = phoneNumberBean.getLocalPrefix();
        this.extension = phoneNumberBean.getPhoneNumber();
        this.available = available;
    }
}
