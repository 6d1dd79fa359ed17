/*
 * One purchased entry from the online license list; disabledAfter starts at Long.MAX_VALUE, so an
 * entry that never sets it always passes OnlineLicenseLoader's expiry filter.
 */
package de.zendalio;

@ApiModel
public class PurchasedLicense  {
    private String license;
    private long purchaseTimestamp;
    private long disabledAfter = Long.MAX_VALUE;

    // getters
    public String getLicense() {
        return license;
    }

    public long getPurchaseTimestamp() {
        return purchaseTimestamp;
    }

    public long getDisabledAfter() {
        return disabledAfter;
    }
}
