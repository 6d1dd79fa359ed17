/*
 * Answers questions about the running system by delegating to LicenseComponent,
 * PbxConfigurationService and the static build version. Several checks each fetch the server
 * license again, so getSystemInfo makes multiple lookups. When no server license exists, the key
 * is empty and the VM and NFR product tests give false, which leaves the appliance flag to the
 * cloud check alone.
 */
package de.zendalio;

import com.starface.pbx.starfaceconfig.PbxConfigurationService;

import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.ws.beans.license.License;
import de.vertico.starface.Version;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Retrieves version, license and language information from the system.
 */
@Component
public class SystemInfoProvider {
    private final LicenseComponent licenseComponent;
    private final PbxConfigurationService pbxConfig;

    @Autowired
    public SystemInfoProvider(LicenseComponent licenseComponent, PbxConfigurationService pbxConfig) {
        this.licenseComponent = licenseComponent;
        this.pbxConfig = pbxConfig;
    }

    public SystemInfoProvider(ModuleEnvironment h) {
        this.licenseComponent = h.getBean(LicenseComponent.class);
        this.pbxConfig = h.getBean(PbxConfigurationService.class);
    }

    /**
     * Gets the build version of the STARFACE system.
     *
     * @return The build version.
     */
    public String getVersion() {
        return Version.buildVersion();
    }

    public String getServerLicenseKey() {
        final License serverLicense = this.licenseComponent.getServerLicense();
        if (serverLicense != null) {
            return serverLicense.getLicenseKey();
        }

        return "";
    }


    public License getServerLicense() {
        return this.licenseComponent.getServerLicense();
    }


    public boolean hasCloudLicense() {
        return this.licenseComponent.hasCloudServerLicense();
    }


    /**
     * Counts as VM when the product name contains " Server VM " with a space on both sides;
     * matching is case-sensitive.
     */
    public boolean isVmLicense() {
        final License serverLicense = this.licenseComponent.getServerLicense();
        if (serverLicense != null) {
            return serverLicense.getProductName().contains(" Server VM ");
        }

        return false;
    }


    /**
     * Means neither cloud nor VM, so it is also true when no server license exists and the cloud
     * check is false.
     */
    public boolean isApplianceLicense() {
        return !(this.hasCloudLicense() || this.isVmLicense());
    }


    /**
     * NFR when the server license or any descendant has NFR in its product name. Failing that,
     * only a cloud license can still qualify, through the foreign module license check.
     */
    public boolean isNfrLicense() {
        if (hasNfrProduct(this.licenseComponent.getServerLicense())) {
            return true;
        }

        if (!this.hasCloudLicense()) {
            return false;
        }

        return this.hasForeignModuleLicenses(this.licenseComponent.getServerLicense());
    }


    public String getHardwareId() {
        return this.licenseComponent.getHardwareId();
    }


    /**
     * Reads the lang setting of the setup configuration and returns its language code; the cast
     * throws ClassCastException if the property is not a Locale.
     */
    public String getLanguage() {
        return ((Locale) ConfigUtil.getProperty(this.pbxConfig.setup(), "lang")).getLanguage();
    }


    public SystemInfo getSystemInfo() {
	final SystemInfo systemInfo = new SystemInfo();
	systemInfo.starfaceVersion = getVersion();
	systemInfo.serverLicenseKey = getServerLicenseKey();
	systemInfo.serverLicenseIsCloud = hasCloudLicense();
	systemInfo.serverLicenseIsVm = isVmLicense();
	systemInfo.serverLicenseIsAppliance = isApplianceLicense();
	systemInfo.serverLicenseIsNfr = isNfrLicense();
	systemInfo.hardwareId = getHardwareId();
	systemInfo.lang = getLanguage();
	return systemInfo;
    }

    /**
     * Depth-first recursion over the license tree; the match is case-sensitive, and a null product
     * name fails the contains test instead of throwing.
     */
    private boolean hasNfrProduct(final License license) {
	if (license == null) {
	    return false;
	}

	if (Strings.CS.contains(license.getProductName(), "NFR")) {
	    return true;
	}

	if (license.getChildren() == null || license.getChildren().isEmpty()) {
	    return false;
	}

	return license.getChildren().stream().anyMatch(child -> hasNfrProduct(child));
    }

    private boolean hasForeignModuleLicenses(final License licence) {
	if (licence == null || licence.getChildren() == null || licence.getChildren().isEmpty()) {
	    return false;
	}

	// Applies only on hosts whose name fits the fixed NFR cloud host pattern with a numeric
	// suffix; a blank or other hostname gives false.
	final String hostname = HostnameReader.readHostname();
	if (StringUtils.isBlank(hostname) || !hostname.matches("nfr-\\d+\\.starface-cloud\\.com")) {
	    return false;
	}

	final Set<String> blacklistedForeignLicenses = Set.of("e99ee32c-1203-4f00-8115-f83023b455ed", "e99ee32c-1203-4f00-8115-f83023b455ee", "6debdfae-c63d-4d99-ac50-6458f4cd3c77", "9e6b5df4-425b-4641-b312-a3bccbfca7e6", "45422a83-ba54-4639-9ab5-41a0c673fc70", "dfdb72a2-eaae-4d6d-b085-5a0bb44ddcb2", "4bf40cea-1578-4fc7-95cc-6ee986a17c1d");
	// Collects the non-blank foreign license keys of direct MODULE children only, unlike the
	// recursive hasNfrProduct. The result is true only if every key of the fixed set is present,
	// so extra keys don't matter but one missing key gives false.
	final Set<String> foreignLicenses = licence.getChildren().stream().filter(c -> Strings.CS.equals(c.getType(), "MODULE")).map(License::getForeignLicenseKey).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
	return foreignLicenses.containsAll(blacklistedForeignLicenses);
    }
}
