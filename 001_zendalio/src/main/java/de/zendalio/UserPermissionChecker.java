package de.zendalio;

/**
 * Checks whether a user has admin permissions.
 */
public interface UserPermissionChecker {
    /**
     * Determines whether the specified user has administrative permissions.
     *
     * @param personId identifier of the user
     * @return {@code true} if the user is an admin; {@code false} otherwise
     */
    boolean hasAdminPermission(int personId);
}
