/*
 * Plain data holder for one license record: key, name and count, nullable Long timestamps, and
 * flags for state and license kind.
 */
package de.zendalio;

@ApiModel
public class LicenseData {
    public String licenseKey;
    public String name;
    public Long count;
    public Long creationTime;
    public Long activationTime;
    public Long expirationTime;
    public boolean revoked;
    public boolean test;
    public boolean isFeatureLicense;
    public boolean isServerLicense;
    public boolean isUserLicense;
    public boolean isModuleLicense;
    public String distributionModel;
}
