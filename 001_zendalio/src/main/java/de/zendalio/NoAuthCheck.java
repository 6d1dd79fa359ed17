/*
 * Permission checker that never grants or denies: any admin check throws
 * UnsupportedOperationException.
 */
package de.zendalio;

import org.springframework.stereotype.Component;

@Component
public class NoAuthCheck implements UserPermissionChecker {

    @Override
    public boolean hasAdminPermission(int accountId) {
        throw new UnsupportedOperationException("NoAuthCheck should not be called");
    }
}
