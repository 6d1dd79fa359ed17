/*
 * Builds a ReportEvent through the first public constructor taking two Strings and two enums,
 * turning the category and priority strings into constants of whatever enum types that constructor
 * declares. The constructor is looked up once and cached in a volatile static field.
 */
package de.zendalio;

import de.starface.core.component.reporting.ReportEvent;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Cross-SDK adapter for constructing STARFACE report events without hard bindings to enum signatures.
 */
public final class ReportEventFactory {

    private static volatile Constructor<?> cachedConstructor;

    private ReportEventFactory() {
    }

    public static ReportEvent newReportEvent(String product, String source, String category, String priority) {
        Constructor<?> constructor = findConstructor();
        Class<?>[] parameterTypes = constructor.getParameterTypes();
        try {
            return (ReportEvent) constructor.newInstance(
                    product,
                    source,
                    enumValue(parameterTypes[2], category),
                    enumValue(parameterTypes[3], priority));
        } catch (InvocationTargetException ex) {
            // The constructor's own exception is passed on as the cause.
            throw new IllegalStateException("Creating ReportEvent failed", ex.getCause());
        } catch (ReflectiveOperationException ex) {
            throw new IllegalStateException("Unsupported STARFACE ReportEvent", ex);
        }
    }

    private static Constructor<?> findConstructor() {
        Constructor<?> constructor = cachedConstructor;
        if (constructor != null) {
            return constructor;
        }
        for (Constructor<?> candidate : ReportEvent.class.getConstructors()) {
            Class<?>[] parameterTypes = candidate.getParameterTypes();
            if (parameterTypes.length == 4
                    && parameterTypes[0] == String.class
                    && parameterTypes[1] == String.class
                    && parameterTypes[2].isEnum()
                    && parameterTypes[3].isEnum()) {
                cachedConstructor = candidate;
                return candidate;
            }
        }
        throw new IllegalStateException(
                "No ReportEvent(String, String, ReportCategory, ReportPriority) constructor found");
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object enumValue(Class<?> type, String value) {
        // The raw Class cast is needed because the enum type is only known at run time.
        return Enum.valueOf((Class) type, value);
    }
}
