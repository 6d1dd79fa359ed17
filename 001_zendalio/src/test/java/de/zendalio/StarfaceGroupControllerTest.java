/*
 * Exercises StarfaceGroupController against the TelephonyHost built for each test. The first test
 * creates a group from a RoutingEntry and reads it back through the extended listing. It then adds
 * and removes a member with JSON assignment requests and deletes the group, checking the internal
 * number's availability before and after. The second test shows that a group id of 0 is refused on
 * both the assignment path and the delete path. JUnit creates a new instance for each test method,
 * so each test starts with only the Sales group.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.ch.routing.service.account.RingAllGroupService;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StarfaceGroupControllerTest {
    private final TelephonyHost host = new TelephonyHost();
    private final StarfaceGroupController controller = new StarfaceGroupController(host.logger,
            new GroupService(host.groupBo, host.catConnector));

    /**
     * Builds the request as JSON text and parses it with JsonUtils, so the field names action,
     * groupId and accountIds are exercised as the controller would receive them. Only one account
     * id is ever sent.
     */
    private void assign(String action, int groupId, int accountId) throws Exception {
        controller.changeGroupAssignment(JsonUtils.fromJson("{\"action\":\"" + action + "\",\"groupId\":" + groupId
                + ",\"accountIds\":[" + accountId + "]}", StarfaceGroupController.GroupAssignmentRequest.class));
    }

    /**
     * Reads availability through a new PhoneNumberController over the same catConnector, so it
     * sees numbers the group controller has just taken or released. It also yields false when the
     * extension is not listed at all.
     */
    private boolean extensionFree(String extension) {
        return new PhoneNumberController(new PhoneNumberService(host.catConnector)).getInternalPhoneNumbers().stream()
                .anyMatch(number -> number.extension.equals(extension) && number.available);
    }

    @Test
    void createsGroupAssignsUserAndDeletesIt() throws Exception {
        // The host creates only the Sales group, so the basic listing starts with that single
        // name.
        assertEquals(List.of("Sales"), controller.getStarfaceGroups().stream().map(AccountGroup::getName).collect(Collectors.toList()));

        RoutingEntry entry = new RoutingEntry();
        entry.name = "Support";
        entry.intPhoneNumber = "1003";
        entry.strategy = RoutingStrategy.RINGALL;
        controller.createStarfaceGroup(entry);

        // Index 1 relies on the new group being listed after Sales in the extended listing.
        GroupDetails support = controller.getStarfaceGroupsExtended().get(1);
        assertEquals("Support", support.getName());
        assertEquals("1003", support.getIntPhoneNumber());
        // The RINGALL strategy is expected to come back as the RingAllGroupService type name.
        assertEquals(RingAllGroupService.class.getName(), support.getServiceType());
        // Creating the group must mark 1003 as taken, because the host leaves 1003 as its only
        // free internal number.
        assertFalse(extensionFree("1003"));

        assign("ADD", support.getId(), host.bob);
        assertEquals(List.of(host.bob), host.userService.getUserInfosByGroupId(support.getId()).stream()
                .map(AccountUser::getAccountId).collect(Collectors.toList()));
        assign("REMOVE", support.getId(), host.bob);
        assertTrue(host.userService.getUserInfosByGroupId(support.getId()).isEmpty());

        controller.deleteStarfaceGroup(JsonUtils.fromJson("{\"groupId\":" + support.getId() + "}",
                StarfaceGroupController.DeleteGroupRequest.class));
        assertEquals(1, controller.getStarfaceGroups().size());
        // Deleting the group must release 1003 again, so group deletion also frees its number.
        assertTrue(extensionFree("1003"));
    }

    @Test
    void refusesInvalidGroupId() {
        // The account id is valid, so the refusal can only come from the group id.
        assertThrows(ApiException.class, () -> assign("ADD", 0, host.bob));
        assertThrows(ApiException.class, () -> controller.deleteStarfaceGroup(
                JsonUtils.fromJson("{\"groupId\":0}", StarfaceGroupController.DeleteGroupRequest.class)));
    }
}
