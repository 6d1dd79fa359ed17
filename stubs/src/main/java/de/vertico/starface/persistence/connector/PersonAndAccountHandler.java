/*
 * Stand-in for the PBX host's person and account handler: reads the users of the in-memory
 * HostDirectory (counts per licence type and permission, admins and their mail addresses).
 */
package de.vertico.starface.persistence.connector;

import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;
import de.vertico.starface.persistence.databean.core.Person;
import de.vertico.starface.persistence.databean.core.UserData;

import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

public class PersonAndAccountHandler {
    /** Login of the host's built-in account, left out of the account counts. */
    public static final String ROOT_LOGIN = "root";

    private static final SecureRandom RANDOM = new SecureRandom();

    private final HostDirectory directory;

    public PersonAndAccountHandler(HostDirectory directory) {
        this.directory = directory;
    }

    private Stream<ExtendedUserData> accountsWithoutRoot() {
        return directory.users().values().stream().filter(u -> !ROOT_LOGIN.equals(u.getLoginNumber()));
    }

    public int getAccountCountWithoutRoot() {
        return (int) accountsWithoutRoot().count();
    }

    /** Accounts (root left out) whose licence type has this type number. */
    public int getAccountsCountWithoutRoot(int licenseType) {
        return (int) accountsWithoutRoot()
                .filter(u -> u.getLicenseType() != null && u.getLicenseType().getType() == licenseType)
                .count();
    }

    /** Accounts that have the permission set. */
    public int countSettedPermission(Permission permission) {
        return (int) directory.users().values().stream().filter(u -> u.getPermissions().contains(permission)).count();
    }

    /** The mail addresses of all admin accounts that have one. */
    public List<String> getAdminMailAdresses() {
        return directory.users().values().stream()
                .filter(ExtendedUserData::isAdmin)
                .map(ExtendedUserData::getEmail)
                .filter(mail -> mail != null && !mail.isBlank())
                .toList();
    }

    /** Whether the account or person with this id (ids are unique across both) is an admin. */
    public boolean hasAdminPermission(int id) {
        return directory.users().values().stream()
                .anyMatch(u -> (u.getAccountId() == id || u.getId() == id) && u.isAdmin());
    }

    // --- users, persons and permissions (telephony) ---

    /** All users, in the order they were created. */
    public List<UserData> getSimpleUserList() {
        return new ArrayList<>(directory.users().values());
    }

    public List<ExtendedUserData> getUserList() throws SQLException {
        return new ArrayList<>(directory.users().values());
    }

    public ExtendedUserData getExtendedUserDataById(int accountId) {
        return directory.users().get(accountId);
    }

    /** The person behind the account, or null. */
    public Person getPersonByAccountid(int accountId) {
        ExtendedUserData user = directory.users().get(accountId);
        return user == null ? null : new Person(user.getId(), user.getAccountId(), user.getFirstName(), user.getFamilyName());
    }

    public UserData getUserDataByPersonId(int personId) {
        return directory.users().values().stream().filter(u -> u.getId() == personId).findFirst().orElse(null);
    }

    /** A six-digit login id no user has yet. */
    public String getRandomLoginId() {
        while (true) {
            String login = String.valueOf(100000 + RANDOM.nextInt(900000));
            if (directory.users().values().stream().noneMatch(u -> login.equals(u.getLoginNumber()))) {
                return login;
            }
        }
    }

    /** Grants (enable) or revokes the permission; false for an unknown account. */
    public boolean savePermission(int accountId, Permission permission, boolean enable) {
        return savePermissions(accountId, Set.of(permission), enable);
    }

    /** Grants (enable) or revokes all the permissions; false for an unknown account. */
    public boolean savePermissions(int accountId, Set<Permission> permissions, boolean enable) {
        ExtendedUserData user = directory.users().get(accountId);
        if (user == null) {
            return false;
        }
        if (enable) {
            user.getPermissions().addAll(permissions);
        } else {
            user.getPermissions().removeAll(permissions);
        }
        return true;
    }
}
