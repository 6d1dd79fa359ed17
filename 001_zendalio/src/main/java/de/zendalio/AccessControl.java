/*
 * Decides whether an action request may run by resolving the caller's account id from its access
 * token and writing it into the shared ModuleDescriptor. isAuthorized first binds that id and then
 * reads it back. A blank token binds ANONYMOUS_USER_ID, so such requests are refused.
 */
package de.zendalio;

import de.starface.core.component.security.jwt.JwtVerifierComponent;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AccessControl {

    /**
     * Zero, so it fails the greater-than-zero test in isAuthorized.
     */
    public static final int ANONYMOUS_USER_ID = 0;

    private final ModuleDescriptor store;
    private final JwtVerifierComponent jwtVerifier;

    @Autowired
    private AccessControl(ModuleDescriptor store, JwtVerifierComponent jwtVerifier) {
        this.store = store;
        this.jwtVerifier = jwtVerifier;
    }

    public boolean isAuthorized(ActionRequest request) {
        bindUserFromToken(request);
        // Reads back the id that bindUserFromToken just wrote; 0 (anonymous) and negative ids are
        // rejected.
        return store.getAccountId() > 0;
    }

    /**
     * Resolves the calling user's account id from the request's access token and stores it
     * ({@link ModuleDescriptor#setAccountId}). Anonymous (0) when no account id can be resolved.
     */
    private void bindUserFromToken(ActionRequest request) {
        if (request == null) {
            return;
        }
        Optional<Integer> accountId = resolveUserId(request.accessToken);
        if (accountId.isPresent()) {
            store.setAccountId(accountId.get());
        } else {
            store.setAccountId(ANONYMOUS_USER_ID);
        }
    }

    private Optional<Integer> resolveUserId(String accessToken) {
        if (StringUtils.isBlank(accessToken)) {
            return Optional.empty();
        }
        return JwtVerifierBridge.verifyAccountId(jwtVerifier, accessToken);
    }
}
