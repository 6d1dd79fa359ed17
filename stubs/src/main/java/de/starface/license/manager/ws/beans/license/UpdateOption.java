/* Stand-in for the PBX host's licence update option: activation and expiry in epoch milliseconds, each may be null. */
package de.starface.license.manager.ws.beans.license;

public class UpdateOption {
    private final Long activationDate;
    private final Long expireDate;

    public UpdateOption(Long activationDate, Long expireDate) {
        this.activationDate = activationDate;
        this.expireDate = expireDate;
    }

    public Long getActivationDate() {
        return activationDate;
    }

    public Long getExpireDate() {
        return expireDate;
    }
}
