/* Stand-in for the PBX host's group business object: groups and members in the in-memory account database. */
package de.starface.bo;

import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.databean.core.GroupData;

import java.util.ArrayList;
import java.util.List;

public class GroupBusinessObject {
    private final HostDirectory directory;

    public GroupBusinessObject(HostDirectory directory) {
        this.directory = directory;
    }

    public boolean isGroupAccountId(int accountId) {
        return directory.groups().values().stream().anyMatch(g -> g.getAccountId() == accountId);
    }

    public List<GroupData> getGroups() {
        return new ArrayList<>(directory.groups().values());
    }

    /** Stores the group under new group and account ids and a login id; returns the group id. */
    public int createGroup(GroupData group) {
        group.setId(directory.nextId());
        group.setAccountId(directory.nextId());
        group.setLoginId(String.valueOf(group.getAccountId()));
        directory.groups().put(group.getId(), group);
        return group.getId();
    }

    /** Removes the group (its numbers become free) and, if asked, the group's voiceboxes. */
    public void deleteGroup(int groupId, boolean removeVoiceboxes) {
        GroupData group = directory.groups().remove(groupId);
        if (group != null && removeVoiceboxes) {
            directory.voiceboxes().removeIf(v -> v.getAccountId() == group.getAccountId());
        }
    }

    /** Adds the user accounts to the group; unknown accounts are skipped. */
    public void addUsersToGroup(int groupId, List<Integer> accountIds) {
        GroupData group = directory.groups().get(groupId);
        if (group != null) {
            accountIds.stream().filter(directory.users()::containsKey).forEach(group.getMemberAccountIds()::add);
        }
    }

    public void removeUsersFromGroup(int groupId, List<Integer> accountIds) {
        GroupData group = directory.groups().get(groupId);
        if (group != null) {
            group.getMemberAccountIds().removeAll(accountIds);
        }
    }
}
