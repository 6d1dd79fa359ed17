/* Stand-in for the PBX host's phone number holder used for caller lookups. */
package de.starface.ch.utils;

public class PhoneNumber {
    private String originalCallerId;

    public String getOriginalCallerId() {
        return originalCallerId;
    }

    public void setOriginalCallerId(String originalCallerId) {
        this.originalCallerId = originalCallerId;
    }
}
