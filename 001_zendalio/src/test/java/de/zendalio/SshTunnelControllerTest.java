/*
 * Tests SshTunnelController against an Apache MINA SSH server started before each test on a random
 * loopback port. The server accepts one user and password pair and allows all TCP forwarding. The
 * controller runs over a fresh in-memory host and a config store for its module. Helper methods
 * build an active tunnel with one local (L) mapping from a free local port to a loopback target
 * socket. assertCarriesBytes proves a forward works by sending bytes in at the local port and
 * reading them at the target. The tests cover the server check, create, list and delete, updates
 * that move the port or change the host, duplication, and the watchdog's restart after the server
 * drops its sessions.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.util.List;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Against an SSH server on 127.0.0.1 (Apache MINA sshd, password auth, TCP forwarding). */
class SshTunnelControllerTest {

    /**
     * The host key file is stored here; the key provider creates the key on first use and saves it
     * to this file.
     */
    @TempDir
    Path dir;
    private SshServer sshd;
    private SshTunnelController controller;
    private ModuleEnvironment env;

    @BeforeEach
    void setUp() throws Exception {
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // Port 0 lets the OS choose; sshd.getPort() gives the bound port once the server has
        // started, which the tunnel and request use.
        sshd.setPort(0);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(dir.resolve("host.key")));
        // Only this exact user and password pair is accepted; anything else fails authentication.
        sshd.setPasswordAuthenticator((user, password, session) -> "tunnel".equals(user) && "s3cret".equals(password));
        // Local forwards are only opened if the server's forwarding filter allows them.
        sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
        sshd.start();

        ModulesHost host = new ModulesHost();
        env = host.env(host.instance(host.module("Core", 1), "Core", true));
        controller = new SshTunnelController(new LegacyConfigStore(env), env.getLogger(), new SshTunnelService(env));
    }

    @AfterEach
    void tearDown() throws Exception {
        // stop(true) stops the server right away instead of waiting.
        sshd.stop(true);
    }

    private static String encrypted(String password) throws Exception {
        // The host name is the encryption key, so the key must match the tunnel's host; the host
        // change below re-encrypts with "localhost".
        return CipherUtil.encrypt(password, "127.0.0.1", CipherUtil.CipherSpec.FRONTEND);
    }

    /**
     * Binds an OS-chosen loopback port, closes the socket at once, and returns that port number
     * for a mapping to use.
     */
    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    /** An active tunnel of this module to the test server, with a local forward from a free port to the target. */
    private TunnelConfig tunnel(int remotePort) throws Exception {
        TunnelConfig config = new TunnelConfig();
        // Active, so creating the config makes the controller open the session and its forwards
        // right away.
        config.active = true;
        config.host = "127.0.0.1";
        config.hostPort = sshd.getPort();
        config.hostUser = "tunnel";
        config.hostPassword = encrypted("s3cret");
        // Links the tunnel to this test's module.
        config.responsibleModuleId = env.getModuleId();
        TunnelConfig.PortMapping mapping = new TunnelConfig.PortMapping();
        mapping.direction = TunnelConfig.Direction.L;
        mapping.bindAddress = "127.0.0.1";
        mapping.hostname = "127.0.0.1";
        mapping.localPort = freePort();
        mapping.remotePort = remotePort;
        config.portMappings.add(mapping);
        return config;
    }

    /**
     * accept returns the socket at the far end of the forward, so the bytes written at the local
     * port must appear there.
     */
    private static void assertCarriesBytes(int localPort, ServerSocket target) throws Exception {
        try (Socket client = new Socket("127.0.0.1", localPort);
             Socket served = target.accept()) {
            OutputStream out = client.getOutputStream();
            out.write("through the tunnel".getBytes(StandardCharsets.UTF_8));
            out.flush();
            InputStream in = served.getInputStream();
            // "through the tunnel" is 18 bytes in UTF-8; readNBytes blocks until it has 18 or
            // reaches the end of the stream, so a short read fails the comparison.
            assertArrayEquals("through the tunnel".getBytes(StandardCharsets.UTF_8), in.readNBytes(18));
        }
    }

    @Test
    void testSshServerGivesTheHostKeyFingerprint() throws Exception {
        // Takes the server's first host key so its fingerprint can be compared with the one the
        // controller reports.
        KeyPair key = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
        SshTunnelController.TestSshServerRequest request = new SshTunnelController.TestSshServerRequest();
        request.host = "127.0.0.1";
        request.port = sshd.getPort();
        request.user = "tunnel";
        request.password = encrypted("s3cret");
        SshTunnelController.TestSshServerResult result = controller.testSshServer(request);
        // The controller's error message is used as the failure message.
        assertTrue(result.success, result.errorMessage);
        assertEquals(KeyUtils.getFingerPrint(key.getPublic()), result.fingerprint);

        request.password = encrypted("wrong");
        // A wrong password gives success false rather than an exception.
        assertFalse(controller.testSshServer(request).success);
    }

    @Test
    void localForwardCarriesBytesUntilTheTunnelIsDeleted() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TunnelConfig config = tunnel(target.getLocalPort());
            TunnelConfig.PortMapping mapping = config.portMappings.get(0);

            // Created with a blank id: stored under a new id and connected.
            List<TunnelConfig> created = controller.createSshTunnelConfig(config);
            // The controller returns the full list of configs, which in a fresh store holds only
            // this one.
            assertEquals(1, created.size());
            String id = created.get(0).id;
            assertFalse(id.isBlank());
            TunnelConfig listed = controller.getSshTunnelConfigs().get(0);
            assertEquals(HealthStatus.up, listed.status);
            // The active local forwardings map the local port to the remote port, and the host's
            // fingerprint has been recorded.
            assertEquals(mapping.remotePort, listed.activeForwardingsL.get(mapping.localPort));
            assertFalse(listed.hostFingerprint.isEmpty());

            assertCarriesBytes(mapping.localPort, target);

            // Delete returns the remaining configs, now none; after that, the local port refuses
            // connections.
            assertTrue(controller.deleteSshTunnelConfig(id).isEmpty());
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", mapping.localPort).close());
        }
    }

    @Test
    void updateMovesTheForwardAndAfterAHostChangeDeleteStillClosesIt() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TunnelConfig config = controller.createSshTunnelConfig(tunnel(target.getLocalPort())).get(0);
            int oldPort = config.portMappings.get(0).localPort;
            config.portMappings.get(0).localPort = freePort();
            assertEquals(HealthStatus.up, controller.updateSshTunnelConfig(config).get(0).status);
            // After the update, the old local port refuses connections and the new one carries
            // bytes, so the forward was moved, not added.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", oldPort).close());
            assertCarriesBytes(config.portMappings.get(0).localPort, target);

            // The same server under another host name: the tunnel runs on a new session.
            config.host = "localhost";
            // The stored password must be re-encrypted because its key is the host name.
            config.hostPassword = CipherUtil.encrypt("s3cret", "localhost", CipherUtil.CipherSpec.FRONTEND);
            assertEquals(HealthStatus.up, controller.updateSshTunnelConfig(config).get(0).status);
            controller.deleteSshTunnelConfig(config.id);
            // Delete must still find and close the forward opened on the session for the new host
            // name.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", config.portMappings.get(0).localPort).close());
        }
    }

    @Test
    void duplicateStoresACopyUnderANewId() throws Exception {
        TunnelConfig config = tunnel(freePort());
        config.name = "office";
        // Inactive, so no session is opened and the chosen local port stays unused.
        config.active = false;
        String id = controller.createSshTunnelConfig(config).get(0).id;
        List<TunnelConfig> listed = controller.duplicateSshTunnelConfig(id);
        // Duplicate returns the list with the original first and the copy second; the copy's name
        // gets a "*" appended.
        assertEquals(List.of(id, "office", "office*"), List.of(listed.get(0).id, listed.get(0).name, listed.get(1).name));
        assertNotEquals(id, listed.get(1).id);
        // The copy keeps the same port mappings but gets its own new id.
        assertEquals(config.portMappings.get(0).localPort, listed.get(1).portMappings.get(0).localPort);
        controller.deleteSshTunnelConfig(id);
        // After both deletes the store is empty.
        assertTrue(controller.deleteSshTunnelConfig(listed.get(1).id).isEmpty());
    }

    @Test
    void watchdogRestartsADroppedSession() throws Exception {
        try (ServerSocket target = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            TunnelConfig config = controller.createSshTunnelConfig(tunnel(target.getLocalPort())).get(0);
            int port = config.portMappings.get(0).localPort;
            // The server drops the connection; the session ends and takes its forward with it.
            sshd.getActiveSessions().forEach(session -> session.close(true));
            // A separate SshTunnelService over the same env is queried while the loop waits, up to
            // 50 times 100 ms (5 seconds), for this tunnel's local forwardings to disappear.
            SshTunnelService service = new SshTunnelService(env);
            for (int i = 0; i < 50 && !service.getLocalForwardingsById(config.id).isEmpty(); i++) {
                Thread.sleep(100);
            }
            // With the session gone, the local port refuses connections.
            assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());

            // One run of the watchdog reconnects the active tunnel on the same local port, which
            // the byte check confirms.
            new SshTunnelWatchdogTask(env).runCommand();
            assertCarriesBytes(port, target);
            controller.deleteSshTunnelConfig(config.id);
        }
    }
}
