/*
 * SSH tunnel commands: create, update, duplicate and delete tunnel configurations, each answering
 * with the full tunnel list, plus a test of a server's connection details that returns its
 * fingerprint. Stored tunnels are handled through SshTunnelService, while LegacyConfigStore is
 * read only when the given id is blank.
 */
package de.zendalio;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SshTunnelController {

    private final LegacyConfigStore coreConfig;
    private final ModuleLogger logger;
    private final SshTunnelService sshTunnelService;

    @Autowired
    public SshTunnelController(LegacyConfigStore coreConfig,
                               ModuleLogger logger,
                               SshTunnelService sshTunnelService) {
        this.coreConfig = coreConfig;
        this.logger = logger;
        this.sshTunnelService = sshTunnelService;
    }

    @CoreCommand(command = "CREATE_SSH_TUNNEL_CONFIG", async = true)
    public List<TunnelConfig> createSshTunnelConfig(TunnelConfig c) {
        // Create and update make the same saveTunnel call; they differ only in command name.
        sshTunnelService.saveTunnel(c);
        return sshTunnelService.getAllTunnels();
    }

    @CoreCommand(command = "DELETE_SSH_TUNNEL_CONFIG", async = false)
    public List<TunnelConfig> deleteSshTunnelConfig(String sshTunnelConfigId) {
        // A blank id removes nothing and returns the configs straight from coreConfig rather than
        // from the tunnel service.
        if (StringUtils.isBlank(sshTunnelConfigId)) {
            logger.trace("SSHTunnelConfigId is empty");
            return coreConfig.getSshTunnelConfigs();
        }
        sshTunnelService.removeById(sshTunnelConfigId);
        sshTunnelService.getAllTunnels();
        return sshTunnelService.getAllTunnels();
    }

    @CoreCommand(command = "DUPLICATE_SSH_TUNNEL_CONFIG", async = false)
    public List<TunnelConfig> duplicateSshTunnelConfig(String sshTunnelConfigId) {
        if (StringUtils.isBlank(sshTunnelConfigId)) {
            logger.trace("SSHTunnelConfigId is empty");
            return coreConfig.getSshTunnelConfigs();
        }
        // Only the source id is passed; the reply is the full list read after duplicate returns.
        sshTunnelService.duplicate(sshTunnelConfigId);
        return sshTunnelService.getAllTunnels();
    }

    @CoreCommand(command = "GET_SSH_TUNNEL_CONFIGS", async = false)
    public List<TunnelConfig> getSshTunnelConfigs() {
        return sshTunnelService.getAllTunnels();
    }

    @CoreCommand(command = "UPDATE_SSH_TUNNEL_CONFIG", async = true)
    public List<TunnelConfig> updateSshTunnelConfig(TunnelConfig c) {
        sshTunnelService.saveTunnel(c);
        return sshTunnelService.getAllTunnels();
    }

    @CoreCommand(command = "TEST_SSH_SERVER", async = false)
    public TestSshServerResult testSshServer(TestSshServerRequest request) {
        try {
            // Any exception, checked or not, is caught and turned into a failed result carrying
            // its localized message, so this command reports errors in the result instead of
            // throwing.
            String fingerPrint = sshTunnelService.fetchFingerprint(request.host, request.user, request.password, request.port);
            // On success errorMessage is null; on failure fingerprint is null.
            return new TestSshServerResult(true, fingerPrint, null);
        } catch (Exception e) {
            return new TestSshServerResult(false, null, e.getLocalizedMessage());
        }
    }

    public static class TestSshServerRequest implements ModuleTag {
        /**
         * Fields are package-private, unlike the public fields of the other request classes.
         */
        String host;
        String user;
        String password;
        int port;
    }

    public static class TestSshServerResult implements ModuleTag {
        boolean success;
        String fingerprint;
        String errorMessage;

        TestSshServerResult(boolean success, String fingerprint, String errorMessage) {
            this.success = success;
            this.fingerprint = fingerprint;
            this.errorMessage = errorMessage;
        }
    }
}
