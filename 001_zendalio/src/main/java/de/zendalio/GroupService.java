package de.zendalio;

import de.starface.bo.GroupBusinessObject;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.databean.core.GroupData;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Reads, creates and deletes the platform's groups and changes their members.
 */
@Component
public class GroupService {
    private final GroupBusinessObject groupBo;
    private final CATConnectorPGSQL catConnector;

    @Autowired
    public GroupService(GroupBusinessObject groupBo, CATConnectorPGSQL catConnector) {
        this.groupBo = groupBo;
        this.catConnector = catConnector;
    }

    public void addMembers(int groupId, List<Integer> accountIds) {
        groupBo.addUsersToGroup(groupId, accountIds);
    }

    public void removeMembers(int groupId, List<Integer> accountIds) {
        groupBo.removeUsersFromGroup(groupId, accountIds);
    }

    /**
     * Numbers are taken as UserService.createUser takes them: a blank number, or one that is not
     * free, leaves the group without it. Without a strategy the group gets no routing service.
     */
    public void createGroup(RoutingEntry entry) {
        GroupData group = new GroupData();
        group.setName(entry.name);
        group.setIntPhoneNumber(findNumber(catConnector.getAvailableInternalPhoneNumbers(), entry.intPhoneNumber));
        group.setExtPhoneNumber(findNumber(catConnector.getAvailableExternalPhoneNumbers(), entry.extPhoneNumber));
        group.setServiceClassName(entry.strategy != null ? entry.strategy.serviceClassName : null);
        groupBo.createGroup(group);
    }

    public void deleteGroupById(int groupId, boolean removeVoiceboxes) {
        groupBo.deleteGroup(groupId, removeVoiceboxes);
    }

    public List<AccountGroup> listGroups() {
        return groupBo.getGroups().stream()
                .map(group -> new AccountGroup(group.getId(), group.getAccountId(), group.getName()))
                .collect(Collectors.toList());
    }

    /**
     * The internal number as stored, the external one with its national prefix; null where the
     * group has none.
     */
    public List<GroupDetails> listGroupDetails() {
        return groupBo.getGroups().stream()
                .map(group -> new GroupDetails(group.getId(), group.getAccountId(), group.getName(),
                        group.getIntPhoneNumber() != null ? group.getIntPhoneNumber().getPhoneNumber() : null,
                        group.getExtPhoneNumber() != null ? group.getExtPhoneNumber().getPhoneNumberWithNationalPrefix() : null,
                        group.getServiceClassName(), group.getLoginId()))
                .collect(Collectors.toList());
    }

    private static PhoneNumberBeanLite findNumber(List<PhoneNumberBeanLite> available, String number) {
        if (StringUtils.isBlank(number)) return null;
        return available.stream()
                .filter(numBean -> Strings.CS.equals(numBean.getPhoneNumber(), number))
                .findFirst()
                .orElse(null);
    }
}
