/*
 * Runs CheckLicense inside a Spring context that holds the host beans, with one module and one
 * instance added to the registry. It checks that a random key leaves licensed false. It also
 * checks that a log line names the key and the reason. The registry, context and log component are
 * wired up before the function is built, and the environment handed to execute carries the module,
 * the instance and that context.
 */
package de.zendalio.pub;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.starface.pbx.starfaceconfig.PbxConfigurationService;

import de.starface.license.manager.LicenseComponent;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.InvocationInfo;
import de.vertico.starface.module.core.runtime.LoadedModuleInstanceManager;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleEventDispatcher;
import de.vertico.starface.module.core.runtime.ModuleRuntime;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.log.LogComponent;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The host function CheckLicense on an in-memory host.
 */
class CheckLicenseTest {

    @Test
    void garbageKeyIsNotLicensedAndTheReasonIsLogged() {
        // One registry instance is shared by the context, both managers and the module and
        // instance added below, so they all see the same entries.
        ModuleRegistry registry = new ModuleRegistry(new ModuleEventDispatcher());
        // Kept in a local so the same instance serves as the bean and supplies the logger for the
        // environment.
        LogComponent logComponent = new LogComponent();
        GenericApplicationContext host = new GenericApplicationContext();
        host.registerBean(ModuleRegistry.class, () -> registry);
        host.registerBean(LoadedModuleManager.class, () -> new LoadedModuleManager(registry));
        host.registerBean(LoadedModuleInstanceManager.class, () -> new LoadedModuleInstanceManager(registry));
        host.registerBean(ModuleRuntime.class, ModuleRuntime::new);
        host.registerBean(LogComponent.class, () -> logComponent);
        host.registerBean(LicenseComponent.class, LicenseComponent::new);
        host.registerBean(PbxConfigurationService.class, PbxConfigurationService::new);
        host.registerBean(PersonAndAccountHandler.class, () -> new PersonAndAccountHandler(new HostDirectory()));
        // refresh creates the singleton beans from the suppliers registered above.
        host.refresh();
        Module module = new Module(UUID.randomUUID().toString(), "check-licence", "Zendalio", 1);
        registry.addModule(module);
        ModuleInstance instance = new ModuleInstance(UUID.randomUUID().toString(), "check-licence-1", module);
        registry.addInstance(instance);

        CheckLicense function = new CheckLicense();
        // A random suffix makes the key unique, so the log check below can only match a line
        // written for this key, even though recordedLines is read statically rather than from this
        // logComponent.
        function.moduleLicenseKey = "garbage-" + UUID.randomUUID();
        function.execute(new RuntimeEnvironmentImpl(new InvocationInfo(module, instance), logComponent.getLogger("host"), host));

        assertFalse(function.licensed);
        // The prefix, this key and the invalid-key reason must all appear within one recorded
        // line.
        assertTrue(LogComponent.recordedLines().stream().anyMatch(line -> line.contains("Module is not licensed:")
                && line.contains(function.moduleLicenseKey) && line.contains("Module license key is invalid")));
    }
}
