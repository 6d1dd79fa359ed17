package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.module.core.model.Module;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ModuleInstanceControllerTest {

    @Test
    void instanceLifecycleThroughTheCommands() {
        ModulesHost host = new ModulesHost();
        ModuleInstanceController controller = host.controller(host.env(host.instance(host.module("Core", 7), "Core", true)), null);
        Module crm = host.module("Crm", 3);

        var create = new ModuleInstanceController.CreateInstanceRequest();
        create.moduleId = crm.getId();
        create.name = "Sales";
        create.activate = true;
        ModuleInstanceInfo created = controller.createInstance(create);
        assertEquals("Sales", created.name);
        assertTrue(created.isActive);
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
        assertEquals(List.of("Support", "Sales-1", "Support copy"), listed.stream().map(i -> i.name).collect(Collectors.toList()));
        String copyId = listed.get(2).id;
        assertFalse(listed.get(2).isActive);

        controller.deleteInstance(copyId);
        assertNull(host.registry.getInstance(copyId));
        assertThrows(ApiException.class, () -> controller.deleteInstance(copyId));
        assertEquals(3, controller.getInstances(null).size());
        assertEquals(2, controller.getInstalledModules().stream().filter(m -> m.id.equals(crm.getId())).findFirst().orElseThrow().activeInstances);

        controller.deleteModule(crm.getId());
        assertTrue(controller.getInstances(crm.getId()).isEmpty());
    }
}
