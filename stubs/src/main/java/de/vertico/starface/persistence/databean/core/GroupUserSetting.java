/* Stand-in for the PBX host's group membership entry: one member of a group. */
package de.vertico.starface.persistence.databean.core;

public class GroupUserSetting {
    private final UserData userData;

    public GroupUserSetting(UserData userData) {
        this.userData = userData;
    }

    public UserData getUserData() {
        return userData;
    }
}
