/*
 * Calls the static exportPacket method of ModuleImporterExporter by reflection, preferring a
 * three-parameter form whose last two parameters are File and String and falling back to a
 * two-parameter form ending in File. The chosen Method is cached in a volatile static field and
 * never looked up again. With the two-parameter form the key id is dropped. Failures surface as
 * the IOException the export threw, as the original exception when it was unchecked, and otherwise
 * as an IOException wrapping the cause.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.io.ModuleImporterExporter;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reflective bridge for module export because the exportPacket signature varies across STARFACE runtimes.
 */
public final class ModuleExporterBridge {

    private static volatile Method cachedExportMethod;

    private ModuleExporterBridge() {
    }

    public static void exportPacket(LoadedModule loadedModule, File targetFile, String keyId) throws IOException {
        Method method = findExportMethod();
        try {
            if (method.getParameterCount() == 3) {
                // The null receiver invokes the method as static.
                method.invoke(null, loadedModule, targetFile, keyId);
            } else {
                method.invoke(null, loadedModule, targetFile);
            }
        } catch (InvocationTargetException ex) {
            throw unwrapExportFailure(ex);
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException("ModuleImporterExporter.exportPacket not accessible", ex);
        }
    }

    private static Method findExportMethod() {
        Method method = cachedExportMethod;
        if (method != null) {
            return method;
        }
        Method fallback = null;
        // The loop keeps going after a fallback is seen, so a three-parameter form later in the
        // list still wins; the first parameter's type is not checked.
        for (Method candidate : ModuleImporterExporter.class.getMethods()) {
            if (!"exportPacket".equals(candidate.getName())) {
                continue;
            }
            Class<?>[] parameters = candidate.getParameterTypes();
            if (parameters.length == 3 && parameters[1] == File.class && parameters[2] == String.class) {
                cachedExportMethod = candidate;
                return candidate;
            }
            if (parameters.length == 2 && parameters[1] == File.class) {
                fallback = candidate;
            }
        }
        if (fallback == null) {
            throw new IllegalStateException("No supported ModuleImporterExporter.exportPacket found");
        }
        cachedExportMethod = fallback;
        return fallback;
    }

    private static IOException unwrapExportFailure(InvocationTargetException ex) {
        Throwable cause = ex.getCause();
        if (cause instanceof IOException io) {
            return io;
        }
        if (cause instanceof RuntimeException runtime) {
            throw runtime;
        }
        return new IOException("Module export failed", cause);
    }
}
