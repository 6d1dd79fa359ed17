/* Stand-in for the PBX host's annotation marking a module function class. */
package de.vertico.starface.module.core.runtime.annotations;

import de.vertico.starface.module.core.model.Visibility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Function {
    String name() default "";

    String description() default "";

    Visibility visibility() default Visibility.Public;

    boolean modifiesCalls() default false;
}
