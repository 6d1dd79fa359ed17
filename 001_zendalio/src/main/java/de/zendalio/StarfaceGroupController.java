/*
 * Group commands over GroupService: adding or removing accounts in a group, creating a group from
 * a RoutingEntry, deleting a group with or without its voiceboxes, and listing groups in basic or
 * extended form. Commands that take a group id reject ids below 1 with a trace log and
 * ApiException before the service is called.
 */
package de.zendalio;

import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StarfaceGroupController {

    private final ModuleLogger logger;
    private final GroupService groupService;

    @Autowired
    public StarfaceGroupController(ModuleLogger logger, GroupService groupService) {
        this.logger = logger;
        this.groupService = groupService;
    }

    @CoreCommand(command = "CHANGE_STARFACE_GROUP_ASSIGNMENT", async = false)
    public void changeGroupAssignment(GroupAssignmentRequest request) {
        if (request.groupId < 1) {
            logger.trace("Invalid group id " + request.groupId);
            throw new ApiException();
        }
        // ADD and REMOVE pass the same group id and account list to addMembers or removeMembers
        // respectively.
        switch (request.action) {
            case ADD:
                groupService.addMembers(request.groupId, request.accountIds);
                break;
            case REMOVE:
                groupService.removeMembers(request.groupId, request.accountIds);
                break;
            default:
                logger.trace("Invalid action");
                throw new ApiException();
        }
    }

    private enum GroupAction {
        ADD,
        REMOVE
    }

    @ApiModel
    public static class GroupAssignmentRequest {
        GroupAction action;
        int groupId;
        /**
         * accountIds starts as an empty list, so a request that never sets it sends no accounts.
         */
        List<Integer> accountIds = Collections.emptyList();
    }

    @CoreCommand(command = "CREATE_STARFACE_GROUP", async = false)
    public void createStarfaceGroup(RoutingEntry createGroupDto) {
        groupService.createGroup(createGroupDto);
    }

    @CoreCommand(command = "DELETE_STARFACE_GROUP", async = false)
    public void deleteStarfaceGroup(DeleteGroupRequest request) {
        // groupId <= 0 is the same bound as < 1 in changeGroupAssignment; removeVoiceboxes is
        // forwarded as given.
        if (request.groupId <= 0) {
            logger.trace("Invalid groupId " + request.groupId);
            throw new ApiException();
        }
        groupService.deleteGroupById(request.groupId, request.removeVoiceboxes);
    }

    @ApiModel
    public static class DeleteGroupRequest {
        int groupId;
        boolean removeVoiceboxes;
    }

    /**
     * The basic listing names DefaultPermissionChecker, while the extended listing below sets no
     * checker.
     */
    @CoreCommand(command = "GET_STARFACE_GROUPS_CORE", async = false, checker = DefaultPermissionChecker.class)
    public List<AccountGroup> getStarfaceGroups() {
        return groupService.listGroups();
    }

    @CoreCommand(command = "GET_STARFACE_GROUPS_EXTENDED_CORE", async = false)
    public List<GroupDetails> getStarfaceGroupsExtended() {
        return groupService.listGroupDetails();
    }

}
