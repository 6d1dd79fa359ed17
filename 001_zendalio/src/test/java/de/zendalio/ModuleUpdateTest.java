/*
 * Tests the module update paths against an UpdateServer serving files from a temporary folder. The
 * paths are catalog fetches, best-version resolution, installs through the controller and through
 * FP events, upload of the module's own package, failed imports and auto-update. serveCatalogs
 * sets up Core at version 7, with the environment's own active instance, and Crm at version 3. It
 * then starts the server, points the update URL property at it and writes a catalog JSON per
 * module; stop closes the server and clears both properties. Packets are real exports of a module
 * at a chosen version, and catalogs carry the MD5 of the file served.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.updates.UpdateServer;
import de.vertico.starface.host.ExampleHost;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.io.ModuleImporterExporter;
import de.zendalio.core.fpevents.FpEventBus;

import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventTopicSubscriber;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Update catalog and packages served by the update server stand-in on 127.0.0.1. */
class ModuleUpdateTest {

    /**
     * Holds packets, catalogs and the instance directory; the server serves its files from here.
     */
    @TempDir
    Path folder;

    private UpdateServer server;
    private final ModulesHost host = new ModulesHost();
    private final Module own = host.module("Core", 7);
    private final Module crm = host.module("Crm", 3);
    private ModuleEnvironment env;

    /**
     * Exports a copy of the module with the same id and name but the given version as
     * Name-version.sfm in the folder, so the server can serve it by that name, and returns its
     * bytes.
     */
    private byte[] packet(Module module, long version) throws Exception {
        Path file = folder.resolve(module.getName() + "-" + version + ".sfm");
        ModuleImporterExporter.exportPacket(new LoadedModule(new Module(module.getId(), module.getName(), "Zendalio", version), null), file.toFile());
        return Files.readAllBytes(file);
    }

    @BeforeEach
    void serveCatalogs() throws Exception {
        // Set before the instances are created, so their data lands in the temporary folder.
        System.setProperty("host.instance.dir", folder.resolve("instances").toString());
        env = host.env(host.instance(own, "Core", true));
        host.instance(crm, "Crm", true);
        // Port 0 lets the system pick a free port; baseUrl reports the one chosen.
        server = UpdateServer.start(folder, 0);
        System.setProperty(UpdateServer.UPDATE_URL_PROPERTY, server.baseUrl());
        // Crm's catalog offers free version 4 with its download URL and the MD5 of that exact
        // packet.
        Files.writeString(folder.resolve(crm.getId() + ".json"), "{\"versions\":[{\"moduleVersion\":4,\"downloadUrl\":\""
                + server.baseUrl() + "Crm-4.sfm\",\"md5\":\"" + DigestUtils.md5Hex(packet(crm, 4)) + "\",\"free\":true}]}");
        // Core's catalog lists version 8 without the free flag and version 9 on the BETA channel.
        Files.writeString(folder.resolve(own.getId() + ".json"),
                "{\"versions\":[{\"moduleVersion\":8},{\"moduleVersion\":9,\"channel\":\"BETA\",\"free\":true}]}");
    }

    @AfterEach
    void stop() {
        server.close();
        System.clearProperty(UpdateServer.UPDATE_URL_PROPERTY);
        System.clearProperty("host.instance.dir");
    }

    @Test
    void refreshReadAndInstallFromTheUpdateServer() throws Exception {
        // What the host function UpdateCheck runs: the catalogs of the installed modules are fetched.
        new ModuleStarter().start(env.getRuntimeEnvironment());
        // The catalogs of both installed modules must have been requested under "/" plus the id
        // plus ".json".
        assertTrue(server.requests().containsAll(List.of("/" + own.getId() + ".json", "/" + crm.getId() + ".json")));

        ModuleInstanceController controller = host.controller(env, null);
        controller.refreshBestModuleVersions();
        VersionSearchResult best = controller.getBestModuleVersions();
        // Version 9 is on the BETA channel and is not chosen; 8 is not free, so the newest free
        // compatible version stays the installed 7.
        assertEquals(8, best.newestCompatibleVersion);
        assertEquals(7, best.newestCompatibleFreeVersion);

        var install = new ModuleInstanceController.InstallModuleRequest();
        install.moduleId = crm.getId();
        install.version = 4;
        assertEquals(4, controller.installModule(install).version);
        assertEquals(4, controller.getInstalledModules().stream().filter(m -> m.id.equals(crm.getId())).findFirst().orElseThrow().version);
        // The installation's progress list must show the search, the found version 4 and the
        // installation step, in this order.
        String progress = JsonUtils.toJson(new ProgressListController(new ProgressListRegistry(env))
                .getNewestProgressList(TaskType.MODULE_INSTALLATION.name()));
        assertTrue(progress.matches("(?s).*\"Search for new version\".*\"Found 4\".*\"Installation\\.\\.\\.\".*"), progress);
    }

    @Test
    void refreshUpdatesTaskReplacesTheCachedBestVersions() {
        ModuleVersionResolver resolver = new ModuleVersionResolver(env);
        // Kept to show that the task replaces the cached catalog with a new object.
        VersionSearchResult before = resolver.getCachedCatalog();
        new RefreshUpdatesTask(env).runCommand();
        // This task requests only the own module's catalog, not Crm's.
        assertEquals(List.of("/" + own.getId() + ".json"), server.requests());
        assertNotSame(before, resolver.getCachedCatalog());
        assertEquals(8, resolver.getCachedCatalog().newestCompatibleVersion);
    }

    @Test
    void compatibilityTaskFetchesTheCatalogOfEveryInstalledModule() {
        // Unlike the refresh task, this one requests the catalogs of both installed modules.
        new CompatibilityTestTask(env).runCommand();
        assertTrue(server.requests().containsAll(List.of("/" + own.getId() + ".json", "/" + crm.getId() + ".json")));
    }

    @Test
    void hostFunctionReadsTheCatalogCacheOfTheRunningModule() throws Exception {
        // The module runs from its own class loader; UpdateCheck's copy of the classes shares its catalog cache.
        String moduleId = UUID.randomUUID().toString();
        // An empty catalog for the example module, so its own catalog fetch succeeds.
        Files.writeString(folder.resolve(moduleId + ".json"), "{\"versions\":[]}");
        ExampleHost example = new ExampleHost(BackendJars.build(folder.resolve("backend.jar").toFile()), moduleId, 0);
        try {
            example.start();
            UpdateInfoCache cache = new UpdateInfoCache(new ModuleEnvironment(example.getRuntime()));
            // Waits up to about ten seconds, 100 tries of 100 ms, until the running module has
            // cached its catalog.
            for (int i = 0; i < 100 && cache.get(moduleId, 60_000) == null; i++) {
                Thread.sleep(100);
            }
            example.getRegistry().addModule(crm);
            // Earlier requests are cleared so the next assertion sees only what ModuleStarter asks
            // for.
            server.requests().clear();
            new ModuleStarter().start(example.getRuntime());
            // Only Crm's catalog is fetched; the example module's entry is already in the cache
            // the running module filled.
            assertEquals(List.of("/" + crm.getId() + ".json"), server.requests());
        } finally {
            example.close();
            BackendJars.cleanRepo(moduleId);
        }
    }

    @Test
    void installPipelineOverFpEvents() throws Exception {
        // The handler receives installation requests while registered, and it is unregistered in
        // the finally block.
        ModuleInstallationHandler handler = new ModuleInstallationHandler(env);
        handler.register();
        CompletableFuture<String> executed = new CompletableFuture<>();
        // Completes the future with the executed event's JSON, so the test can wait on it.
        EventTopicSubscriber<Object> listener = (topic, json) -> executed.complete((String) json);
        String topic = FpEventBus.toTopic("ModuleInstallationExecutedEvent");
        EventBus.subscribeStrongly(topic, listener);
        try {
            ExecuteModuleInstallation request = new ExecuteModuleInstallation();
            request.executorModuleId = own.getId();
            request.targetModuleId = crm.getId();
            request.targetVersion = 4;
            // Waits up to 5000 ms for the answer, which carries the version installed before the
            // request, 3.
            InstallResult accepted = new ModuleInstallRequester(env).sendAndAwait(request, 5000);
            assertEquals(InstallResult.ResponseStatus.ACCEPTED, accepted.status);
            assertEquals(3L, accepted.accepted.previousVersion);

            // The installation runs after acceptance, so the executed event is awaited separately,
            // for up to 20 seconds.
            ModuleInstallationExecutedEvent done = JsonUtils.fromJson(executed.get(20, TimeUnit.SECONDS), ModuleInstallationExecutedEvent.class);
            assertTrue(done.success && done.changed);
            assertEquals(4L, done.installedVersion);

            // A request for the executor itself is refused at once.
            request.targetModuleId = own.getId();
            // The request object is reused, so the id set by the first send is cleared.
            request.requestId = null;
            InstallResult refused = new ModuleInstallRequester(env).sendAndAwait(request, 5000);
            // The refusal comes back as an executed result with ERROR_SELF_INSTALLATION instead of
            // an acceptance.
            assertEquals(ModuleInstallationExecutedEvent.ERROR_SELF_INSTALLATION, refused.executed.error);
        } finally {
            EventBus.unsubscribe(topic, listener);
            handler.unregister();
        }
    }

    @Test
    void updateOwnModuleFromAnUploadedPackage() throws Exception {
        // This controller gets an uploader built from the module's file service, descriptor and
        // updater, which updateOwnModule relies on.
        ModuleInstanceController controller = host.controller(env, new ModuleUploader(env.getLogger(),
                new ModuleFileService(new ModuleDirectories(env), env.getLogger(), null), new ModuleDescriptor(env), new ModuleUpdater(env)));

        // The packet is passed Base64-encoded; version 8 of the own module replaces the installed
        // 7.
        ModuleUpdateResult updated = controller.updateOwnModule(Base64.getEncoder().encodeToString(packet(own, 8)));
        assertTrue(updated.updated);
        assertEquals(8, host.registry.getModule(own.getId()).getVersion());
        // A packet of another module is rejected with ERROR_MODULE_MISMATCH.
        assertEquals(ModuleUpdateResult.ERROR_MODULE_MISMATCH,
                controller.updateOwnModule(Base64.getEncoder().encodeToString(packet(crm, 5))).error);
    }

    @Test
    void failedImportEnablesTheInstancesAgain() throws Exception {
        // Bytes that are no module packet, listed with their correct MD5 so the download check
        // passes and the import itself fails.
        byte[] broken = "not a module packet".getBytes();
        Files.write(folder.resolve("Crm-5.sfm"), broken);
        Files.writeString(folder.resolve(crm.getId() + ".json"), "{\"versions\":[{\"moduleVersion\":5,\"downloadUrl\":\""
                + server.baseUrl() + "Crm-5.sfm\",\"md5\":\"" + DigestUtils.md5Hex(broken) + "\",\"free\":true}]}");
        ModuleInstanceController controller = host.controller(env, null);
        var install = new ModuleInstanceController.InstallModuleRequest();
        install.moduleId = crm.getId();
        install.version = 5;
        assertThrows(UncheckedIOException.class, () -> controller.installModule(install));
        ModuleInfo info = controller.getInstalledModules().stream().filter(m -> m.id.equals(crm.getId())).findFirst().orElseThrow();
        // After the failed import Crm is still at version 3, and its one instance is active again.
        assertEquals(List.of(3L, 1), List.of(info.version, info.activeInstances));
    }

    @Test
    void autoUpdateKeepsAnInstalledVersionNewerThanTheCandidate() throws Exception {
        // The catalog offers version 7 with forceUpdate set, the same version that is installed
        // when the catalog is read.
        Files.writeString(folder.resolve(own.getId() + ".json"), "{\"versions\":[{\"moduleVersion\":7,\"downloadUrl\":\""
                + server.baseUrl() + "Core-7.sfm\",\"md5\":\"" + DigestUtils.md5Hex(packet(own, 7)) + "\",\"free\":true,\"forceUpdate\":true}]}");
        // The catalog is read while version 7 is installed; version 8 is installed afterwards.
        host.controller(env, null).refreshBestModuleVersions();
        // Only the Core-8.sfm file this writes is needed; the returned bytes are ignored.
        packet(own, 8);
        host.registry.importModule(folder.resolve("Core-8.sfm").toString(), true);
        // Auto-update runs with the cached candidate 7 while 8 is installed, and it must leave 8
        // in place.
        new ModuleUpdater(env).runAutoUpdate();
        assertEquals(8, host.registry.getModule(own.getId()).getVersion());
    }
}
