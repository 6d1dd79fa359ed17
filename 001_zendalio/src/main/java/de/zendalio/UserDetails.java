/*
 * Holds one user's account data as returned by the API. The id, account id and name go to the
 * AccountUser constructor; the email, login id, internal and external numbers and licence type are
 * kept here. All of them are read through getters only, and nothing in this class changes a field
 * after construction.
 */
package de.zendalio;

import de.starface.bo.license.UserLicenseType;

/**
 * Inherits the type value "user" from AccountUser and adds the user's contact, login, numbers and
 * licence type.
 */
@DocumentedModel
public class UserDetails extends AccountUser {
    private String email;
    private String loginId;
    private String intPhoneNumber;
    private String extPhoneNumber;
    private UserLicenseType licenseType;

    public UserDetails(int id, int accountId, String name, String email, String loginId, String intPhoneNumber,
            String extPhoneNumber, UserLicenseType licenseType) {
        // super must run first, so the id, account id and name are stored by AccountUser before
        // the fields of this class are set.
        super(id, accountId, name);
        this.email = email;
        this.loginId = loginId;
        this.intPhoneNumber = intPhoneNumber;
        this.extPhoneNumber = extPhoneNumber;
        this.licenseType = licenseType;
    }

    public String getEmail() {
        return email;
    }

    public String getLoginId() {
        return loginId;
    }

    public String getIntPhoneNumber() {
        return intPhoneNumber;
    }

    public String getExtPhoneNumber() {
        return extPhoneNumber;
    }

    public UserLicenseType getLicenseType() {
        return licenseType;
    }
}
