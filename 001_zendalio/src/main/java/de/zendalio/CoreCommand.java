package de.zendalio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean method as the handler of a core command, reachable by its name through the
 * ApiDispatcher.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CoreCommand {

    /**
     * The name of the command.
     */
    String command();

    /**
     * Whether the command runs apart from the caller's request.
     */
    boolean async();

    /**
     * Permission check applied before the handler is called; by default the caller must be an admin.
     */
    Class<? extends UserPermissionChecker> checker() default PersonAdminPermissionChecker.class;
}
