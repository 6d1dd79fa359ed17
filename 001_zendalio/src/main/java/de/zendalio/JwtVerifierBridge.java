/*
 * Verifies a token by reflectively calling whichever one-String verify method the verifier's class
 * exposes, trying the names in VERIFY_METHOD_NAMES in order. The found Method is kept in a
 * volatile static field and reused while the verifier is an instance of its declaring class; a
 * verifier of another class triggers a new lookup that overwrites the cache. The call's result
 * only counts when it is an Optional holding JwtDetails; every other shape becomes an empty
 * Optional. resolveVerifyMethod performs the lookup ahead of time so a missing method surfaces
 * before any token is checked.
 */
package de.zendalio;

import com.starface.pbx.security.jwt.JwtDetails;

import de.starface.core.component.security.jwt.JwtVerifierComponent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Optional;

/**
 * Reflective JWT verification bridge for embedded STARFACE runtimes exposing old and newer verifier shapes.
 */
public final class JwtVerifierBridge {

    private static final String[] VERIFY_METHOD_NAMES = {"verifyAndGetJwtDetails", "verifyAccessToken"};
    private static volatile Method cachedVerifyMethod;

    private JwtVerifierBridge() {
    }

    public static Optional<JwtDetails> verifyToken(JwtVerifierComponent verifier, String token) {
        Object result;
        try {
            result = findVerifyMethod(verifier).invoke(verifier, token);
        } catch (InvocationTargetException ex) {
            Throwable cause = ex.getCause();
            // Unchecked exceptions from the verifier reach the caller unchanged; checked ones are
            // wrapped in IllegalStateException.
            if (cause instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new IllegalStateException("JWT verification failed", cause);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("JWT verifier not accessible", ex);
        }
        if (!(result instanceof Optional<?> optional) || optional.isEmpty()) {
            return Optional.empty();
        }
        Object value = optional.get();
        if (value instanceof JwtDetails details) {
            return Optional.of(details);
        }
        return Optional.empty();
    }

    public static void resolveVerifyMethod(JwtVerifierComponent verifier) {
        if (verifier != null) {
            findVerifyMethod(verifier);
        }
    }

    public static Optional<Integer> verifyAccountId(JwtVerifierComponent verifier, String token) {
        Optional<JwtDetails> details = verifyToken(verifier, token);
        // Empty both when verification yields nothing and when the details carry a null accountId.
        return details.isPresent() ? Optional.ofNullable(details.get().accountId()) : Optional.empty();
    }

    private static Method findVerifyMethod(JwtVerifierComponent verifier) {
        Method method = cachedVerifyMethod;
        if (method != null && method.getDeclaringClass().isInstance(verifier)) {
            return method;
        }
        for (String name : VERIFY_METHOD_NAMES) {
            try {
                method = verifier.getClass().getMethod(name, String.class);
                cachedVerifyMethod = method;
                return method;
            } catch (NoSuchMethodException ignored) {
                // Try the next SDK shape.
            }
        }
        throw new IllegalStateException("No JWT verify method found on "
                + verifier.getClass().getName());
    }
}
