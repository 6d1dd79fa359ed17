/*
 * Runs a module's lifecycle event inside a class loader built from the module's backend jar.
 * launch() gets the loader, loads the configured main class, constructs it with the runtime
 * environment and calls its handleLifecycleEvent reflectively. Loaders are cached per module id in
 * system-scope variables together with a stamp of the jar's modification time and length, and they
 * are rebuilt only when the stamp changes. Deactivate and delete events reuse any cached loader
 * without locating the jar. findBackendJar picks the first existing candidate file under the
 * module's repository directory.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.IRuntimeEnvironment;
import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class ModuleLauncher {
    public static final String REPO_ROOT = "/var/starface/module/modules/repo/";
    static final String BACKEND_DIR = "backend";
    static final String BACKEND_JAR = "backend.jar";
    /**
     * For these events a cached loader is returned before findBackendJar runs, so they cannot fail
     * with MissingBackendException while a loader is cached.
     */
    static final Set<String> LIFECYCLE_EVENTS = Set.of("ON_DEACTIVATE", "ON_DELETE");
    private final String mainClassFqn;

    public ModuleLauncher(String mainClassFqn) {
        if (mainClassFqn == null || mainClassFqn.isEmpty()) {
            throw new IllegalArgumentException("mainClassFqn must not be null or empty");
        }
        this.mainClassFqn = mainClassFqn;
    }

    public <T extends ModuleBase> ModuleLauncher(Class<T> mainClass) {
        this(mainClass.getName());
    }

    public void launch(IRuntimeEnvironment env, String event) throws Exception {
        try {
            URLClassLoader loader = getModuleClassLoader(env, LIFECYCLE_EVENTS.contains(event));
            Class<?> mainClass = loader.loadClass(mainClassFqn);

            // The main class needs a public constructor taking IRuntimeEnvironment and a public
            // handleLifecycleEvent(String); otherwise a NoSuchMethodException is thrown.
            Object backendModule = mainClass.getConstructor(IRuntimeEnvironment.class).newInstance(env);
            mainClass.getMethod("handleLifecycleEvent", String.class).invoke(backendModule, event);
        } catch (InvocationTargetException e) {
            // Exceptions thrown by the module's constructor or handler are rethrown unwrapped; an
            // Error cause stays wrapped in the InvocationTargetException.
            if (e.getCause() instanceof Exception) {
                throw (Exception) e.getCause();
            } else {
                throw e;
            }
        }
    }

    private URLClassLoader getModuleClassLoader(IRuntimeEnvironment env, boolean lifecycleEvent) {
        // One global lock makes reading, closing and replacing cache entries atomic, so two
        // callers cannot build loaders for the same module at once.
        synchronized (LockKind.CLASS_LOADER) {
            String moduleId = env.getInvocationInfo().getModule().getId();
            String classLoaderKey = "classloader-" + moduleId;
            String classLoaderStampKey = "classloader-stamp-" + moduleId;
            Object classLoaderCandidate = ModuleRuntime.getSystemScopeVariables().get(classLoaderKey);
            Object classLoaderStamp = ModuleRuntime.getSystemScopeVariables().get(classLoaderStampKey);
            if (lifecycleEvent && classLoaderCandidate instanceof URLClassLoader) {
                return (URLClassLoader) classLoaderCandidate;
            }
            File jar = findBackendJar(moduleId, VersionUtils.getStarfaceVersion(env));
            // Example: a jar modified at 1000 ms with 250 bytes gives "1000:250"; replacing the
            // jar normally changes this stamp and forces a new loader.
            String jarKey = jar.lastModified() + ":" + jar.length();
            if ((classLoaderCandidate instanceof URLClassLoader) && jarKey.equals(classLoaderStamp)) {
                return (URLClassLoader) classLoaderCandidate;
            }
            // The superseded loader is closed before it is replaced; a close failure is ignored so
            // the new loader is still built.
            if (classLoaderCandidate instanceof URLClassLoader) {
                try {
                    ((URLClassLoader) classLoaderCandidate).close();
                } catch (IOException ignore) {
                }
            }
            URL jarUrl;
            try {
                // The jar: URL ending in !/ points at the archive root, so classes resolve by
                // their package paths inside the jar.
                jarUrl = URI.create("jar:file:" + jar.getAbsolutePath() + "!/").toURL();
            } catch (MalformedURLException e) {
                throw new RuntimeException(e);
            }
            // Child-first loader with this launcher's own loader as parent; the module id is
            // passed along to it.
            ChildFirstClassLoader loader =
                    new ChildFirstClassLoader(new URL[] { jarUrl }, this.getClass().getClassLoader(), moduleId);
            // Both keys are written together, so the stamp always describes the loader cached
            // beside it.
            ModuleRuntime.getSystemScopeVariables().put(classLoaderKey, loader);
            ModuleRuntime.getSystemScopeVariables().put(classLoaderStampKey, jarKey);
            return loader;
        }
    }

    /**
     * Resolves the backend bundle of the module under {@code /var/starface/module/modules/repo/<moduleId>/}, probing
     * the candidate names built from the given core version and the base values {@code backend} and
     * {@code backend.jar} in order.
     */
    static File findBackendJar(String moduleId, String starfaceVersion) {
        File jarDirOfModule = new File(REPO_ROOT + moduleId);
        List<String> names = VersionUtils.buildPrefixes(starfaceVersion, BACKEND_DIR, BACKEND_JAR);
        // Every probed absolute path is kept for the exception message.
        List<String> probed = new ArrayList<>(names.size());
        for (String name : names) {
            File candidate = new File(jarDirOfModule, name);
            probed.add(candidate.getAbsolutePath());
            // isFile rejects directories and missing paths, so the first regular file in prefix
            // order wins.
            if (candidate.isFile()) {
                return candidate;
            }
        }

        throw new MissingBackendException(moduleId, probed);
    }

    /** Thrown when no backend bundle is present for the module. */
    public static class MissingBackendException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public MissingBackendException(String moduleId, List<String> probed) {
            super("No backend bundle found for module " + moduleId + ". Probed: " + String.join(", ", probed));
        }
    }
}
