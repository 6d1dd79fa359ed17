/*
 * Exercises core module services on a fresh in-memory host per test: settings stored in module
 * storage, the URL proxy and HTTP executor against local HttpServer endpoints, debug shell
 * commands and module packet export, and reading build info from a jar through a child-first class
 * loader. It also covers progress lists under concurrent change, shell copy and move with awkward
 * file names, shell and SQL system functions, and an SFTP upload to an embedded SSH server.
 * Servers bind to port 0 and are stopped in finally blocks.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.functions.system.Execute4;
import de.vertico.starface.module.core.runtime.io.ModuleImporterExporter;
import de.vertico.starface.module.core.runtime.log.LogComponent;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Core settings, the URL proxy, the HTTP executor, progress lists, the debug commands and the shell and system functions. */
class CoreServicesTest {

    private final ModulesHost host = new ModulesHost();
    /**
     * JUnit makes a new test instance per method, so each test gets its own host and environment.
     */
    private final ModuleEnvironment env = host.env(host.instance(host.module("Core", 1), "Core", true));

    @Test
    void coreSettingsAreReadAndChanged() {
        CoreSettingsController controller = new CoreSettingsController(new LegacyConfigStore(env));
        CoreSettingsController.CoreSettings before = controller.getCoreSettings();
        assertFalse(before.expertMode);
        assertEquals(ReleaseChannel.REL, before.versionRing);

        // Only two fields are set on the change. The read-back below checks that autoUpdate keeps
        // its earlier value.
        CoreSettingsController.CoreSettings change = new CoreSettingsController.CoreSettings();
        change.expertMode = true;
        change.versionRing = ReleaseChannel.BETA;
        controller.updateCoreSettings(change);

        // A fresh store over the same module storage sees the change; unset values stay.
        CoreSettingsController.CoreSettings after = new CoreSettingsController(new LegacyConfigStore(env)).getCoreSettings();
        assertTrue(after.expertMode);
        assertEquals(ReleaseChannel.BETA, after.versionRing);
        assertEquals(before.autoUpdate, after.autoUpdate);
    }

    @Test
    void urlProxyFetchesALocalPage() throws Exception {
        // Port 0 lets the system pick a free port, and the URL reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<Headers> received = new ArrayList<>();
        server.createContext("/page", exchange -> {
            // Records each request's headers so the test can check what the proxy sent.
            received.add(exchange.getRequestHeaders());
            byte[] body = "<p>proxied</p>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpTarget target = new HttpTarget();
            target.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/page";
            HttpResponseData response = new UrlProxyController(env.getLogger(), new HttpFetcher(new RequestHeaderBuilder(env))).urlProxy(target);
            assertEquals(200, response.responseCode);
            assertEquals("<p>proxied</p>", response.message);
            // 127.0.0.1 is not one of the configured hosts: the module's own headers stay home.
            assertFalse(received.get(0).containsKey(HeaderKeys.STAT_INSTANCE_KEY));
            // The HEADER_KEY header is still sent, but it must not carry the module's own prefix.
            // The message argument prints the received value on failure.
            assertFalse(received.get(0).getFirst(HeaderKeys.HEADER_KEY).startsWith("Starface"), received.get(0).getFirst(HeaderKeys.HEADER_KEY));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void httpExecutorSendsAPutWithItsBody() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/item", exchange -> {
            // Echoes the method and body back so one assertion checks both.
            byte[] body = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            HttpRequestSpec spec = new HttpRequestSpec();
            spec.method = HttpMethod.PUT;
            spec.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/item";
            spec.body = "{\"a\":1}";
            SimpleHttpResponse response = new HttpExecutor(env).execute(spec);
            assertEquals(201, response.getStatusCode());
            assertEquals("PUT {\"a\":1}", response.getBody());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void debugCommandsRunAShellLineAndBuildTheModulePacket() throws Exception {
        DebugCommands commands = new DebugCommands(new CommandRunnerFactory(new ModuleDirectories(env), env.getLogger()),
                new JarResourceReader(env.getLogger()));
        ModuleDeployer deployer = new ModuleDeployer(new ModuleDescriptor(env), new ModuleDirectories(env),
                env.getBean(LoadedModuleManager.class), env.getLogger());
        // The two null dependencies are not used by the calls below.
        DebugController controller = new DebugController(commands, deployer, null, null);
        // The shell expands the command substitution. The expected text ends in a JSON-escaped
        // newline from echo.
        String json = controller.coreDebugCommand("echo \"$(whoami) ran\"").toJson();
        assertTrue(json.contains("ran\\n"), json);
        // A non-zero exit is reported in the JSON as "Exit code 3".
        assertTrue(controller.coreDebugCommand("exit 3").toJson().contains("Exit code 3"));
        assertFalse(controller.getModuleObfuscation());

        ModuleDeployer.DeployResult deployed = controller.deployModule(new ModuleDeployer.DeployRequest());
        assertTrue(deployed.success, deployed.error);
        File packet = new File(new ModuleDirectories(env).getTempDir(), deployed.fileName);
        // The host's importer must read the written packet back as this module.
        assertEquals(env.getModuleId(), ModuleImporterExporter.preloadModule(packet).getObject().getId());
        assertTrue(deployed.downloadUrl.startsWith("/download/" + deployed.fileName + "?key="));
    }

    @Test
    void buildInfoIsReadFromAJarInAFolderWithASpace(@TempDir Path dir) throws Exception {
        // The folder name contains a space, so the jar path has a character that URL encoding
        // changes.
        Path jar = BackendJars.build(Files.createDirectories(dir.resolve("with space")).resolve("backend.jar").toFile()).toPath();
        // Opens the jar as a zip file system and writes the properties file to the path
        // DebugCommands reads it from. The file is written back to the jar when the file system
        // closes.
        try (FileSystem zip = FileSystems.newFileSystem(jar)) {
            Path properties = zip.getPath(DebugCommands.POM_PROPERTIES);
            Files.createDirectories(properties.getParent());
            Files.writeString(properties, "groupId=de.zendalio\nartifactId=zendalio\nversion=1.2.3\n");
        }
        // The module's classes loaded from that jar, as the launcher loads them.
        try (ChildFirstClassLoader loader = new ChildFirstClassLoader(new URL[] { jar.toUri().toURL() }, getClass().getClassLoader(), "build-info")) {
            Class<?> loggerClass = loader.loadClass(ModuleLogger.class.getName());
            // Classes from this loader differ from the test's own copies of the same names, so
            // they are built and called by reflection, as casting would fail.
            Object reader = loader.loadClass(JarResourceReader.class.getName()).getConstructor(loggerClass)
                    .newInstance(loggerClass.getConstructor(String.class, LogComponent.class).newInstance("test", new LogComponent()));
            // Takes the first public constructor and passes null for the command runner factory,
            // which build info does not need.
            Object commands = loader.loadClass(DebugCommands.class.getName()).getConstructors()[0].newInstance(null, reader);
            Object controller = loader.loadClass(DebugController.class.getName()).getConstructors()[0].newInstance(commands, null, null, null);
            Object info = controller.getClass().getMethod("getBuildInfo").invoke(controller);
            assertEquals("1.2.3", info.getClass().getField("version").get(info));
            // A positive buildTime shows a time was read for the jar.
            assertTrue((long) info.getClass().getField("buildTime").get(info) > 0);
        }
    }

    @Test
    void activeProgressListsLeaveOutArchivedProgress() {
        ProgressListRegistry registry = new ProgressListRegistry(env);
        ProgressTracker running = registry.createProgress("SYNC", "running");
        // The archived tracker is left out, so only the running one is listed.
        registry.archiveProgress(registry.createProgress("SYNC", "done"));
        assertEquals(List.of(running), new ProgressListController(registry).getAllActiveProgressLists("SYNC"));
    }

    @Test
    void progressListsAreReadWhileAnotherThreadChangesThem() throws Exception {
        ProgressListRegistry registry = new ProgressListRegistry(env);
        // Fifty kept entries give the reader a list to walk while the writer adds and removes
        // others.
        for (int i = 0; i < 50; i++) {
            registry.createProgress("RACE", "kept");
        }
        AtomicBoolean running = new AtomicBoolean(true);
        Thread writer = new Thread(() -> {
            while (running.get()) {
                // Each loop adds and removes under both names. The reads below must never throw
                // while this runs, or the test fails.
                registry.removeProgress(registry.createProgress("RACE", "moving"));
                registry.removeProgress(registry.createProgress("RACE_FIRST", "moving"));
            }
        });
        writer.start();
        try {
            ProgressListController controller = new ProgressListController(registry);
            for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
                assertNull(registry.findProgressByName("RACE", "missing"));
                controller.getNewestProgressList("RACE_FIRST");
            }
        } finally {
            // Stops the writer in finally and joins it so the thread ends even when an assertion
            // fails.
            running.set(false);
            writer.join();
        }
    }

    @Test
    void shellCommandsCopyWithoutOverwritingAndMoveOverwriting(@TempDir Path dir) throws Exception {
        Path source = Files.writeString(dir.resolve("new.txt"), "new");
        Path target = Files.writeString(dir.resolve("old.txt"), "old");
        ShellCommands shell = new ShellCommands(env);
        // With overwrite false the existing target keeps its content.
        shell.copyFile(source.toString(), target.toString(), false);
        assertEquals("old", Files.readString(target));
        assertEquals(0, shell.moveFile(source.toString(), target.toString(), true).getExitCode());
        assertEquals("new", Files.readString(target));
        assertFalse(Files.exists(source));
    }

    @Test
    void shellCommandsCopyAndMoveAPathWithASpaceOrAStar(@TempDir Path dir) throws Exception {
        Path spaced = Files.writeString(dir.resolve("a b.txt"), "spaced");
        // Unquoted, s*.txt would also match second.txt. That file is checked at the end to make
        // sure it is left untouched.
        Path star = Files.writeString(dir.resolve("s*.txt"), "star");
        Path other = Files.writeString(dir.resolve("second.txt"), "second");
        ShellCommands shell = new ShellCommands(env);
        assertEquals(0, shell.copyFile(spaced.toString(), dir.resolve("c d.txt").toString(), true).getExitCode());
        assertEquals("spaced", Files.readString(dir.resolve("c d.txt")));
        assertEquals(0, shell.moveFile(star.toString(), dir.resolve("t.txt").toString(), true).getExitCode());
        assertEquals("star", Files.readString(dir.resolve("t.txt")));
        assertFalse(Files.exists(star));
        // Copying leaves the source in place.
        assertEquals("spaced", Files.readString(spaced));
        assertEquals("second", Files.readString(other));
    }

    @Test
    void systemFunctionRunsAShellCommandKeepingTheOutputsEnd() {
        // stdout and stderr together give "one\ntwo\n". Keeping the last 4 characters leaves
        // "two\n", and the exit code is passed through.
        Execute4 run = new SystemFunctions(env).executeShell("echo one; echo two >&2; exit 3", 4);
        assertEquals("two\n", run.result);
        assertEquals(3, run.exitCode);
    }

    @Test
    void systemFunctionsOfTheModuleContextLogAFailingStatement() throws Exception {
        String table = "no_such_table_" + System.nanoTime();
        // The module context registers and refreshes SystemFunctions as a bean, so it is wired the
        // way the module runs it.
        try (ModuleApplicationContext module = new ModuleApplicationContext(env.getRuntimeEnvironment(), env, getClass().getClassLoader());
             Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            module.registerModuleBean(SystemFunctions.class);
            module.refresh();
            // The failure is reported through errorOccured, not an exception. The unique table
            // name lets the log check find this statement's line.
            assertTrue(module.getBean(SystemFunctions.class).executeSelect(connection, "SELECT * FROM " + table).errorOccured);
        }
        // The recorded log must contain an ERROR line that names the missing table.
        assertTrue(LogComponent.recordedLines().stream().anyMatch(l -> l.contains(" ERROR ") && l.contains(table)));
    }

    @Test
    void systemFunctionStoresAFileOverSftp(@TempDir Path dir) throws Exception {
        // An embedded SSH server with SFTP on a free port accepts only the one user and password
        // the upload uses.
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        sshd.setPasswordAuthenticator((user, password, session) -> "backup".equals(user) && "s3cret".equals(password));
        sshd.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        // createDirectories returns the drop folder, and getParent makes the remote folder the
        // server's root, so "/drop" maps to dir/remote/drop.
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(Files.createDirectories(dir.resolve("remote/drop")).getParent()));
        sshd.start();
        try {
            Path file = Files.writeString(dir.resolve("report.csv"), "a;b");
            // The host is given as host:port. The uploaded file keeps its name under the remote
            // folder.
            new SystemFunctions(env).storeFileSftp("127.0.0.1:" + sshd.getPort(), "backup", "s3cret", "/drop", file.toString(), false);
            assertEquals("a;b", Files.readString(dir.resolve("remote/drop/report.csv")));
        } finally {
            sshd.stop(true);
        }
    }
}
