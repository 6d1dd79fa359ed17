/*
 * Runs the module under ExampleHost from a freshly built backend jar and watches the Spring
 * context events of the module's own context to see when it starts and stops. Each test fires
 * lifecycle events on the host and checks the sequence of closed and refreshed events that
 * follows. The tests also check the class loader and beans of the running context, build info read
 * from the jar, a code reload, and the shutdown of executors kept in the module scope. A random
 * module id keeps each test's installation separate, and cleanUp closes the host and removes its
 * repository directory.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.host.ExampleHost;

import java.io.File;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
        // host stays null when a test fails before creating it.
        if (host != null) {
            host.close();
        }
        BackendJars.cleanRepo(moduleId);
    }

    /** The module context's refresh and close events reach the host context (its parent). */
    private static List<ApplicationContextEvent> moduleEvents(ExampleHost host) {
        // A thread-safe list, so the test can read events added by the listener without further
        // locking.
        List<ApplicationContextEvent> events = new CopyOnWriteArrayList<>();
        host.getHostContext().addApplicationListener((ApplicationListener<ApplicationEvent>) e -> {
            // Only context events whose context id starts with "module-" are kept, which leaves
            // out the host context's own events.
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
        // start already brought up a module context, so activation closes that one first (event 0)
        // and then refreshes a new one (event 1).
        host.fire(InstanceLifecycleHandler.ON_ACTIVATE);

        // The running context is replaced: the first one closed, a new one refreshed.
        assertTrue(events.get(0) instanceof ContextClosedEvent);
        ApplicationContext module = events.get(1).getApplicationContext();
        assertTrue(events.get(1) instanceof ContextRefreshedEvent);
        // The module context loads through a ChildFirstClassLoader, so its classes are separate
        // from the test's copies.
        assertEquals(ChildFirstClassLoader.class, module.getClassLoader().getClass());
        // Its beans are the jar's classes (not the test's own), with the module's identity.
        Object descriptor = module.getBean("moduleDescriptor");
        // The bean's class is a different Class object from the test's ModuleDescriptor, which is
        // why its getter is called by reflection.
        assertNotSame(ModuleDescriptor.class, descriptor.getClass());
        assertEquals(moduleId, descriptor.getClass().getMethod("getModuleId").invoke(descriptor));
        assertTrue(module.containsBean("apiDispatcher"), "scanned component");
        assertTrue(module.containsBean("azureAuthApi"), "ComponentRegistrar's bean");

        host.fire(InstanceLifecycleHandler.ON_DEACTIVATE);
        // Deactivation closes exactly the context that activation started.
        assertTrue(events.get(2) instanceof ContextClosedEvent && events.get(2).getApplicationContext() == module);

        // Started again, the host's shutdown stops it through the shutdown listener.
        host.fire(InstanceLifecycleHandler.ON_ACTIVATE);
        ApplicationContext second = events.get(3).getApplicationContext();
        assertNotSame(module, second);
        host.close();
        // The second context must be inactive after host.close, so it was stopped by the host's
        // shutdown, not by a lifecycle event.
        assertFalse(((ConfigurableApplicationContext) second).isActive());
    }

    @Test
    void renameConfigureUpdateAndRestoreEachRestartTheModule() throws Exception {
        host = new ExampleHost(BackendJars.build(Files.createTempFile("backend", ".jar").toFile()), moduleId, 0);
        host.start();
        var events = moduleEvents(host);
        // Each of these four events must close the running context and refresh a new one, adding
        // exactly two events per round.
        for (String event : List.of(InstanceLifecycleHandler.ON_RENAME, InstanceLifecycleHandler.ON_CONFIGURE,
                InstanceLifecycleHandler.ON_UPDATE, InstanceLifecycleHandler.ON_RESTORE)) {
            int seen = events.size();
            host.fire(event);
            assertEquals(seen + 2, events.size(), event);
            assertTrue(events.get(seen) instanceof ContextClosedEvent && events.get(seen + 1) instanceof ContextRefreshedEvent, event);
        }
    }

    @Test
    void buildInfoIsReadFromTheRunningBackendJar() throws Exception {
        File jar = BackendJars.build(Files.createTempFile("backend", ".jar").toFile());
        // The jar is opened as a zip file system and pom properties are written into it before the
        // host installs it; closing the file system writes them back into the jar.
        try (FileSystem zip = FileSystems.newFileSystem(jar.toPath())) {
            Path pom = zip.getPath(DebugCommands.POM_PROPERTIES);
            Files.createDirectories(pom.getParent());
            Files.writeString(pom, "groupId=de.zendalio\nartifactId=zendalio\nversion=1.2.3\n");
        }
        host = new ExampleHost(jar, moduleId, 0);
        host.start();
        var events = moduleEvents(host);
        host.fire(InstanceLifecycleHandler.ON_ACTIVATE);
        Object controller = events.get(1).getApplicationContext().getBean("debugController");
        // The result is turned into JSON and read back as a map because its class comes from the
        // module's loader.
        Map<?, ?> info = JsonUtils.fromJson(JsonUtils.toJson(controller.getClass().getMethod("getBuildInfo").invoke(controller)), Map.class);
        assertEquals(List.of("de.zendalio", "zendalio", "1.2.3"), List.of(info.get("groupId"), info.get("artifactId"), info.get("version")));
        // The build time is read from the jar and only has to be positive.
        assertTrue(((Number) info.get("buildTime")).longValue() > 0);
    }

    @Test
    void reloadModuleCodeRestartsTheModuleFromANewClassLoader() throws Exception {
        host = new ExampleHost(BackendJars.build(Files.createTempFile("backend", ".jar").toFile()), moduleId, 0);
        host.start();
        var events = moduleEvents(host);
        host.fire(InstanceLifecycleHandler.ON_ACTIVATE);
        ApplicationContext first = events.get(1).getApplicationContext();
        Object controller = first.getBean("debugController");
        // Called by reflection because the controller's class belongs to the module's loader.
        controller.getClass().getMethod("reloadModuleCode").invoke(controller);
        assertTrue(events.get(2) instanceof ContextClosedEvent && events.get(2).getApplicationContext() == first);
        assertTrue(events.get(3) instanceof ContextRefreshedEvent);
        // The new context must use a different class loader, so the jar's code is loaded again
        // rather than reused.
        assertNotSame(first.getClassLoader(), events.get(3).getApplicationContext().getClassLoader());
    }

    @Test
    void removingTheModuleShutsDownTheExecutorsOfItsScope() throws Exception {
        host = new ExampleHost(BackendJars.build(Files.createTempFile("backend", ".jar").toFile()), moduleId, 0);
        host.start();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // An executor is placed in the module scope of the host's runtime; removing the module
        // from the registry must then shut it down.
        new ModuleScopes(new ModuleEnvironment(host.getRuntime())).getModuleScope().put("executor", executor);
        host.getRegistry().removeModule(host.getRegistry().getModule(moduleId));
        assertTrue(executor.isShutdown());
    }
}
