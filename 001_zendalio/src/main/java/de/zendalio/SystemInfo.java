/*
 * Flat view of the system version, server license key and kind flags, hardware id and language
 * code.
 */
package de.zendalio;

@ApiModel
public class SystemInfo {
    public String starfaceVersion;
    public String serverLicenseKey;
    public boolean serverLicenseIsCloud;
    public boolean serverLicenseIsVm;
    public boolean serverLicenseIsAppliance;
    public boolean serverLicenseIsNfr;
    public String hardwareId;
    public String lang;
}
