/* Stand-in for the PBX host's group membership entry: one member of a group. */
package de.vertico.starface.persistence.databean.core;

public class GroupUserSetting {
    private final int groupId;
    private final UserData userData;

    public GroupUserSetting(int groupId, UserData userData) {
        this.groupId = groupId;
        this.userData = userData;
    }

    public int getGroupId() {
        return groupId;
    }

    public UserData getUserData() {
        return userData;
    }
}
