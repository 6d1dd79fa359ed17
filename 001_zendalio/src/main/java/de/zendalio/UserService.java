/*
 * Puts the PBX's user, group, permission and user-state back ends behind one service that maps
 * their records to AccountUser summaries and UserDetails. Lookups come in three shapes: all users,
 * the users of given groups merged by id so that a member of several groups appears once, and the
 * users matching a given list. Missing records turn into null, empty collections or skipped
 * entries rather than exceptions. Permissions are read through extended user data and written
 * through the account handler. createUser assembles a new account and then runs the follow-up
 * creation steps in a fixed order.
 */
package de.zendalio;

import de.starface.bo.PermissionBusinessObject;
import de.starface.bo.UserBusinessObject;
import de.starface.bo.UserStateBusinessObject;
import de.starface.bo.license.UserLicenseType;
import de.starface.integration.uci.java.v30.exceptions.UciException;
import de.vertico.starface.persistence.connector.CATConnectorPGSQL;
import de.vertico.starface.persistence.connector.GroupHandler;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.GroupUserSetting;
import de.vertico.starface.persistence.databean.core.Permission;
import de.vertico.starface.persistence.databean.core.Person;
import de.vertico.starface.persistence.databean.core.PhoneNumberBeanLite;
import de.vertico.starface.persistence.databean.core.UserData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserService {
    private final CATConnectorPGSQL catConnector;
    private final ModuleLogger logger;
    private final GroupHandler groupHandler;
    private final PermissionBusinessObject permissionBo;
    private final PersonAndAccountHandler personAccountHandler;
    private final UserBusinessObject userBo;
    private final UserStateBusinessObject userStateBo;

    @Autowired
    public UserService(
            CATConnectorPGSQL catConnector,
            ModuleLogger logger,
            GroupHandler groupHandler,
            PermissionBusinessObject permissionBo,
            PersonAndAccountHandler personAccountHandler,
            UserBusinessObject userBo,
            UserStateBusinessObject userStateBo
    ) {
        this.catConnector = catConnector;
        this.logger = logger;
        this.groupHandler = groupHandler;
        this.permissionBo = permissionBo;
        this.personAccountHandler = personAccountHandler;
        this.userBo = userBo;
        this.userStateBo = userStateBo;
    }

    public UserService(ModuleEnvironment environment) {
        this.catConnector = environment.getBean(CATConnectorPGSQL.class);
        this.logger = environment.getLogger();
        this.groupHandler = environment.getBean(GroupHandler.class);
        this.permissionBo = environment.getBean(PermissionBusinessObject.class);
        this.personAccountHandler = environment.getBean(PersonAndAccountHandler.class);
        this.userBo = environment.getBean(UserBusinessObject.class);
        this.userStateBo = environment.getBean(UserStateBusinessObject.class);
    }

    public AccountUser getUserInfoByAccountId(int accountId) {
        // The person is looked up twice, once for the null check and again for the mapping. null
        // means there is no person for that account id.
        if(personAccountHandler.getPersonByAccountid(accountId)==null){
            return null;
        }
        return toUserInfo(personAccountHandler.getPersonByAccountid(accountId));

    }

    public List<AccountUser> getAllUserInfos() {
        // Maps every entry of the handler's simple user list, with no group filtering.
        return this.personAccountHandler.getSimpleUserList().stream().map(this::toUserInfo).collect(Collectors.toList());
    }

    public List<AccountUser> getUserInfosByRefs(List<AccountGroup> groupRefs) {
        return this.getUserInfosByGroupIds(groupRefs.stream().map(AccountGroup::getId).collect(Collectors.toList()));
    }

    /**
     * Results are keyed by AccountUser id, so a user in several groups appears once and holds the
     * entry from the last group processed. For example, groups 1 [u5] and 2 [u5, u7] give two
     * entries. The result follows HashMap order, not group order.
     */
    public List<AccountUser> getUserInfosByGroupIds(List<Integer> groupIds) {
        Map<Integer, AccountUser> userInfoMap = new HashMap<>();
        for (Integer gid : groupIds) {
            this.getUserInfosByGroupId(gid).forEach(userInfo -> userInfoMap.put(userInfo.getId(), userInfo));
        }
        return new ArrayList<>(userInfoMap.values());
    }


    public List<AccountUser> getUserInfosByRef(AccountGroup groupRef) {
        return this.getUserInfosByGroupId(groupRef.getId());
    }

    public List<AccountUser> getUserInfosByGroupId(int groupId) {
        // A group for which the handler returns null yields an empty list instead of an exception.
        List<GroupUserSetting> groupUserSettings = groupHandler.getGroupUserSettingListForGroupId(groupId);
        if(groupUserSettings == null) {
            return Collections.emptyList();
        }
        return groupUserSettings.stream().map(gus -> this.toUserInfo(gus.getUserData())).collect(Collectors.toList());
    }

    public List<AccountUser> filterUserInfos(List<AccountUser> userInfoList) {
        // Keeps those entries of the full user list whose id matches an entry of userInfoList, so
        // the result follows the full list's order and carries freshly read names. Each user scans
        // the whole input list.
        return this.personAccountHandler.getSimpleUserList().stream()
                .filter(userData -> userInfoList.stream().anyMatch(userInfo -> userInfo.getId() == userData.getId()))
                .map(this::toUserInfo).collect(Collectors.toList());
    }

    public List<UserDetails> getAllUserDetails() {
        return this.getUserList().stream().map(this::toUserDetails).collect(Collectors.toList());
    }

    public List<UserDetails> getUserDetailsByRefs(List<AccountGroup> groupRefs) {
        return getUserDetailsByGroupIds(groupRefs.stream().map(AccountGroup::getId).collect(Collectors.toList()));
    }

    /**
     * Merges as getUserInfosByGroupIds does, keyed by the UserDetails id; the last group processed
     * wins for a user in several groups.
     */
    public List<UserDetails> getUserDetailsByGroupIds(List<Integer> groupIds) {
        Map<Integer, UserDetails> userDetailsMap = new HashMap<>();
        for (Integer groupId : groupIds) {
            this.getUserDetailsByGroupId(groupId).forEach(details -> userDetailsMap.put(details.getId(), details));
        }
        return new ArrayList<>(userDetailsMap.values());
    }

    public List<UserDetails> getUserDetailsByRef(AccountGroup groupRef) {
        return this.getUserDetailsByGroupId(groupRef.getId());
    }

    public List<UserDetails> getUserDetailsByGroupId(int groupId) {
        List<GroupUserSetting> groupSettings = groupHandler.getGroupUserSettingListForGroupId(groupId);
        if(groupSettings == null) {
            return Collections.emptyList();
        }
        // Each member's extended data is loaded separately by account id; members without it are
        // skipped.
        return groupSettings.stream()
                .map(GroupUserSetting::getUserData)
                .map(userData -> this.personAccountHandler.getExtendedUserDataById(userData.getAccountId()))
                .filter(Objects::nonNull)
                .map(this::toUserDetails)
                .collect(Collectors.toList());
    }

    public List<UserDetails> filterUserDetails(List<AccountUser> userInfos) {
        // Uses the same id matching as filterUserInfos, but over the extended user list. When
        // reading that list fails, the result is empty.
        return getUserList().stream()
                .filter(accData -> userInfos.stream().anyMatch(userInfo -> userInfo.getId() == accData.getId()))
                .map(this::toUserDetails)
                .collect(Collectors.toList());
    }

    public UserDetails getUserDetailByAccountId(int accountId) {
        // Gives null when the account has no extended data.
        var accountData = personAccountHandler.getExtendedUserDataById(accountId);
        if(accountData == null) {
            return null;
        }
        return toUserDetails(accountData);
    }

    public boolean isAdmin(int accountId) {
        return personAccountHandler.hasAdminPermission(accountId);
    }

    public UserData getUserDataByPersonId(int personId) {
        return personAccountHandler.getUserDataByPersonId(personId);
    }

    public List<UserData> getUserDataList(List<AccountUser> userInfoList) {
        List<UserData> result = new ArrayList<>();
        userInfoList.forEach(userInfo -> {
            // Each AccountUser id is passed as a person id. Users without data are left out, so
            // the result can be shorter than the input.
            UserData uData = personAccountHandler.getUserDataByPersonId(userInfo.getId());
            if (uData != null) {
                result.add(uData);
            }
        });
        return result;
    }

    public List<UserData> getAllUserData() {
        return this.getUserDataList(this.getAllUserInfos());
    }

    public List<UserData> getUserDataByRefs(List<AccountGroup> groupRefs) {
        // putIfAbsent keeps the first group's UserData for a user listed in several groups, unlike
        // the AccountUser and UserDetails merges, which keep the last.
        Map<Integer, UserData> userDataMap = new HashMap<>();
        groupRefs
                .forEach(groupRef -> getUserDataByGroupId(groupRef.getId())
                        .forEach(userData -> userDataMap.putIfAbsent(userData.getId(), userData)));
        return new ArrayList<>(userDataMap.values());
    }

    private List<UserData> getUserDataByGroupId(int groupId) {
        List<UserData> resultList = new ArrayList<>();
        // Any exception is logged and an empty list returned, so callers cannot tell a failed
        // lookup from an empty group.
        try {
            resultList = Optional.ofNullable(
                    groupHandler.getGroupUserSettingListForGroupId(groupId))
                    .orElse(Collections.emptyList())
                    .stream()
                    .map(GroupUserSetting::getUserData)
                    .collect(Collectors.toList());

        } catch (Exception e) {
            logger.errorException(e);
        }
        return resultList;
    }

    public ExtendedUserData getExtendedUserData(int accountId) {
        return personAccountHandler.getExtendedUserDataById(accountId);
    }

    public List<ExtendedUserData> getExtendedUserDataList(List<AccountUser> userInfoList) {
        // Null entries in the input and accounts without extended data are both skipped, so the
        // result can be shorter than the input.
        return userInfoList.stream()
                .filter(Objects::nonNull)
                .map(userInfo -> getExtendedUserData(userInfo.getAccountId()))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    public String getIntPhoneNumber(int accountId) {
        // Gives null when the account has no extended data or no internal number;
        // getExtPhoneNumber below follows the same pattern.
        var extUserData = this.getExtendedUserData(accountId);
        if(extUserData == null) return null;

        var intnum = extUserData.getIntPhoneNumber();
        if(intnum == null) return null;

        return intnum.getPhoneNumber();
    }

    public String getExtPhoneNumber(int accountId) {
        var extUserData = this.getExtendedUserData(accountId);
        if(extUserData == null) return null;

        var extnum = extUserData.getExtPhoneNumber();
        if(extnum == null) return null;

        return extnum.getPhoneNumber();
    }

    public UserStateSnapshot getUserState(int accountId) {
        try {
            // A UciException is logged and turned into null, so callers must handle a null state.
            return new UserStateSnapshot(userStateBo.getUserState(accountId));
        } catch (UciException e) {
            this.logger.errorException(e);
            return null;
        }
    }

    public Map<Integer, UserStateSnapshot> getUserStates(List<Integer> accountIds) {
        // Collected into a HashMap, which keeps the null state of an account whose lookup failed;
        // an id listed twice is looked up twice.
        return accountIds.stream().collect(HashMap::new, (m, i) -> m.put(i, getUserState(i)), HashMap::putAll);
    }

    public Map<Integer, UserStateSnapshot> getAllUserStates() {
        // Keyed by account id; an account whose state lookup failed is kept with a null state.
        return this.personAccountHandler.getSimpleUserList().stream()
                .collect(HashMap::new,
                        (m, accData) -> m.put(accData.getAccountId(), this.getUserState(accData.getAccountId())),
                        HashMap::putAll);
    }

    public Set<Permission> getPermissions(int accountId) {
        // Accounts without extended data give an empty set and only a trace log entry.
        ExtendedUserData extendedUserData = this.getExtendedUserData(accountId);
        if (extendedUserData == null) {
            logger.trace("extendedUserData is null");
            return Collections.emptySet();
        }
        return extendedUserData.getPermissions();
    }

    public Set<String> getPermissionNames(int accountId) {
        ExtendedUserData extendedUserData = this.getExtendedUserData(accountId);
        if (extendedUserData == null) {
            logger.trace("extendedUserData is null");
            return Collections.emptySet();
        }
        // Permission names are collected into a set, so duplicate names collapse into one entry.
        return extendedUserData.getPermissions().stream().map(Permission::getName).collect(Collectors.toSet());
    }

    public List<Integer> getPermissionIds(int accountId) {
        ExtendedUserData extendedUserData = this.getExtendedUserData(accountId);
        if (extendedUserData == null) {
            logger.trace("extendedUserData is null");
            return Collections.emptyList();
        }
        // Unlike getPermissionNames, this keeps ids in a list in the order the permission set
        // yields them.
        return extendedUserData.getPermissions().stream().map(Permission::getPermissionId).collect(Collectors.toList());
    }

    public Map<Integer, List<Integer>> getPermissionIdsByAccountIds(List<Integer> accountIds) {
        // Collectors.toMap throws IllegalStateException when an account id appears twice in the
        // input list. Each id is looked up separately.
        return accountIds.stream()
                .collect(Collectors.toMap(i -> i, this::getPermissionIds));
    }

    public Map<Integer, List<Integer>> getAllPermissionIds() {
        // Collectors.toMap throws IllegalStateException if the simple user list holds one account
        // id twice. Accounts without extended data map to an empty list.
        return this.personAccountHandler.getSimpleUserList().stream()
                .collect(Collectors.toMap(
                        UserData::getAccountId,
                        accData -> this.getPermissionIds(accData.getAccountId())));
    }

    public boolean setPermission(int accountId, int permissionId, boolean enable) {
        // Unknown permission ids are traced and reported as false without touching the account;
        // otherwise the handler's save result is returned.
        Permission permission = Permission.getPermission(permissionId);
        if (permission == null) {
            logger.trace("No permission found for id " + permissionId);
            return false;
        }
        return personAccountHandler.savePermission(accountId, permission, enable);
    }

    /**
     * Berechtigungen setzen
     *
     * @param accountId          Account-ID
     * @param permissionIdList   Berechtigungs-IDs
     * @param setAllPermissions  Alle-gesetzt-Flag
     * @return Berechtigungen gesetzt
     */
    public boolean setPermissions(int accountId, Collection<Integer> permissionIdList, boolean setAllPermissions) {
        // Null ids and ids with no known permission are dropped, so a list of only unknown ids
        // saves an empty set. setAllPermissions is passed on unchanged.
        Set<Permission> permissions = permissionIdList.stream()
                .filter(Objects::nonNull)
                .map(permissionId -> {
                    Permission permission = Permission.getPermission(permissionId);
                    if (permission == null) {
                        logger.trace("No permission found for id " + permissionId);
                    }
                    return permission;
                }).filter(Objects::nonNull)
                .collect(Collectors.toSet());

        return personAccountHandler.savePermissions(accountId, permissions, setAllPermissions);
    }

    public void deleteUser(AccountUser user) {
        this.deleteUserByAccountId(user.getAccountId());
    }

    public void deleteUserByAccountId(int id) {
        userBo.deleteUserByAccountId(id);
    }

    public void updateUser(UserData userData, boolean updatePassword, boolean updateAdminOnly, boolean notifyUsers) {
        try {
            // A failure to send the credentials mail is logged and not rethrown, so the caller
            // cannot tell it happened.
            userBo.updateUser(userData, updatePassword, updateAdminOnly, notifyUsers);
        } catch (UserBusinessObject.UpdatedCredentialsEmailNotSentException e) {
            logger.errorException(e);
        }
    }

    /**
     * Benutzer anlegen
     *
     * @param userData Benutzerrohdaten
     * @return Account-ID
     */
    public int createUser(NewUserData userData) {
        // The new account is given a phone bean with id 0 and an empty name.
        var phoneBean = new PhoneBeanLite();
        phoneBean.setId(0);
        phoneBean.setName("");

        ExtendedUserData newUserData = new ExtendedUserData();
        newUserData.setPhone(phoneBean);

        // Zufällige Login-ID verwenden, falls keine oder eine bereits vergebene Login-ID angegeben wurde
        if (StringUtils.isBlank(userData.login) || this.isLoginTaken(userData.login)) {
            newUserData.setLoginNumber(personAccountHandler.getRandomLoginId());
        } else {
            newUserData.setLoginNumber(userData.login);
        }

        newUserData.setFirstName(userData.firstName);
        newUserData.setFamilyName(userData.familyName);
        newUserData.setEmail(userData.email);
        newUserData.setPassword(userData.password);
        newUserData.setFaxHeader(userData.faxSender);

        // A blank number, or one not among the available internal numbers, leaves the internal
        // number null. The external number below follows the same rule.
        newUserData.setIntPhoneNumber(this.findInternalPhoneNumber(userData.intPhoneNumber));

        newUserData.setExtPhoneNumber(this.findExternalPhoneNumber(userData.extPhoneNumber));

        Set<Permission> newPermissions;
        // Light users get only the light license defaults; the admin, softphone and terminalserver
        // flags apply only to full users. For example, lightUser true with admin true still yields
        // USERLIGHT defaults.
        if (userData.lightUser) {
            newUserData.setLicenseType(UserLicenseType.USERLIGHT);
            newPermissions = permissionBo.getDefaultPermissionsByLicenseType(UserLicenseType.USERLIGHT);
        } else {
            newUserData.setLicenseType(UserLicenseType.USER);
            if (userData.admin) {
                newPermissions = permissionBo.getInitialPermissionsForNewAdminAccount();
            } else {
                newPermissions = permissionBo.getInitialPermissionsForNewAccount();
            }
            // add changes the set returned by the permission business object, so that set must be
            // modifiable.
            if (userData.softphone) {
                newPermissions.add(Permission.UCI_AUTOPROVISIONING);
            }
            if (userData.terminalserver) {
                newPermissions.add(Permission.WINCLIENT_TERMINAL_SERVER);
            }
        }

        newUserData.setPermissions(newPermissions);

        // resultUserData is used only for the notification mail; all other follow-up steps run on
        // newUserData.
        var resultUserData = this.userBo.createUser(newUserData);

        // create permissions for user
        // The account id is read from newUserData after createUser, so the steps below depend on
        // createUser setting it on the passed object.
        userBo.createPermissionsForUser(newUserData.getAccountId(), newUserData.getPermissions());

        // create a voicebox for the user
        final String userExtension = newUserData.getIntPhoneNumber() != null ? newUserData.getIntPhoneNumber().getPhoneNumber() : null;
        // The voicebox gets the internal number when one was found, else null. System assignments
        // are created next, and the notification mail then always uses the German locale, whatever
        // the PBX language setting.
        userBo.createVoiceboxForUser(newUserData, userExtension);

        // create system assignments for the user
        userBo.createSystemAssignmentsForUser(newUserData);

        // user should get notified
        userBo.sendEmailNotification(resultUserData, null, Locale.GERMAN, newUserData.isAdmin(), true);

        return newUserData.getAccountId();
    }

    public boolean isLoginTaken(String login) {
        // Counts the accounts with exactly this login. On an SQL or driver-loading error it logs
        // and returns false, so createUser then keeps the requested login.
        String sql = "SELECT COUNT(*) FROM account WHERE login = ?";
        try (Connection conn = DataSourceProvider.openConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setString(1, login);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return rs.getInt(1) > 0;
                }
            }
        } catch (SQLException | ClassNotFoundException e) {
            logger.errorException(e);
        }
        return false;
    }

    // Helpers

    private List<ExtendedUserData> getUserList() {
        // An SQLException from the handler yields an empty list, so getAllUserDetails and
        // filterUserDetails return empty instead of failing.
        List<ExtendedUserData> result = new ArrayList<>();
        try {
            result = this.personAccountHandler.getUserList();
        } catch (SQLException e) {
            this.logger.errorException(e);
        }
        return result;
    }

    private AccountUser toUserInfo(UserData userData) {
        return new AccountUser(userData.getId(), userData.getAccountId(), userData.getSimpleName());
    }

    private AccountUser toUserInfo(Person person) {
        return new AccountUser(person.getId(), (int)person.getAccountid(), person.getName());
    }

    /**
     * The internal number is taken as stored and the external one with its national prefix; either
     * is null when the user has none.
     */
    private UserDetails toUserDetails(ExtendedUserData extendedUserData) {
        return new UserDetails(
                extendedUserData.getId(),
                extendedUserData.getAccountId(),
                extendedUserData.getSimpleName(),
                extendedUserData.getEmail(),
                extendedUserData.getLoginNumber(),
                extendedUserData.getIntPhoneNumber() != null ? extendedUserData.getIntPhoneNumber().getPhoneNumber() : null,
                extendedUserData.getExtPhoneNumber() != null ? extendedUserData.getExtPhoneNumber().getPhoneNumberWithNationalPrefix() : null,
                extendedUserData.getLicenseType()
        );
    }

    private PhoneNumberBeanLite findInternalPhoneNumber(String intNum) {
        // Picks the first available internal number whose text equals intNum case-sensitively.
        // Blank input or no match gives null, so a number outside the available list is never
        // assigned.
        if (StringUtils.isBlank(intNum)) return null;
        return this.catConnector.getAvailableInternalPhoneNumbers().stream()
                .filter(numBean -> Strings.CS.equals(numBean.getPhoneNumber(), intNum))
                .findFirst()
                .orElse(null);
    }

    private PhoneNumberBeanLite findExternalPhoneNumber(String extNum) {
        // Uses the same matching as findInternalPhoneNumber, but over the available external
        // numbers.
        if (StringUtils.isBlank(extNum)) return null;
        return this.catConnector.getAvailableExternalPhoneNumbers().stream()
                .filter(numBean -> Strings.CS.equals(numBean.getPhoneNumber(), extNum))
                .findFirst()
                .orElse(null);
    }
}
