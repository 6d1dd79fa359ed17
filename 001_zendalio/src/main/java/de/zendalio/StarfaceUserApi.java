/*
 * Exposes user-management API actions that pass straight to UserService, reading the caller's
 * account id from ModuleDescriptor for the session-based queries. Optional group ids select all
 * users when null and one group otherwise; missing user states and failed permission grants become
 * ApiException. Three actions name DefaultPermissionChecker as checker.
 */
package de.zendalio;

import de.zendalio.api.ApiAction;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StarfaceUserApi {

    private final ModuleLogger logger;
    private final ModuleDescriptor session;
    private final UserService userService;

    @Autowired
    public StarfaceUserApi(ModuleLogger logger, ModuleDescriptor session, UserService userService) {
        this.logger = logger;
        this.session = session;
        this.userService = userService;
    }

    @ApiAction(name = "CREATE_STARFACE_USER", audited = false)
    public void createUser(NewUserData user) {
        // Creation is delegated entirely; this method does no validation of its own.
        userService.createUser(user);
    }

    @ApiAction(name = "DELETE_STARFACE_USER", audited = false)
    public void deleteUser(int accountId) {
        // Deletion goes by account id with no checks in this method.
        userService.deleteUserByAccountId(accountId);
    }


    @ApiAction(name = "GET_ACCOUNT_ID", audited = false, checker = DefaultPermissionChecker.class)
    public int getAccountId() {
        // Returns the session's account, not one chosen by the caller.
        return session.getAccountId();
    }

    @ApiAction(name = "IS_CURRENT_USER_ADMIN", audited = false, checker = DefaultPermissionChecker.class)
    public boolean isCurrentUserAdmin() {
        // Checks admin status of the session's own account.
        return userService.isAdmin(session.getAccountId());
    }

    @ApiAction(name = "GET_STARFACE_USERS_CORE_COUNT", audited = false)
    public int countUsers(@Nullable Integer groupId) {
        // Null counts all users, otherwise only that group's; either way the full info list is
        // fetched and only its size kept.
        if (groupId == null) {
            return userService.getAllUserInfos().size();
        }

        return userService.getUserInfosByGroupId(groupId).size();
    }

    @ApiAction(name = "GET_STARFACE_USERS_CORE", audited = false, checker = DefaultPermissionChecker.class)
    public List<AccountUser> listUsers(@Nullable Integer groupId) {
        // Same null rule as countUsers, returning the basic info records.
        if (groupId == null) {
            return userService.getAllUserInfos();
        }

        return userService.getUserInfosByGroupId(groupId);
    }

    @ApiAction(name = "GET_STARFACE_USERS_EXTENDED_CORE", audited = false)
    public List<UserDetails> listExtendedUsers(@Nullable Integer groupId) {
        // Same null rule, returning the fuller UserDetails records.
        if (groupId == null) {
            return userService.getAllUserDetails();
        }

        return userService.getUserDetailsByGroupId(groupId);
    }

    @ApiAction(name = "GET_STARFACE_USER_PERMISSIONS", audited = false)
    public List<Integer> listUserPermissions(Integer accountId) {
        // A boxed id, so null reaches UserService unchanged.
        return userService.getPermissionIds(accountId);
    }

    @ApiAction(name = "GET_STARFACE_USERS_PERMISSIONS", audited = false)
    public Map<Integer, List<Integer>> getAllUserPermissions() {
        return userService.getAllPermissionIds();
    }

    @ApiAction(name = "GET_STARFACE_USER_STATE", audited = false)
    public UserStateSnapshot getUserState(int accountId) {
        final UserStateSnapshot starfaceUserState = userService.getUserState(accountId);
        // A null state is logged at trace level and reported as an ApiException with no message.
        if (starfaceUserState == null) {
            logger.trace("starfaceUserState is null");
            throw new ApiException();
        }
        return starfaceUserState;
    }

    @ApiAction(name = "GET_STARFACE_USER_STATES", audited = false)
    public Map<Integer, UserStateSnapshot> getAllUserStates() {
        return userService.getAllUserStates();
    }

    @ApiAction(name = "REFRESH_STARFACE_USERS_PERMISSIONS", audited = false)
    public Map<Integer, List<Integer>> refreshUserPermissions(List<Integer> accountIds) {
        // Queries only the listed accounts, unlike getAllUserPermissions.
        return userService.getPermissionIdsByAccountIds(accountIds);
    }

    @ApiAction(name = "REFRESH_STARFACE_USER_STATES", audited = false)
    public Map<Integer, UserStateSnapshot> refreshUserStates(List<Integer> accountIds) {
        // Queries only the listed accounts, unlike getAllUserStates.
        return userService.getUserStates(accountIds);
    }

    @ApiAction(name = "SET_USER_PERMISSIONS", audited = false)
    public void setUserPermissions(UserPermissionsRequest request) {
        boolean success = userService.setPermissions(request.accountId, request.permissionIds, request.enable);
        // A failure is raised only when enabling; a failed disable returns normally.
        if (request.enable && !success) {
            throw new ApiException();
        }
    }

    @SerializedData
    public static class UserPermissionsRequest {
        /**
         * enable also decides whether a false result from setPermissions raises an error.
         */
        public int accountId;
        public List<Integer> permissionIds;
        public boolean enable;
    }
}
