/* Stand-in for the PBX host's full user record: user data plus phone, numbers, licence type and permissions. */
package de.vertico.starface.persistence.databean.core;

import de.starface.bo.license.UserLicenseType;
import de.vertico.starface.persistence.databean.config.phone.PhoneBeanLite;

import java.util.HashSet;
import java.util.Set;

public class ExtendedUserData extends UserData {
    private PhoneBeanLite phone;
    private String password;
    private String faxHeader;
    private PhoneNumberBeanLite intPhoneNumber;
    private PhoneNumberBeanLite extPhoneNumber;
    private UserLicenseType licenseType;
    private Set<Permission> permissions = new HashSet<>();

    public PhoneBeanLite getPhone() {
        return phone;
    }

    public void setPhone(PhoneBeanLite phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFaxHeader(String faxHeader) {
        this.faxHeader = faxHeader;
    }

    public PhoneNumberBeanLite getIntPhoneNumber() {
        return intPhoneNumber;
    }

    public void setIntPhoneNumber(PhoneNumberBeanLite intPhoneNumber) {
        this.intPhoneNumber = intPhoneNumber;
    }

    public PhoneNumberBeanLite getExtPhoneNumber() {
        return extPhoneNumber;
    }

    public void setExtPhoneNumber(PhoneNumberBeanLite extPhoneNumber) {
        this.extPhoneNumber = extPhoneNumber;
    }

    public UserLicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(UserLicenseType licenseType) {
        this.licenseType = licenseType;
    }

    public Set<Permission> getPermissions() {
        return permissions;
    }

    public void setPermissions(Set<Permission> permissions) {
        this.permissions = permissions;
    }

    public boolean isAdmin() {
        return permissions.contains(Permission.ADMINISTRATION);
    }
}
