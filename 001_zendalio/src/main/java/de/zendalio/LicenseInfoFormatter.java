/*
 * Builds a multi-line plain-text license report from a LicenseState and its ModuleLicense. Lines
 * for server key and hardware id appear only when they are not blank; the installation id line
 * always appears. Exactly one verdict follows, picked in this order: demo mode, zero-user (NFR)
 * license, blank key, invalid key, preserved state, then a detailed block with limits, expiry and
 * the reason the license is or is not in force.
 */
package de.zendalio;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseInfoFormatter {

    @Autowired
    public LicenseInfoFormatter() {
    }


    // generate license status
    public String formatLicenseStatus(LicenseState licenseState, boolean zeroUserLicense, boolean demoMode) {
        ModuleLicense license = licenseState.getPlan();

        StringBuilder buffer = new StringBuilder();
        if (StringUtils.isNotBlank(license.getServerLicenseKey()))
            buffer.append(String.format("Server license key: %s\n", license.getServerLicenseKey()));
        if (StringUtils.isNotBlank(license.getHardwareId()))
            buffer.append(String.format("Hardware ID: %s\n", license.getHardwareId()));
        buffer.append(String.format("Installation ID: %s\n", license.getInstallationHash()));

        // Demo and zero-user modes are checked before the key itself, so they report as licensed
        // even with a blank or invalid key, unless the state is preserved.
        if (demoMode) {
            // A preserved state is reported as a revoked license in each branch.
            if (licenseState.isPreserved()) {
                buffer.append("[\u2718] Module is licensed in Demo Mode, but license is revoked");
            } else {
                buffer.append("[\u2714] Module is licensed in Demo Mode");
            }
        } else if (zeroUserLicense) {
            if (licenseState.isPreserved()) {
                buffer.append("[\u2718] Module is licensed based on NFR License, but license is revoked");
            } else {
                buffer.append("[\u2714] Module is licensed based on NFR License");
            }
        } else if (StringUtils.isBlank(license.getModuleLicenseKey())) {
            buffer.append("[\u2718] Module license key is empty");
        } else if (!license.isValidKey()) {
            buffer.append(String.format("Module license key: %s\n", license.getModuleLicenseKey()));
            buffer.append("[\u2718] Module license key is invalid");
        } else if (licenseState.isPreserved()) {
            buffer.append("[\u2718] Module license is revoked");
        } else {
            buffer.append(String.format("Module license key: %s\n", license.getModuleLicenseKey()));
            // Integer.MAX_VALUE stands for unlimited users, so the licensed and used user counts
            // are shown only for a real limit.
            if (license.getMaxUsers() < Integer.MAX_VALUE) {
                buffer.append(String.format("Licensed users: %d\n", license.getMaxUsers()));
                buffer.append(String.format("Used users: %d\n", licenseState.getUsedUsers()));
            }
            if (license.getExpirationDate() != null)
                buffer.append(String.format("Expiration date: %s\n", license.getExpirationDate()));

            // Features are listed only when the state is valid; otherwise the message names
            // expiry, user limit, both, or no reason.
            if (licenseState.isValid()) {
                buffer.append(String.format("Features: %s\n", StringUtils.join(licenseState.getFeatures(), ", ")));
                buffer.append("[\u2714] Module is licensed");
            } else if (licenseState.isExpired() && licenseState.isOverUserLimit()) {
                buffer.append("[\u2718] Module is not licensed. Please check licensed users and expiration date");
            } else if (licenseState.isExpired()) {
                buffer.append("[\u2718] Module is not licensed. Please check the expiration date");
            } else if (licenseState.isOverUserLimit()) {
                buffer.append("[\u2718] Module is not licensed. Please check licensed users");
            } else {
                buffer.append("[\u2718] Module is not licensed");
            }
        }

        return buffer.toString();
    }

}
