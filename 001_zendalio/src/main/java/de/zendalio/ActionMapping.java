package de.zendalio;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bean method as the handler of an action, reachable by its name through the ApiDispatcher.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ActionMapping {

    /**
     * The name of the action.
     */
    String name();

    /**
     * Whether the caller must be an admin.
     */
    boolean requiresAuth();
}
