/*
 * Assembles the status views served by the API: the current account's details, license usage,
 * module identity, system information and licensee address. Each getter creates a fresh object and
 * copies values field by field from ModuleDescriptor, LicenseInfo, UserService or
 * SystemInfoProvider. Nothing is cached, so every call repeats the underlying lookups.
 */
package de.zendalio;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class StatusService {
    private final ModuleDescriptor context;
    private final LicenseInfo licenseInfo;
    private final UserService accountService;
    private final SystemInfoProvider systemInfo;

    @Autowired
    public StatusService(ModuleDescriptor context, LicenseInfo licenseInfo, UserService accountService, SystemInfoProvider systemInfo) {
	this.context = context;
	this.licenseInfo = licenseInfo;
	this.accountService = accountService;
	this.systemInfo = systemInfo;
    }

    /**
     * Throws IllegalStateException rather than returning null when the context carries no valid
     * account id.
     */
    public UserDetails getAccount() {
	// Values below 1 are rejected before any lookup.
	if (context.getAccountId() < 1) {
	    throw new IllegalStateException("Invalid account id");
	}

	return accountService.getUserDetailByAccountId(context.getAccountId());
    }

    /**
     * Each used and max value comes from its own call, so a pair is not read atomically;
     * updateOption is false whenever isUpdateEnabled hits an error.
     */
    public LicenseUsage getUsageInfo() {
	final LicenseUsage usageInfo = new LicenseUsage();
	usageInfo.userUsed = licenseInfo.getFullUsersUsed();
	usageInfo.userMax = licenseInfo.getMaxFullUsers();
	usageInfo.userLightUsed = licenseInfo.getLightUsersUsed();
	usageInfo.userLightMax = licenseInfo.getMaxLightUsers();
	usageInfo.appPremiumUsed = licenseInfo.getAppPremiumUsed();
	usageInfo.appPremiumMax = licenseInfo.getAppPremiumMax();
	usageInfo.teamsIntegrationUsed = licenseInfo.getTeamsIntegrationUsed();
	usageInfo.teamsIntegrationMax = licenseInfo.getTeamsIntegrationMax();
	usageInfo.terminalServerUsed = licenseInfo.getTerminalServerUsed();
	usageInfo.terminalServerMax = licenseInfo.getTerminalServerMax();
	usageInfo.updateOption = licenseInfo.isUpdateEnabled();
	return usageInfo;
    }

    public ModuleIdentity getModuleInfo() {
	final ModuleIdentity moduleInfo = new ModuleIdentity();
	moduleInfo.moduleName = context.getModuleName();
	moduleInfo.moduleVersion = context.getModuleVersion();
	moduleInfo.moduleId = context.getModuleId();
	moduleInfo.moduleInstanceName = context.getModuleInstanceName();
	moduleInfo.moduleInstanceId = context.getModuleInstanceId();
	return moduleInfo;
    }

    /**
     * Copies the same fields, in the same way, as SystemInfoProvider.getSystemInfo.
     */
    public SystemInfo getSystemInfo() {
	final SystemInfo systemInfo2 = new SystemInfo();
	systemInfo2.starfaceVersion = systemInfo.getVersion();
	systemInfo2.serverLicenseKey = systemInfo.getServerLicenseKey();
	systemInfo2.serverLicenseIsCloud = systemInfo.hasCloudLicense();
	systemInfo2.serverLicenseIsVm = systemInfo.isVmLicense();
	systemInfo2.serverLicenseIsAppliance = systemInfo.isApplianceLicense();
	systemInfo2.serverLicenseIsNfr = systemInfo.isNfrLicense();
	systemInfo2.hardwareId = systemInfo.getHardwareId();
	systemInfo2.lang = systemInfo.getLanguage();
	return systemInfo2;
    }

    /**
     * Organisation goes into licenseeName; each value is an empty string rather than null when
     * registration data is missing, because LicenseInfo returns empty strings in that case.
     */
    public LicenseeInfo getLicenseeInfo() {
	final LicenseeInfo licenseeInfo = new LicenseeInfo();
	licenseeInfo.licenseeName = licenseInfo.getOrganisation();
	licenseeInfo.licenseeStreet = licenseInfo.getStreet();
	licenseeInfo.licenseeZipcode = licenseInfo.getZipcode();
	licenseeInfo.licenseeCity = licenseInfo.getCity();
	licenseeInfo.licenseeCountry = licenseInfo.getCountry();
	return licenseeInfo;
    }
}
