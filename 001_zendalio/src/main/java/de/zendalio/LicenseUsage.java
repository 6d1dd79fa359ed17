/*
 * Snapshot of used versus maximum counts per license category, plus whether the update option is
 * active; StatusService fills it.
 */
package de.zendalio;

@ApiModel
public class LicenseUsage {
    public int userUsed;
    public int userMax;

    public int userLightUsed;
    public int userLightMax;

    public int appPremiumUsed;
    public int appPremiumMax;

    public int teamsIntegrationUsed;
    public int teamsIntegrationMax;

    public int terminalServerUsed;
    public int terminalServerMax;

    public boolean updateOption;
}
