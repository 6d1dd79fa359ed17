/* Stand-in for the PBX host's group handler: the members of a group. */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.core.GroupData;
import de.vertico.starface.persistence.databean.core.GroupUserSetting;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class GroupHandler {
    private final HostDirectory directory;

    public GroupHandler(HostDirectory directory) {
        this.directory = directory;
    }

    /** One entry per member user, or null for an unknown group. */
    public List<GroupUserSetting> getGroupUserSettingListForGroupId(int groupId) {
        GroupData group = directory.groups().get(groupId);
        if (group == null) {
            return null;
        }
        return group.getMemberAccountIds().stream()
                .map(directory.users()::get)
                .filter(Objects::nonNull)
                .map(user -> new GroupUserSetting(user))
                .collect(Collectors.toList());
    }
}
