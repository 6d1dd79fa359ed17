/* Stand-in for the PBX host's permission business object: the permissions a new account starts with. */
package de.starface.bo;

import de.starface.bo.license.UserLicenseType;
import de.vertico.starface.persistence.databean.core.Permission;

import java.util.EnumSet;
import java.util.Set;

public class PermissionBusinessObject {

    public Set<Permission> getInitialPermissionsForNewAccount() {
        return EnumSet.of(Permission.TELEPHONY);
    }

    public Set<Permission> getInitialPermissionsForNewAdminAccount() {
        return EnumSet.of(Permission.TELEPHONY, Permission.ADMINISTRATION);
    }

    /** A light user gets telephony only; a full user the initial permissions of a new account. */
    public Set<Permission> getDefaultPermissionsByLicenseType(UserLicenseType licenseType) {
        return licenseType == UserLicenseType.USERLIGHT ? EnumSet.of(Permission.TELEPHONY) : getInitialPermissionsForNewAccount();
    }
}
