/*
 * Drives ModuleInstanceController against a ModulesHost registry to check the instance commands
 * and the reload of the module's own instance. The first test chains create, rename, disable and
 * enable, duplicate and delete on one module. It checks each effect through the registry or the
 * controller's listings, and later steps rely on the state that earlier steps leave behind. The
 * second test listens on the module event dispatcher to record the order of instance updates.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.module.core.IModuleRegistryListener;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.ModuleEventDispatcher;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModuleInstanceControllerTest {

    @Test
    void instanceLifecycleThroughTheCommands() {
        ModulesHost host = new ModulesHost();
        // The controller runs in the environment of an active Core instance, and no uploader is
        // passed because none of these commands needs one.
        ModuleInstanceController controller = host.controller(host.env(host.instance(host.module("Core", 7), "Core", true)), null);
        Module crm = host.module("Crm", 3);

        var create = new ModuleInstanceController.CreateInstanceRequest();
        create.moduleId = crm.getId();
        create.name = "Sales";
        create.activate = true;
        ModuleInstanceInfo created = controller.createInstance(create);
        assertEquals("Sales", created.name);
        assertTrue(created.isActive);
        // The new instance reports version 3, the version the Crm module was created with.
        assertEquals(3, created.moduleVersion);
        // A taken name gets the next free suffix.
        assertEquals("Sales-1", controller.createInstance(create).name);

        var rename = new ModuleInstanceController.RenameInstanceRequest();
        rename.instanceId = created.id;
        rename.name = "Support";
        controller.renameInstance(rename);
        assertEquals("Support", host.registry.getInstance(created.id).getName());

        var state = new ModuleInstanceController.SetInstanceStateRequest();
        state.instanceId = created.id;
        // enable is left at its default here, which disables the instance; setting it to true
        // enables it again.
        controller.setInstanceState(state);
        assertTrue(host.registry.getInstance(created.id).getDisabled());
        state.enable = true;
        controller.setInstanceState(state);
        assertFalse(host.registry.getInstance(created.id).getDisabled());

        var duplicate = new ModuleInstanceController.DuplicateInstanceRequest();
        duplicate.instanceId = created.id;
        duplicate.name = "Support copy";
        controller.duplicateInstance(duplicate);
        List<ModuleInstanceInfo> listed = controller.getInstances(crm.getId());
        // Listing order follows creation order, and the rename keeps the first instance in first
        // place.
        assertEquals(List.of("Support", "Sales-1", "Support copy"), listed.stream().map(i -> i.name).collect(Collectors.toList()));
        String copyId = listed.get(2).id;
        // The copy starts inactive even though its source is active.
        assertFalse(listed.get(2).isActive);

        controller.deleteInstance(copyId);
        assertNull(host.registry.getInstance(copyId));
        // Deleting an id that no longer exists is an error, not a silent no-op.
        assertThrows(ApiException.class, () -> controller.deleteInstance(copyId));
        // With no module id the listing spans all modules: the Core instance plus Support and
        // Sales-1 gives 3.
        assertEquals(3, controller.getInstances(null).size());
        // Both remaining Crm instances count as active: Support was enabled again, and Sales-1 was
        // created with activate set.
        assertEquals(2, controller.getInstalledModules().stream().filter(m -> m.id.equals(crm.getId())).findFirst().orElseThrow().activeInstances);

        controller.deleteModule(crm.getId());
        // Deleting the module also removes its instances.
        assertTrue(controller.getInstances(crm.getId()).isEmpty());
    }

    @Test
    void reloadModuleInstanceStoresTheOwnInstanceDisabledThenEnabled() {
        ModulesHost host = new ModulesHost();
        ModuleInstance own = host.instance(host.module("Core", 7), "Core", true);
        List<String> updates = new ArrayList<>();
        // A dynamic proxy implements the listener interface and records every callback name
        // together with the disabled flag of the instance passed as the first argument.
        host.context.getBean(ModuleEventDispatcher.class).addContainerListener((IModuleRegistryListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IModuleRegistryListener.class}, (proxy, method, args) -> {
                    updates.add(method.getName() + " disabled=" + ((ModuleInstance) args[0]).getDisabled());
                    return null;
                }));
        host.controller(host.env(own), null).reloadModuleInstance();
        // The reload must store the instance disabled first and enabled afterwards, seen as
        // exactly these two updates in this order.
        assertEquals(List.of("moduleInstanceUpdated disabled=true", "moduleInstanceUpdated disabled=false"), updates);
    }
}
