package de.zendalio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method as an API handler and configures how requests to it are checked.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiEndpoint {

    /**
     * The name of the action.
     */
    String actionName();

    /**
     * Whether a valid license is required to call this endpoint
     */
    boolean requiresLicense();

    /**
     * Auth check applied before the handler is called
     */
    Class<? extends UserPermissionChecker> authCheck() default NoAuthCheck.class;

    /**
     * Required feature flags. If any of these features is missing, the request is rejected with
     * {@link ErrorCode#LICENSE}.
     */
    String[] requiredFeatures() default {};
}
