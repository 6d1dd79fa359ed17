package de.zendalio;

import org.springframework.stereotype.Component;

/**
 * Fallback permission checker that treats every positive person id as admin.
 */
@Component
public class DefaultPermissionChecker implements UserPermissionChecker {

    /**
     * Returns whether the given person id is positive.
     *
     * @param personId identifier of the user
     * @return {@code true} if the id is greater than zero
     */
    @Override
    public boolean hasAdminPermission(int personId) {
        return personId > 0;
    }
}
