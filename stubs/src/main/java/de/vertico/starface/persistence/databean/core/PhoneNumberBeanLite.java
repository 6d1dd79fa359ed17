/* Stand-in for the PBX host's phone number bean: one internal or external number split in its parts. */
package de.vertico.starface.persistence.databean.core;

public class PhoneNumberBeanLite {
    private int id;
    private String exitCode = "";
    private String nationalPrefix = "";
    private String localPrefix = "";
    private String phoneNumber;

    public PhoneNumberBeanLite(int id, String exitCode, String nationalPrefix, String localPrefix, String phoneNumber) {
        this.id = id;
        this.exitCode = exitCode;
        this.nationalPrefix = nationalPrefix;
        this.localPrefix = localPrefix;
        this.phoneNumber = phoneNumber;
    }

    public int getId() {
        return id;
    }

    public String getExitCode() {
        return exitCode;
    }

    public String getNationalPrefix() {
        return nationalPrefix;
    }

    public String getLocalPrefix() {
        return localPrefix;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /** The number dialable from abroad: "+", country code, area code, number (an internal number has neither prefix). */
    public String getPhoneNumberWithNationalPrefix() {
        return (nationalPrefix.isEmpty() ? "" : "+" + nationalPrefix) + localPrefix + phoneNumber;
    }
}
