/* Stand-in for the PBX host's user data bean: person id, account id, names, login and e-mail. */
package de.vertico.starface.persistence.databean.core;

public class UserData {
    private int id;
    private int accountId;
    private String firstName;
    private String familyName;
    private String email;
    private String loginNumber;

    static String simpleName(String firstName, String familyName) {
        boolean hasFirst = firstName != null && !firstName.isBlank();
        boolean hasFamily = familyName != null && !familyName.isBlank();
        if (hasFirst && hasFamily) {
            return familyName + ", " + firstName;
        }
        return hasFamily ? familyName : hasFirst ? firstName : "";
    }

    /** Person id. */
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getFamilyName() {
        return familyName;
    }

    public void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLoginNumber() {
        return loginNumber;
    }

    public void setLoginNumber(String loginNumber) {
        this.loginNumber = loginNumber;
    }

    /** "Familyname, Firstname", or whichever part is set. */
    public String getSimpleName() {
        return simpleName(firstName, familyName);
    }
}
