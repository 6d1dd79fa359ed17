/*
 * Stand-in for the PBX host's user business object: creates, changes and deletes users in the
 * in-memory account database; credential mails are not sent but recorded. Each user's login is
 * also kept in the host database's table account (id, login), which the module reads with its own SQL.
 */
package de.starface.bo;

import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.databean.config.phone.PhoneBeanLite;
import de.vertico.starface.persistence.databean.config.voicebox.VoiceboxListItemBean;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;
import de.vertico.starface.persistence.databean.core.UserData;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class UserBusinessObject {
    private final HostDirectory directory;

    /** Account ids given the host's default assignments (createSystemAssignmentsForUser). */
    public final List<Integer> systemAssignments = new CopyOnWriteArrayList<>();
    /** Credential mails asked for, as "accountId:email:locale" (new user) or "accountId:email:update". */
    public final List<String> notifications = new CopyOnWriteArrayList<>();

    public UserBusinessObject(HostDirectory directory) {
        this.directory = directory;
        accountTable("CREATE TABLE IF NOT EXISTS account (id INTEGER PRIMARY KEY, login TEXT)");
        accountTable("DELETE FROM account");
    }

    /**
     * Stores the user under new person and account ids, which are set on the given object; a
     * phone with id 0 is created, named after the login. Returns the stored user.
     */
    public ExtendedUserData createUser(ExtendedUserData userData) {
        userData.setId(directory.nextId());
        userData.setAccountId(directory.nextId());
        PhoneBeanLite phone = userData.getPhone();
        if (phone != null && phone.getId() == 0) {
            phone.setId(directory.nextId());
            phone.setName(userData.getLoginNumber());
        }
        directory.users().put(userData.getAccountId(), userData);
        saveLogin(userData.getAccountId(), userData.getLoginNumber());
        return userData;
    }

    public void createPermissionsForUser(int accountId, Set<Permission> permissions) {
        directory.users().get(accountId).setPermissions(new HashSet<>(permissions));
    }

    /** A voicebox named after the user with the extension as mailbox number; none without extension. */
    public void createVoiceboxForUser(ExtendedUserData userData, String extension) {
        if (extension == null || extension.isBlank()) {
            return;
        }
        directory.voiceboxes().add(new VoiceboxListItemBean(directory.nextId(), userData.getSimpleName(), extension,
                userData.getAccountId()));
    }

    public void createSystemAssignmentsForUser(ExtendedUserData userData) {
        systemAssignments.add(userData.getAccountId());
    }

    public void sendEmailNotification(ExtendedUserData userData, String password, Locale locale, boolean admin, boolean newUser) {
        notifications.add(userData.getAccountId() + ":" + userData.getEmail() + ":" + locale);
    }

    /** Removes the user, its group memberships and its voiceboxes. */
    public void deleteUserByAccountId(int accountId) {
        directory.users().remove(accountId);
        accountTable("DELETE FROM account WHERE id = ?", accountId);
        directory.groups().values().forEach(g -> g.getMemberAccountIds().remove(accountId));
        directory.voiceboxes().removeIf(v -> v.getAccountId() == accountId);
    }

    /** Copies names, e-mail and login onto the stored user; with notifyUser the credentials mail is recorded. */
    public void updateUser(UserData userData, boolean updatePassword, boolean updateAdminOnly, boolean notifyUser)
            throws UpdatedCredentialsEmailNotSentException {
        ExtendedUserData stored = directory.users().get(userData.getAccountId());
        if (stored == null) {
            return;
        }
        stored.setFirstName(userData.getFirstName());
        stored.setFamilyName(userData.getFamilyName());
        stored.setEmail(userData.getEmail());
        stored.setLoginNumber(userData.getLoginNumber());
        saveLogin(stored.getAccountId(), stored.getLoginNumber());
        if (notifyUser) {
            notifications.add(stored.getAccountId() + ":" + stored.getEmail() + ":update");
        }
    }

    public String getNameForAccountIdOrDefault(int accountId, String defaultName) {
        ExtendedUserData user = directory.users().get(accountId);
        return user != null ? user.getSimpleName() : defaultName;
    }

    private static void saveLogin(int accountId, String login) {
        accountTable("INSERT INTO account (id, login) VALUES (?, ?) ON CONFLICT (id) DO UPDATE SET login = EXCLUDED.login",
                accountId, login);
    }

    private static void accountTable(String sql, Object... values) {
        try (Connection connection = LoadedModule.hostDataSource().getConnection();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class UpdatedCredentialsEmailNotSentException extends Exception {
        public UpdatedCredentialsEmailNotSentException(String message) {
            super(message);
        }
    }
}
