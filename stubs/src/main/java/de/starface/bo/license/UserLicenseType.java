/* Stand-in for the PBX host's user licence types: a full user or a light user, each with the type number the host stores. */
package de.starface.bo.license;

public enum UserLicenseType {
    USER(1),
    USERLIGHT(2);

    private final int type;

    UserLicenseType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
