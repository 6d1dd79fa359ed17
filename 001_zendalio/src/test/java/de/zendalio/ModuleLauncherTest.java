/*
 * Checks how ModuleLauncher caches the class loader for a module's backend jar, and how it reports
 * a missing jar. Each test uses a fresh random module id, so both belong to that test alone: the
 * repository directory and the loader cached in the system scope variables under "classloader-"
 * plus the id. cleanUp removes the directory afterwards.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.InvocationInfo;
import de.vertico.starface.module.core.runtime.ModuleRuntime;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ModuleLauncherTest {

    private final String moduleId = "launcher-test-" + UUID.randomUUID();

    @AfterEach
    void cleanUp() throws Exception {
        BackendJars.cleanRepo(moduleId);
    }

    private RuntimeEnvironmentImpl env() {
        Module module = new Module(moduleId, "test", "test", 1);
        // Builds a minimal runtime environment for one instance of a version-1 module; a new one
        // is made for every launch.
        return new RuntimeEnvironmentImpl(new InvocationInfo(module, new ModuleInstance(moduleId + "-i", "test", module)),
                new LogComponent().getLogger("test"), null);
    }

    private Object cachedLoader() {
        return ModuleRuntime.getSystemScopeVariables().get("classloader-" + moduleId);
    }

    @Test
    void loaderIsCachedForStopEventsAndRenewedForAChangedJar() throws Exception {
        // The jar is placed where the launcher looks for it: under REPO_ROOT plus the module id,
        // with the name BACKEND_JAR.
        File jar = new File(ModuleLauncher.REPO_ROOT + moduleId, ModuleLauncher.BACKEND_JAR);
        jar.getParentFile().mkdirs();
        BackendJars.build(jar);
        var launcher = new ModuleLauncher(ModuleMain.class);

        launcher.launch(env(), InstanceLifecycleHandler.ON_CREATE);
        Object first = cachedLoader();
        assertTrue(first instanceof ChildFirstClassLoader);
        // The module's classes come from the jar, the host's from the parent.
        var main = ((ClassLoader) first).loadClass(ModuleMain.class.getName());
        assertSame(first, main.getClassLoader());
        // Host classes are delegated to the parent, so ModuleRuntime resolves to the very class
        // the test itself sees.
        assertSame(ModuleRuntime.class, ((ClassLoader) first).loadClass(ModuleRuntime.class.getName()));

        launcher.launch(env(), InstanceLifecycleHandler.ON_CREATE);
        assertSame(first, cachedLoader(), "unchanged jar keeps its loader");

        // Appending one byte changes the file on disk, yet the deactivate and delete launches
        // below must keep the cached loader.
        Files.write(jar.toPath(), new byte[] { 0 }, StandardOpenOption.APPEND);
        launcher.launch(env(), InstanceLifecycleHandler.ON_DEACTIVATE);
        launcher.launch(env(), InstanceLifecycleHandler.ON_DELETE);
        assertSame(first, cachedLoader(), "stop events reuse the cached loader even for a changed jar");

        BackendJars.build(jar);
        // The modification time is moved two seconds ahead so the rebuilt jar's timestamp differs
        // from the earlier one's.
        jar.setLastModified(jar.lastModified() + 2000);
        launcher.launch(env(), InstanceLifecycleHandler.ON_CREATE);
        assertNotSame(first, cachedLoader(), "a changed jar gets a new loader");
    }

    @Test
    void missingBackendNamesTheProbedPaths() {
        // For version 9.1.2 the launcher probes backend.sf91, backend.sf9 and backend.jar in that
        // order, and the message lists each absolute path.
        var e = assertThrows(ModuleLauncher.MissingBackendException.class,
                () -> ModuleLauncher.findBackendJar(moduleId, "9.1.2"));
        String dir = new File(ModuleLauncher.REPO_ROOT + moduleId).getAbsolutePath() + File.separator;
        assertEquals("No backend bundle found for module " + moduleId + ". Probed: " + dir + "backend.sf91, "
                + dir + "backend.sf9, " + dir + "backend.jar", e.getMessage());
    }
}
