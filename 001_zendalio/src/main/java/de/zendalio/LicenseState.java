package de.zendalio;

import java.time.LocalDate;
import java.util.List;

/**
 * A module licence as checked against this system: the parsed licence (plan), whether it was revoked
 * (preserved: kept but no longer in force), expired or over its user limit, and whether the module is licensed
 * through the server's NFR licence instead of a key.
 */
public class LicenseState {
    private final ModuleLicense plan;
    private final boolean preserved;
    private final int usedUsers;
    private final boolean nfr;
    private final List<String> features;

    public LicenseState(ModuleLicense plan, boolean preserved, int usedUsers, boolean nfr, List<String> features) {
        this.plan = plan;
        this.preserved = preserved;
        this.usedUsers = usedUsers;
        this.nfr = nfr;
        this.features = features;
    }

    public ModuleLicense getPlan() {
        return plan;
    }

    public boolean isPreserved() {
        return preserved;
    }

    public int getUsedUsers() {
        return usedUsers;
    }

    public boolean isNfr() {
        return nfr;
    }

    public List<String> getFeatures() {
        return features;
    }

    /**
     * The expiry day itself still counts as licensed.
     */
    public boolean isExpired() {
        return plan.getExpirationDate() != null && plan.getExpirationDate().isBefore(LocalDate.now());
    }

    public boolean isOverUserLimit() {
        return usedUsers > plan.getMaxUsers();
    }

    /**
     * Licensed: not revoked, and either by NFR or by a valid key that is neither expired nor over its user limit.
     */
    public boolean isValid() {
        return !preserved && (nfr || (plan.isValidKey() && !isExpired() && !isOverUserLimit()));
    }
}
