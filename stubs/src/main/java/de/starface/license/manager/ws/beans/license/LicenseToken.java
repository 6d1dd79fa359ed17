/* Stand-in for the PBX host's licence token: holds the last registration. */
package de.starface.license.manager.ws.beans.license;

public class LicenseToken {
    private final Registration lastRegistration;

    public LicenseToken(Registration lastRegistration) {
        this.lastRegistration = lastRegistration;
    }

    public Registration getLastRegistration() {
        return lastRegistration;
    }
}
