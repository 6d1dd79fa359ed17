/*
 * Builds an in-memory module host for the tests. The constructor calls the example host's
 * constructor with a null first argument, registers the host's beans into a new web application
 * context, and refreshes it. Tests then add modules and instances to the host's registry, each
 * with a random id. From an instance they get a ModuleEnvironment, and from that environment a
 * ModuleInstanceController whose services all share that one environment.
 */
package de.zendalio;

import de.vertico.starface.host.ExampleHost;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.module.core.runtime.InvocationInfo;
import de.vertico.starface.module.core.runtime.RuntimeEnvironmentImpl;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.util.UUID;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.GenericWebApplicationContext;

/**
 * The example host's beans without its web container and lifecycle: the in-memory host the module tests run on.
 */
final class ModulesHost extends ExampleHost {

    /**
     * Holds the host's beans; env(instance) passes it as the host context, and both env overloads
     * always take their LogComponent from it.
     */
    final GenericWebApplicationContext context = new GenericWebApplicationContext();
    /**
     * This field initializer runs after the super constructor, so getRegistry() is called on the
     * already constructed host; module() and instance() add to this registry and env() reads from
     * it.
     */
    final ModuleRegistry registry = getRegistry();

    ModulesHost() {
        super(null, UUID.randomUUID().toString(), 0);
        registerHostBeans(context);
        // Refresh must follow bean registration; until then, the getBean call in env() has no
        // LogComponent to return.
        context.refresh();
    }

    Module module(String name, long version) {
        // Each call gets a fresh random id, so the returned Module is the handle tests must keep
        // to create instances.
        Module module = new Module(UUID.randomUUID().toString(), name, "Zendalio", version);
        registry.addModule(module);
        return module;
    }

    ModuleInstance instance(Module module, String name, boolean enabled) {
        ModuleInstance instance = new ModuleInstance(UUID.randomUUID().toString(), name, module);
        // The flag is stored inverted: enabled true becomes disabled false.
        instance.setDisabled(!enabled);
        registry.addInstance(instance);
        return instance;
    }

    /** The environment a function of that instance runs with. */
    ModuleEnvironment env(ModuleInstance instance) {
        return env(instance, context);
    }

    ModuleEnvironment env(ModuleInstance instance, ApplicationContext hostContext) {
        // Finds the module by the instance's module id, so the instance must belong to a module
        // added through module().
        Module module = registry.getModule(instance.getModuleId());
        // The host context can differ from this host's own context, as in the route test where it
        // is a child of it, but the logger still comes from this host's LogComponent.
        return new ModuleEnvironment(new RuntimeEnvironmentImpl(new InvocationInfo(module, instance),
                context.getBean(LogComponent.class).getLogger("host"), hostContext));
    }

    /** The module's instance commands as the event channel reaches them. */
    ModuleInstanceController controller(ModuleEnvironment env, ModuleUploader uploader) {
        // All three services and the controller are built over the same env, and the caller
        // supplies the uploader.
        return new ModuleInstanceController(new ModuleInstanceService(env), new ModuleVersionResolver(env),
                new ModuleManager(env), uploader);
    }
}
