package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.host.ExampleHost;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;

/** The module's start and stop as the host drives them: lifecycle function -> ModuleLauncher -> ModuleMain. */
class ModuleStartTest {

    private final String moduleId = UUID.randomUUID().toString();
    private ExampleHost host;

    @AfterEach
    void cleanUp() throws Exception {
        if (host != null) {
            host.close();
        }
        BackendJars.cleanRepo(moduleId);
    }

    /** The module context's refresh and close events reach the host context (its parent). */
    private static List<ApplicationContextEvent> moduleEvents(ExampleHost host) {
        List<ApplicationContextEvent> events = new CopyOnWriteArrayList<>();
        host.getHostContext().addApplicationListener((ApplicationListener<ApplicationEvent>) e -> {
            if (e instanceof ApplicationContextEvent ce && ce.getApplicationContext().getId().startsWith("module-")) {
                events.add(ce);
            }
        });
        return events;
    }

    @Test
    void startBringsUpTheModuleContextAndStopEventsCloseIt() throws Exception {
        File jar = BackendJars.build(Files.createTempFile("backend", ".jar").toFile());
        host = new ExampleHost(jar, moduleId, 0);
        host.start();

        // The backend jar was installed where the launcher looks, and the module runs from it.
        assertTrue(host.getInstalledJar().getPath().startsWith(ModuleLauncher.REPO_ROOT + moduleId + "/backend"));
        var events = moduleEvents(host);
        host.fire(InstanceLifecycleHandler.ON_ACTIVATE);

        // The running context is replaced: the first one closed, a new one refreshed.
        assertTrue(events.get(0) instanceof ContextClosedEvent);
        ApplicationContext module = events.get(1).getApplicationContext();
        assertTrue(events.get(1) instanceof ContextRefreshedEvent);
        assertEquals(ChildFirstClassLoader.class, module.getClassLoader().getClass());
        // Its beans are the jar's classes (not the test's own), with the module's identity.
        Object descriptor = module.getBean("moduleDescriptor");
        assertNotSame(ModuleDescriptor.class, descriptor.getClass());
        assertEquals(moduleId, descriptor.getClass().getMethod("getModuleId").invoke(descriptor));
        assertTrue(module.containsBean("apiDispatcher"), "scanned component");
        assertTrue(module.containsBean("azureAuthController2"), "ComponentRegistrar's bean");

        host.fire(InstanceLifecycleHandler.ON_DEACTIVATE);
        assertTrue(events.get(2) instanceof ContextClosedEvent && events.get(2).getApplicationContext() == module);

        // Started again, the host's shutdown stops it through the shutdown listener.
        host.fire(InstanceLifecycleHandler.ON_ACTIVATE);
        ApplicationContext second = events.get(3).getApplicationContext();
        assertNotSame(module, second);
        host.close();
        assertFalse(((ConfigurableApplicationContext) second).isActive());
    }
}
