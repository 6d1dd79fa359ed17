package de.zendalio.api;

import de.zendalio.PersonAdminPermissionChecker;
import de.zendalio.UserPermissionChecker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean method as the handler of an API action, reachable by its name through the
 * ApiDispatcher. It lives apart from the interface {@link de.zendalio.ApiAction} of the same name;
 * the files that use it import it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ApiAction {

    /**
     * The name of the action.
     */
    String name();

    /**
     * Whether calls are written to the audit log.
     */
    boolean audited();

    /**
     * Permission check applied before the handler is called; by default the caller must be an admin.
     */
    Class<? extends UserPermissionChecker> checker() default PersonAdminPermissionChecker.class;
}
