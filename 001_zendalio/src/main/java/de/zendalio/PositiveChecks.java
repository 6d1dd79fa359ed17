/*
 * Non-instantiable holder of a quota check that is true only for values above zero.
 */
package de.zendalio;

import java.util.function.IntFunction;

public class PositiveChecks {
    public static final IntFunction<Boolean> positiveCheck = i -> i > 0;

    private PositiveChecks() {
        //noop
    }
}
