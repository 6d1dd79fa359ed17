/*
 * Exposes read-only system, license, module and current-account information from StatusService as
 * unaudited API actions; two of them name DefaultPermissionChecker.
 */
package de.zendalio;

import de.zendalio.api.ApiAction;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SystemInfoApi {

    private final StatusService systemInfoSource;

    @Autowired
    public SystemInfoApi(StatusService systemInfoSource) {
        this.systemInfoSource = systemInfoSource;
    }

    @ApiAction(name = "GET_CURRENT_AUTH_USER", audited = false, checker = DefaultPermissionChecker.class)
    public UserDetails getCurrentAuthUser() {
        // The account is read from StatusService rather than from a session object.
        UserDetails starfaceUser = systemInfoSource.getAccount();
        // A null account becomes an ApiException with no message, so this action never returns
        // null.
        if (starfaceUser == null) {
            throw new ApiException();
        }
        return starfaceUser;
    }

    @ApiAction(name = "GET_EXTENDED_STARFACE_INFO", audited = false)
    public LicenseUsage getExtendedStarfaceInfo() {
        // Unlike getCurrentAuthUser, this and the remaining actions return the service's value
        // unchecked, null included.
        return systemInfoSource.getUsageInfo();
    }

    @ApiAction(name = "GET_MODULE_INFO", audited = false, checker = DefaultPermissionChecker.class)
    public ModuleIdentity getModuleInfo() {
        return systemInfoSource.getModuleInfo();
    }

    @ApiAction(name = "GET_STARFACE_INFO", audited = false)
    public SystemInfo getStarfaceInfo() {
        return systemInfoSource.getSystemInfo();
    }

    @ApiAction(name = "GET_STARFACE_LICENSEE_INFO", audited = false)
    public LicenseeInfo getStarfaceLicenseeInfo() {
        return systemInfoSource.getLicenseeInfo();
    }
}
