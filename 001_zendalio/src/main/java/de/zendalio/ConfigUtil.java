package de.zendalio;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads one value of the host's setup configuration by its property name, e.g. "lang" gives the
 * system Locale.
 */
public final class ConfigUtil {

    private ConfigUtil() {
    }

    /**
     * The value of the named property: the setup's getter (getLang/isLang), or its entry when the
     * setup is a map. Null when the setup has no such property.
     */
    public static Object configValue(Object setup, String property) {
        if (setup == null || StringUtils.isBlank(property)) {
            return null;
        }
        if (setup instanceof Map<?, ?> map) {
            return map.get(property);
        }
        String suffix = StringUtils.capitalize(property);
        for (String name : new String[]{"get" + suffix, "is" + suffix}) {
            try {
                Method getter = setup.getClass().getMethod(name);
                return getter.invoke(setup);
            } catch (NoSuchMethodException e) {
                // try the next form
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot read setup property " + property, e);
            }
        }
        return null;
    }

    /** Same lookup as {@link #configValue(Object, String)}. */
    public static Object getProperty(Object setup, String property) {
        return configValue(setup, property);
    }
}
