/*
 * Checks StarfaceUserApi on top of a TelephonyHost's UserService. It lists and counts users
 * overall or by group, and creates users from NewUserData with numbers, licence type and default
 * permissions, then deletes them. It also switches permissions on and off, reads the session
 * account and admin flag, and reads per-account states. Users are read back in creation order, so
 * a newly created user sits at index 2 after the host's two. The last test swaps in a state object
 * and a person handler that fail for one account, then checks that the answers still hold the
 * other account.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.bo.PermissionBusinessObject;
import de.starface.bo.UserStateBusinessObject;
import de.starface.bo.license.UserLicenseType;
import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.starface.integration.uci.java.v30.types.UserState;
import de.vertico.starface.persistence.connector.GroupHandler;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class StarfaceUserApiTest {
    private final TelephonyHost host = new TelephonyHost();
    /**
     * No session descriptor is passed here. Only the session test builds one, because getAccountId
     * and isCurrentUserAdmin need it.
     */
    private final StarfaceUserApi api = new StarfaceUserApi(host.logger, null, host.userService);

    /**
     * Names come back as family name, a comma, then the first name.
     */
    private static List<String> names(List<? extends AccountUser> users) {
        return users.stream().map(AccountUser::getName).collect(Collectors.toList());
    }

    @Test
    void listsUsersAndCreatesOneWithItsNumbers() {
        // A null group lists every user. The host's two users are also the only Sales members, so
        // all three listings agree.
        assertEquals(List.of("Smith, Alice", "Jones, Bob"), names(api.listUsers(null)));
        assertEquals(List.of("Smith, Alice", "Jones, Bob"), names(api.listUsers(host.salesGroup)));
        assertEquals(List.of("Smith, Alice", "Jones, Bob"), names(api.listExtendedUsers(host.salesGroup)));

        NewUserData carol = new NewUserData();
        carol.login = "carol";
        carol.firstName = "Carol";
        carol.familyName = "White";
        carol.intPhoneNumber = "1003";
        carol.extPhoneNumber = "101";
        // The internal number 1003 and the external extension 101 are both free in the host, so
        // the new user is expected to get both.
        api.createUser(carol);

        assertEquals(3, api.countUsers(null));
        UserDetails created = api.listExtendedUsers(null).get(2);
        assertEquals("White, Carol", created.getName());
        assertEquals("carol", created.getLoginId());
        assertEquals("1003", created.getIntPhoneNumber());
        // The external number is read back in plus form: the country and area codes of the host's
        // number bean joined to the extension 101.
        assertEquals("+49721101", created.getExtPhoneNumber());
        // With no licence or permission flags set, the user gets the USER licence type and only
        // the telephony permission.
        assertEquals(UserLicenseType.USER, created.getLicenseType());
        assertEquals(List.of(Permission.TELEPHONY.getPermissionId()), api.listUserPermissions(created.getAccountId()));
        // The SIP names come from the shared person handler, so the new login appears after the
        // host's two.
        assertEquals(List.of("alice", "bob", "carol"), new SipNamesApi(new SipUsernameService(host.personHandler, host.logger)).listSipNames());

        api.deleteUser(created.getAccountId());
        assertEquals(2, api.countUsers(null));
    }

    @Test
    void numberTakenOrMissingLeavesTheUserWithoutIt() {
        NewUserData dave = new NewUserData();
        dave.login = "dave";
        dave.intPhoneNumber = "1001"; // Alice's
        dave.admin = true;
        dave.softphone = true;
        api.createUser(dave);

        UserDetails created = api.listExtendedUsers(null).get(2);
        // Number 1001 already belongs to another user, yet creation still succeeds and simply
        // leaves the internal number unset. No external number was requested, so that one is null
        // as well.
        assertEquals(null, created.getIntPhoneNumber());
        assertEquals(null, created.getExtPhoneNumber());
        // The admin flag adds the administration permission, and the softphone flag adds UCI
        // autoprovisioning.
        assertTrue(api.listUserPermissions(created.getAccountId()).containsAll(List.of(
                Permission.ADMINISTRATION.getPermissionId(), Permission.UCI_AUTOPROVISIONING.getPermissionId())));
    }

    @Test
    void lightUserGetsOnlyTheLicenceDefaults() {
        NewUserData erin = new NewUserData();
        erin.lightUser = true;
        erin.admin = true;
        api.createUser(erin);

        UserDetails created = api.listExtendedUsers(null).get(2);
        // The lightUser flag gives the USERLIGHT licence, and the admin flag is then not applied,
        // leaving telephony as the only permission.
        assertEquals(UserLicenseType.USERLIGHT, created.getLicenseType());
        assertEquals(List.of(Permission.TELEPHONY.getPermissionId()), api.listUserPermissions(created.getAccountId()));
    }

    @Test
    void setsAndReadsPermissions() {
        StarfaceUserApi.UserPermissionsRequest request = new StarfaceUserApi.UserPermissionsRequest();
        request.accountId = host.bob;
        // Id 999 travels alongside a real permission, and the call still completes without an
        // exception.
        request.permissionIds = List.of(Permission.ADMINISTRATION.getPermissionId(), 999);
        request.enable = true;
        api.setUserPermissions(request);
        assertTrue(api.listUserPermissions(host.bob).contains(Permission.ADMINISTRATION.getPermissionId()));
        // getAllUserPermissions is keyed by account id and must match the single-account read for
        // the same account.
        assertEquals(api.listUserPermissions(host.bob), api.getAllUserPermissions().get(host.bob));

        request.enable = false;
        api.setUserPermissions(request);
        // refreshUserPermissions returns a map for the requested ids only. After disabling, the
        // administration id must be absent from host.bob's list.
        assertEquals(List.of(), api.refreshUserPermissions(List.of(host.bob)).get(host.bob).stream()
                .filter(id -> id == Permission.ADMINISTRATION.getPermissionId()).collect(Collectors.toList()));

        // An account id the host never created makes the same request throw ApiException.
        request.accountId = 424242;
        request.enable = true;
        assertThrows(ApiException.class, () -> api.setUserPermissions(request));
    }

    @Test
    void readsTheSessionAccountAndWhetherItIsAdmin() {
        ModulesHost modules = new ModulesHost();
        // The descriptor only needs an environment to exist. The account id that the session API
        // reports is set on it right after.
        ModuleDescriptor session = new ModuleDescriptor(modules.env(modules.instance(modules.module("Core", 1), "Core-1", true)));
        session.setAccountId(host.bob);
        StarfaceUserApi sessionApi = new StarfaceUserApi(host.logger, session, host.userService);
        assertEquals(host.bob, sessionApi.getAccountId());
        // host.bob starts without the administration permission.
        assertFalse(sessionApi.isCurrentUserAdmin());

        host.userService.setPermission(host.bob, Permission.ADMINISTRATION.getPermissionId(), true);
        // The admin check goes through the shared userService, so a grant made after the API was
        // built is seen.
        assertTrue(sessionApi.isCurrentUserAdmin());
    }

    @Test
    void readsUserStatesAndRefusesAnUnknownAccount() {
        // One state entry for each of the host's two users.
        assertEquals(2, api.getAllUserStates().size());
        assertEquals("IDLE", api.getUserState(host.alice).telephonyState.name());
        // refreshUserStates answers only for the listed accounts; telephony state and chat
        // presence are separate fields of the snapshot.
        assertEquals("ONLINE", api.refreshUserStates(List.of(host.bob)).get(host.bob).chatPresence.name());
        assertThrows(ApiException.class, () -> api.getUserState(424242));
    }

    @Test
    void anAccountWhoseStateOrDataCannotBeReadLeavesTheOthersInTheAnswer() {
        // Fails the state read for host.bob only and delegates every other account to the normal
        // lookup.
        UserStateBusinessObject states = new UserStateBusinessObject(host.directory) {
            @Override
            public UserState getUserState(int accountId) throws UciException {
                if (accountId == host.bob) {
                    throw new UciException("state unavailable");
                }
                return super.getUserState(accountId);
            }
        };
        // Returns null user data for host.bob, so no extended row can be built for that account.
        PersonAndAccountHandler persons = new PersonAndAccountHandler(host.directory) {
            @Override
            public ExtendedUserData getExtendedUserDataById(int accountId) {
                return accountId == host.bob ? null : super.getExtendedUserDataById(accountId);
            }
        };
        // Wired like the host's own UserService except for the two failing parts, so the API meets
        // both faults at once.
        StarfaceUserApi failing = new StarfaceUserApi(host.logger, null, new UserService(host.catConnector, host.logger,
                new GroupHandler(host.directory), new PermissionBusinessObject(), persons, host.userBo, states));

        // The full state map and the refreshed one must both keep host.alice and simply leave
        // host.bob out, rather than failing as a whole.
        for (Map<Integer, UserStateSnapshot> answer : List.of(failing.getAllUserStates(),
                failing.refreshUserStates(List.of(host.alice, host.bob)))) {
            assertEquals("IDLE", answer.get(host.alice).telephonyState.name());
            assertNull(answer.get(host.bob));
        }
        // The group listing skips the account whose extended data is missing.
        assertEquals(List.of("Smith, Alice"), names(failing.listExtendedUsers(host.salesGroup)));
    }
}
