/* Stand-in for the PBX host's module event dispatcher: tells registry listeners of changes. */
package de.vertico.starface.module.core.runtime;

import de.vertico.starface.module.core.IModuleRegistryListener;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ModuleEventDispatcher {

    /** Read by reflection (listeners remove themselves from it). */
    private final Collection<IModuleRegistryListener> containerListeners = new CopyOnWriteArrayList<>();

    public void addContainerListener(IModuleRegistryListener listener) {
        containerListeners.add(listener);
    }

    /** Host side: hands an event to every listener; one listener's failure does not stop the rest. */
    public void fire(Consumer<IModuleRegistryListener> event) {
        for (IModuleRegistryListener listener : containerListeners) {
            try {
                event.accept(listener);
            } catch (RuntimeException ignored) {
            }
        }
    }
}
