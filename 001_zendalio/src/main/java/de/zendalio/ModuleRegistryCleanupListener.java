/*
 * Listens to the module registry on behalf of a single module id. When that module is removed or
 * updated, it clears what the module left behind at runtime. On removal it deletes the module's
 * data and web directories, shuts down executors held in the module's scope and closes a
 * URLClassLoader stored in the system scope. On an update it deactivates the active instances,
 * does the same executor and class-loader cleanup, then reactivates those instances. The
 * constructor stores a fresh listener id in the system scope, and every callback first checks that
 * id. A listener left over from an earlier construction therefore removes itself instead of
 * acting. After handling one remove or update of its module, the listener unregisters itself.
 */
package de.zendalio;

import com.starface.pbx.staticutils.SystemUtils;

import de.zendalio.core.fpevents.FpEventBus;
import de.vertico.starface.module.core.IModuleRegistryListener;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.DeployableObject;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleException;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.model.ModuleInstanceProject;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleEventDispatcher;
import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModuleRegistryCleanupListener implements IModuleRegistryListener {

    public static final String scopePrefix = "mrl-";
    /**
     * Joined with "-" and the module id to form the system-scope keys for the module's class
     * loader and its stamp; both keys are removed in closeClassLoader.
     */
    public static final String classLoaderKey = "classloader";
    public static final String classLoaderStampKey = "classloader-stamp";

    /**
     * Random per instance. isSuperseded compares it with the id stored in the system scope to tell
     * whether this listener is the latest one.
     */
    private final String listenerId = UUID.randomUUID().toString();
    private final String moduleId;
    private final Logger logger = LogManager.getLogger(IModuleRegistryListener.class);

    private final ModuleRegistry moduleRegistry;
    private final ModuleEventDispatcher eventDispatcher;
    private final LoadedModuleManager moduleManager;


    public ModuleRegistryCleanupListener(String moduleId,  ModuleRegistry moduleRegistry, ModuleEventDispatcher eventDispatcher, LoadedModuleManager moduleManager) {
        this.moduleId = moduleId;
        this.moduleRegistry = moduleRegistry;
        this.eventDispatcher = eventDispatcher;
        this.moduleManager = moduleManager;

        // Written before subscribing, so the most recently constructed listener for a module id
        // owns the key. Every earlier one then sees a mismatch and removes itself. isSuperseded
        // builds the key the same way.
        ModuleRuntime.getSystemScopeVariables().put(scopePrefix + "-" + moduleId, listenerId);
        registerListener();
    }

    @Override
    public void started() {
    }

    @Override
    public void prepareForShutdown() {
    }

    @Override
    public void moduleRemoved(Module module) {
        try {
            // The staleness check runs before the module filter, so a stale listener removes
            // itself on any event, even one about another module.
            if (isSuperseded()) return;
            if (isOtherModule(module)) return;
            logDebug("Module removed");

            // Deletes the directories first, then stops executors, then closes the class loader.
            try {
                deleteModuleData();
                deleteWebAppDir();
                shutdownExecutors();
                closeClassLoader();

            } finally {
                // Runs even if a cleanup step throws, so the listener never handles a second
                // remove or update.
                unregisterListener();
            }

        } catch (Throwable t) {
            // Failures are only logged at debug level with their message; nothing propagates back
            // to the event dispatcher.
            logDebug(t.getMessage());
        }
    }

    @Override
    public void moduleInstanceRemoved(ModuleInstance moduleInstance) {
        // Instance-level events are used only to let a stale listener unregister; the current
        // listener ignores them.
        try {
            if (isSuperseded()) return;
        } catch (Throwable t) {
            logDebug(t.getMessage());
        }
    }

    @Override
    public void moduleUpdated(Module module) {
        try {
            if (isSuperseded()) return;
            if (isOtherModule(module)) return;
            logDebug("Module updated");

            try {
                // Captured before deactivation, because afterwards every instance would report as
                // disabled and none would be reactivated.
                var activeInstances = activeInstanceIds(moduleId);

                setInstancesActive(activeInstances, false);
                shutdownExecutors();
                closeClassLoader();
                setInstancesActive(activeInstances, true);

            } finally {
                unregisterListener();
            }

        } catch (Throwable t) {
            logDebug(t.getMessage());
        }
    }

    @Override
    public void moduleInstanceUpdated(ModuleInstance moduleInstance) {
        try {
            if (isSuperseded()) return;
        } catch (Throwable t) {
            logDebug(t.getMessage());
        }
    }

    private void closeClassLoader() {
        // This local shadows the static field; it resolves to "classloader-" followed by the
        // module id.
        var classLoaderKey = ModuleRegistryCleanupListener.classLoaderKey + "-" + moduleId;
        var rCl = ModuleRuntime.getSystemScopeVariables().get(classLoaderKey);
        // A value that is not a URLClassLoader is not closed, but both keys are still removed. An
        // IOException from close is ignored.
        if (rCl instanceof URLClassLoader urlCl) {
            try {
                urlCl.close();
            } catch (IOException ignored) {
            }
        }
        ModuleRuntime.getSystemScopeVariables().remove(classLoaderKey);
        ModuleRuntime.getSystemScopeVariables().remove(ModuleRegistryCleanupListener.classLoaderStampKey + "-" + moduleId);
    }

    private void shutdownExecutors() {
        try {
            // Removing the scope from the manager's map first means later lookups for this module
            // no longer find these objects.
            var moduleScope = detachModuleScope();
            if (moduleScope == null) return;

            // Each ExecutorService gets shutdownNow in its own try, so one failure does not stop
            // the others.
            for (var value : moduleScope.values()) {
                if (value instanceof ExecutorService executorService) {
                    try {
                        executorService.shutdownNow();
                    } catch (Throwable t) {
                        logDebug(t.getMessage());
                    }
                }
            }

            // After the executors, event-bus subscriptions tied to this scope are dropped and the
            // detached map is emptied.
            FpEventBus.unsubscribeForeign(moduleScope);
            moduleScope.clear();

        } catch (Throwable t) {
            logDebug(t.getMessage());
        }
    }

    private Map<Object, Object> detachModuleScope() throws NoSuchFieldException, IllegalAccessException {
        // Reads the manager's private moduleScopes field by reflection. If the field is missing,
        // an exception is thrown and shutdownExecutors catches it.
        var moduleScopesField = moduleManager.getClass().getDeclaredField("moduleScopes");
        moduleScopesField.setAccessible(true);
        var rModuleScopes = moduleScopesField.get(moduleManager);
        // If the field is null or not a Map, null is returned and there is nothing to shut down.
        if (!(rModuleScopes instanceof Map moduleScopes)) return null;

        // Locks the manager, then the map, before removing. The result is null if the module had
        // no scope.
        synchronized (moduleManager) {
            synchronized (moduleScopes) {
                return (Map<Object, Object>) moduleScopes.remove(moduleId);
            }
        }
    }

    private void registerListener() {
        eventDispatcher.addContainerListener(this);
    }

    private void unregisterListener() {
        try {
            // Removes this listener from the dispatcher's private containerListeners collection by
            // reflection. A field error is logged at debug level and leaves the listener
            // registered.
            var containerListenersField = eventDispatcher.getClass().getDeclaredField("containerListeners");
            containerListenersField.setAccessible(true);

            var rContainerListeners = containerListenersField.get(eventDispatcher);
            if (!(rContainerListeners instanceof Collection)) {
                throw new IllegalStateException("Unexpected type of containerListeners: " + rContainerListeners.getClass().getName());
            }

            var containerListeners = (Collection<IModuleRegistryListener>)rContainerListeners;
            containerListeners.remove(this);

        } catch (NoSuchFieldException | IllegalAccessException | IllegalStateException e) {
            logDebug(e.getMessage());
        }
    }

    private boolean isSuperseded() {
        //we may have a stale listener, try to identify if the instance is the current one and auto-remove
        var scopeKey = scopePrefix + "-" + moduleId;
        var rListenerId = ModuleRuntime.getSystemScopeVariables().get(scopeKey);

        // Only an exact match with this instance's id means it is current. An absent value, a
        // different id or a non-String value unregisters this listener and reports it as
        // superseded.
        if (rListenerId instanceof String id && id.equals(listenerId)) {
            return false;
        }

        unregisterListener();
        return true;
    }

    private boolean isOtherModule(Module module) {
        // A null module counts as another module, so the event is ignored.
        if (module == null) return true;
        return !module.getId().equals(moduleId);
    }

    private void deleteWebAppDir() {
        try {
            // The web directory is named after the first eight characters of the module id, under
            // fp/.
            var moduleWebDir = new File(SystemUtils.getWebAppRootDir(),"fp/" + moduleId.substring(0,8));
            FileUtils.deleteDirectory(moduleWebDir);
        } catch (IOException e) {
            logDebug(e.getMessage());
        }
    }

    private void deleteModuleData() {
        try {
            // The data directory uses the full module id. FileUtils.deleteDirectory returns
            // without error when the directory does not exist.
            var moduleDataDir = new File(SystemUtils.getWebAppRootDir(), "downloads/moduledata/" + moduleId);
            FileUtils.deleteDirectory(moduleDataDir);
        } catch (IOException e) {
            logDebug(e.getMessage());
        }
    }

    private List<String> activeInstanceIds(String moduleId) {
        return moduleRegistry.getInstances4Module(moduleId)
                .stream()
                .filter(e -> !e.getDisabled())
                .map(DeployableObject::getId)
                .collect(Collectors.toList());
    }

    private void setInstancesActive(List<String> moduleInstanceIds, boolean active) {
        moduleInstanceIds.forEach(moduleInstanceId -> {
            // An activation failure for one instance is ignored, so the remaining instances are
            // still switched.
            var instanceProject = moduleRegistry.getInstance4Edit(moduleInstanceId);
            try {
                moduleRegistry.activateModuleInstance(instanceProject,active);
            } catch (ModuleException ignored) {
            }
        });
    }

    private void logDebug(String msg) {
        // Log lines are tagged with the first eight characters of the module id.
        var shortModuleId = moduleId.substring(0,8);
        logger.debug("[{}] {}", shortModuleId, msg);
    }
}
