/*
 * Reports license limits and current usage for full users, light users and three permission-gated
 * features, plus the licensee's address and whether the update option is active. Limits come from
 * LicenseComponent and usage counts from PersonAndAccountHandler, so a max and its used value are
 * read from two sources by separate calls. The address getters share one lookup of the last
 * registration on the license token. That lookup and the update check turn failures into empty
 * strings or false instead of throwing.
 */
package de.zendalio;

import de.starface.bo.license.UserLicenseType;
import de.starface.license.manager.LicenseComponent;
import de.starface.license.manager.ws.beans.license.License;
import de.starface.license.manager.ws.beans.license.LicenseToken;
import de.starface.license.manager.ws.beans.license.Registration;
import de.starface.license.manager.ws.beans.license.UpdateOption;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.Permission;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LicenseInfo {

    private final ModuleLogger config;
    private final LicenseComponent licenseComponent;
    private final PersonAndAccountHandler accountHandler;

    /**
     * Spring constructor; the other constructor fetches the same three beans from a
     * ModuleEnvironment instead.
     */
    @Autowired
    public LicenseInfo(ModuleLogger config, LicenseComponent licenseComponent, PersonAndAccountHandler accountHandler) {
	this.config = config;
	this.licenseComponent = licenseComponent;
	this.accountHandler = accountHandler;
    }

    public LicenseInfo(ModuleEnvironment h) {
	this.config = h.getLogger();
	this.licenseComponent = h.getBean(LicenseComponent.class);
	this.accountHandler = h.getBean(PersonAndAccountHandler.class);
    }

    public int getMaxFullUsers() {
	return this.licenseComponent.getMaxFullUsers();
    }

    /**
     * Counts accounts of the full user license type, leaving out root, so the figure lines up with
     * getMaxFullUsers.
     */
    public int getFullUsersUsed() {
	return this.accountHandler.getAccountsCountWithoutRoot(UserLicenseType.USER.getType());
    }

    public int getMaxLightUsers() {
	return this.licenseComponent.getMaxLightUsers();
    }

    public int getLightUsersUsed() {
	return this.accountHandler.getAccountsCountWithoutRoot(UserLicenseType.USERLIGHT.getType());
    }

    public int getMaxUsers() {
	return this.licenseComponent.getMaxUsers();
    }

    public int getAccountCount() {
	return this.accountHandler.getAccountCountWithoutRoot();
    }

    /**
     * The app premium figures are tied to the UCI_AUTOPROVISIONING permission: max is the licensed
     * user count of the feature with that name, and used is how many accounts have the permission
     * set.
     */
    public int getAppPremiumMax() {
	return getLicensedFeatureUsers(Permission.UCI_AUTOPROVISIONING);
    }

    public int getAppPremiumUsed() {
	return countPermissionUsers(Permission.UCI_AUTOPROVISIONING);
    }

    public int getTeamsIntegrationMax() {
	return this.getLicensedFeatureUsers(Permission.MS_TEAMS_INTEGRATION);
    }

    public int getTeamsIntegrationUsed() {
	return this.countPermissionUsers(Permission.MS_TEAMS_INTEGRATION);
    }

    public int getTerminalServerMax() {
	return this.getLicensedFeatureUsers(Permission.WINCLIENT_TERMINAL_SERVER);
    }

    public int getTerminalServerUsed() {
	return this.countPermissionUsers(Permission.WINCLIENT_TERMINAL_SERVER);
    }

    public String getOrganisation() {
	return getRegistrationField(ContactField.ORGANISATION);
    }

    public String getStreet() {
	return getRegistrationField(ContactField.STREET);
    }

    public String getZipcode() {
	return getRegistrationField(ContactField.ZIPCODE);
    }

    public String getCity() {
	return getRegistrationField(ContactField.CITY);
    }

    public String getCountry() {
	return getRegistrationField(ContactField.COUNTRY);
    }

    /**
     * True only when a server license with an update option exists, the option has an expire date,
     * now is before that date, and now is not before the activation date if one is set. Example:
     * activation null and expiry one hour ahead gives true; expiry one millisecond past gives
     * false.
     */
    public boolean isUpdateEnabled() {
	try {
	    License serverLicense = this.licenseComponent.getServerLicense();
	    if (serverLicense == null) {
		return false;
	    }

	    UpdateOption updateOption = serverLicense.getUpdateOption();
	    if (updateOption == null) {
		return false;
	    }

	    if (updateOption.getExpireDate() == null) {
		return false;
	    }

	    if (System.currentTimeMillis() >= updateOption.getExpireDate()) {
		return false;
	    }

	    if (updateOption.getActivationDate() != null && System.currentTimeMillis() < updateOption.getActivationDate()) {
		return false;
	    }

	    return true;
	} catch (Throwable e) {
	    // Catches Throwable, so even errors from the license component are only logged, and
	    // control falls through to return false.
	    this.config.logStackTrace(e);
	}

	return false;
    }

    /**
     * Each null step (no token, no last registration, null field) and any exception give an empty
     * string, so callers never get null. ZIPCODE reads the registration's postcode and COUNTRY its
     * land field.
     */
    private String getRegistrationField(ContactField field) {
	try {
	    LicenseToken licenseToken = this.licenseComponent.getLicenseToken();
	    if (licenseToken == null) {
		return "";
	    }

	    Registration lastRegistration = licenseToken.getLastRegistration();
	    if (lastRegistration == null) {
		return "";
	    }

	    return switch (field) {
		case ORGANISATION -> StringUtils.defaultString(lastRegistration.getOrganisation());
		case STREET -> StringUtils.defaultString(lastRegistration.getStreet());
		case ZIPCODE -> StringUtils.defaultString(lastRegistration.getPostcode());
		case CITY -> StringUtils.defaultString(lastRegistration.getCity());
		case STATE -> StringUtils.defaultString(lastRegistration.getState());
		case COUNTRY -> StringUtils.defaultString(lastRegistration.getLand());
		case EMAIL -> StringUtils.defaultString(lastRegistration.getEmail());
		case PHONE -> StringUtils.defaultString(lastRegistration.getPhone());
		case FAX -> StringUtils.defaultString(lastRegistration.getFax());
		default -> "";
	    };
	} catch (Exception ignore) {
	    return "";
	}
    }

    /**
     * Looks up the license feature whose name equals the permission's name and asks how many users
     * it is licensed for.
     */
    private int getLicensedFeatureUsers(Permission perm) {
	return this.licenseComponent.getLicensedUsersOfFeature(LicenseComponent.Features.getForFeatureName(perm.getName()));
    }

    private int countPermissionUsers(Permission perm) {
	return this.accountHandler.countSettedPermission(perm);
    }
}
