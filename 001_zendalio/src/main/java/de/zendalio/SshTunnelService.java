/*
 * Manages SSH tunnels with JSch and shares their state with other modules in the same runtime.
 * Tunnel configs are persisted through LegacyConfigStore. Open Sessions and a JSON copy of each
 * config live in two ConcurrentHashMaps held in system-scope variables, keyed by config id and
 * shared by every instance. saveTunnel persists a config, reconnects or disconnects it and
 * republishes its JSON; connectTunnel builds or reuses a session through getOrCreateSession,
 * checks the host fingerprint, applies the port mappings and records status and active
 * forwardings. runWatchdog reconnects this module's active tunnels whose session is missing or
 * dead.
 */
package de.zendalio;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.HostKeyRepository;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UserInfo;

import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SshTunnelService extends EntityStore {
    /**
     * System-scope key of the shared map from config id to open Session.
     */
    private static final String SESSION_MAP_KEY = "SSH_ID2SESSION_MAP";
    /**
     * System-scope key of the shared map from config id to the config's JSON, which lets other
     * modules list tunnels they are not responsible for.
     */
    private static final String CONFIG_MAP_KEY = "SSH_ID2SSH_CONFIG_MAP";
    private final LegacyConfigStore settings;
    private final ModuleLogger logger;
    private final String moduleId;
    private final ConcurrentHashMap<String, Session> sessions;
    private final ConcurrentHashMap<String, String> configs;

    @Autowired
    public SshTunnelService(LegacyConfigStore settings, ModuleLogger logger, ModuleDescriptor moduleDescriptor) {
        super("SSH", TunnelConfig::new);
        this.settings = settings;
        this.logger = logger;
        this.moduleId = moduleDescriptor.getModuleId();
        // computeIfAbsent creates each map once; later instances, from either constructor, get the
        // same map object.
        this.sessions = (ConcurrentHashMap<String, Session>) ModuleRuntime.getSystemScopeVariables().computeIfAbsent(SESSION_MAP_KEY,
                t -> new ConcurrentHashMap<>());
        this.configs = (ConcurrentHashMap<String, String>) ModuleRuntime.getSystemScopeVariables().computeIfAbsent(CONFIG_MAP_KEY,
                t -> new ConcurrentHashMap<>());
    }

    public SshTunnelService(ModuleEnvironment env) {
        super("SSH", TunnelConfig::new);
        this.settings = new LegacyConfigStore(env);
        this.logger = env.getLogger();
        this.moduleId = new ModuleDescriptor(env).getModuleId();
        this.sessions = (ConcurrentHashMap<String, Session>) ModuleRuntime.getSystemScopeVariables().computeIfAbsent(SESSION_MAP_KEY,
                t -> new ConcurrentHashMap<>());
        this.configs = (ConcurrentHashMap<String, String>) ModuleRuntime.getSystemScopeVariables().computeIfAbsent(CONFIG_MAP_KEY,
                t -> new ConcurrentHashMap<>());
    }

    @Override
    public List<TunnelConfig> getAll() {
        // Returns the configs persisted in the settings store; the shared JSON map is not
        // consulted.
        return settings.getSshTunnelConfigs();
    }

    @Override
    public void setAll(List list) {
        settings.setSshTunnelConfigs(list);
        // Each saved config is also republished to the shared JSON map, so other instances see the
        // new state.
        list.forEach(e -> storeTunnel((TunnelConfig) e));
    }

    public void saveTunnel(TunnelConfig config) {
        // A blank id marks a new config for the store to add; any other id updates the stored one.
        if (StringUtils.isBlank(config.id)) {
            super.add(config);
        } else {
            super.update(config);
        }
        if (config.active) {
            // Disconnecting first closes any old session, so the reconnect uses the current host,
            // credentials and mappings.
            disconnectTunnel(config);
            connectTunnel(config);
        } else {
            disconnectTunnel(config);
        }
        // The JSON copy is refreshed last, after connect or disconnect has written status and
        // forwardings into the same object.
        storeTunnel(config);
    }

    @Override
    public void removeById(String id) {
        // The tunnel is disconnected while its config can still be looked up, then removed from
        // the store and from the shared JSON map.
        disconnectTunnel((TunnelConfig) findById(id));
        super.removeById(id);
        configs.remove(id);
    }

    @Override
    public void removeAllById(List ids) {
        ids.forEach(e -> removeById((String) e));
    }

    public void startOwnTunnels() {
        startTunnels(true);
    }

    public void startTunnels(boolean onlyOwn) {
        // Only active configs start; with onlyOwn, also only those whose responsibleModuleId
        // equals this module's id.
        getAll()
                .stream()
                .filter(tunnelConfig -> tunnelConfig.active && (!onlyOwn || this.moduleId.equals(tunnelConfig.responsibleModuleId)))
                .forEach(tunnelConfig -> {
                    logger.debug("Starting SSH reverse tunnel " + tunnelConfig);
                    connectTunnel(tunnelConfig);
                });
    }

    public void stopOwnTunnels() {
        stopTunnels(true);
    }

    public void stopTunnels(boolean onlyOwn) {
        // There is no active filter here, so sessions of tunnels already marked inactive are
        // closed as well.
        getAll()
                .stream()
                .filter(tunnelConfig -> !onlyOwn || this.moduleId.equals(tunnelConfig.responsibleModuleId))
                .forEach(tunnelConfig -> {
                    logger.debug("Stopping SSH reverse tunnel " + tunnelConfig);
                    disconnectTunnel(tunnelConfig);
                });
    }

    public String fetchFingerprint(String sshHost, String sshUser, String sshPw, int sshPort) throws Exception {
        Session tmp = null;
        try {
            JSch jsch = new JSch();
            // A throwaway session with host-key checking off, used only to read the server key's
            // fingerprint; finally disconnects it whether or not connect succeeded.
            tmp = jsch.getSession(sshUser, sshHost, sshPort);
            tmp.setTimeout((int) TimeUnit.SECONDS.toMillis(5));
            tmp.setConfig("StrictHostKeyChecking", "no");
            // A decryption failure propagates to the caller here, unlike in getOrCreateSession,
            // which falls back to the stored value.
            tmp.setPassword(CipherUtil.decrypt(sshPw, sshHost, CipherUtil.CipherSpec.FRONTEND));
            tmp.connect();
            // connect throws on failure, so null is returned only if it returns without a
            // connection.
            if (!tmp.isConnected()) {
                return null;
            }
            return tmp.getHostKey().getFingerPrint(jsch);
        } finally {
            if (tmp != null) {
                tmp.disconnect();
            }
        }
    }

    public boolean isTunnelAlive(String tunnelConfigId) {
        // The entity returned by findById is cast, so the stored entity must be a TunnelConfig.
        return isConnectionAlive((TunnelConfig) findById(tunnelConfigId));
    }

    public boolean isConnectionAlive(TunnelConfig config) {
        Session session = null;
        try {
            // With forConnect=false no session is created for an unknown id, and any lookup error
            // counts as no session.
            session = getOrCreateSession(config, false);
        } catch (Exception e) {
            // noop
        }
        if (session == null) {
            logger.debug("Tunnel has not been activated (yet).");
            return false;
        }
        if (!session.isConnected()) {
            logger.error("Tunnel is disconnected.");
            // A dead session is closed and dropped from the shared map, so the next connectTunnel
            // builds a fresh one instead of reusing it.
            session.disconnect();
            sessions.remove(config.id);
            return false;
        } else {
            logger.trace("Tunnel is connected. Sending keep-alive.");
            try {
                // A connected session that cannot send the keep-alive is reported as not alive.
                session.sendKeepAliveMsg();
                return true;
            } catch (Exception e) {
                logger.logStackTrace(e);
            }
        }
        return false;
    }

    public void runWatchdog() {
        logger.trace("Running SSH tunnel watchdog for module " + moduleId);
        getAll()
                .stream()
                .filter(tunnelConfig -> tunnelConfig.active && moduleId.equals(tunnelConfig.responsibleModuleId))
                .forEach(tunnelConfig -> {
                    logger.trace("Checking tunnel " + tunnelConfig);
                    // Example: for a dropped session isConnectionAlive removes it and returns
                    // false, and connectTunnel then creates and connects a new one.
                    if (!isConnectionAlive(tunnelConfig)) {
                        logger.error("Restarting tunnel " + tunnelConfig);
                        connectTunnel(tunnelConfig);
                    }
                });
    }

    public Map<Integer, Integer> getRemoteForwardings(Session session) throws JSchException {
        if (session == null) {
            return Collections.emptyMap();
        }
        Map<Integer, Integer> res = new HashMap<>();
        Arrays.stream(session.getPortForwardingR()).forEach(fwd -> {
            // Each remote forwarding string is split on colons; the third field becomes the key
            // and the first the value, so "8022:localhost:22" yields 22 -> 8022.
            String[] fwdSplit = fwd.split(":");
            res.put(Integer.parseInt(fwdSplit[2]), Integer.parseInt(fwdSplit[0]));
        });
        return res;
    }

    public Map<Integer, Integer> getRemoteForwardingsById(String tunnelConfigId) {
        return getRemoteForwardings((TunnelConfig) findById(tunnelConfigId));
    }

    public Map<Integer, Integer> getRemoteForwardings(TunnelConfig config) {
        try {
            // The lookup never creates a session; an unknown tunnel or any error yields an empty
            // map.
            return getRemoteForwardings(getOrCreateSession(config, false));
        } catch (Exception e) {
            logger.errorException(e);
            return Collections.emptyMap();
        }
    }

    public Map<Integer, Integer> getLocalForwardings(Session session) throws JSchException {
        if (session == null) {
            return Collections.emptyMap();
        }
        Map<Integer, Integer> res = new HashMap<>();
        logger.debug("PORT FORWARDING L: " + Arrays.toString(session.getPortForwardingL()));
        Arrays.stream(session.getPortForwardingL()).forEach(fwd -> {
            // Here the first field is the key and the third the value, so "15432:db:5432" yields
            // 15432 -> 5432.
            String[] fwdSplit = fwd.split(":");
            res.put(Integer.parseInt(fwdSplit[0]), Integer.parseInt(fwdSplit[2]));
        });
        return res;
    }

    public Map<Integer, Integer> getLocalForwardingsById(String tunnelConfigId) {
        return getLocalForwardings((TunnelConfig) findById(tunnelConfigId));
    }

    public Map<Integer, Integer> getLocalForwardings(TunnelConfig config) {
        try {
            return getLocalForwardings(getOrCreateSession(config, false));
        } catch (Exception e) {
            logger.errorException(e);
            return Collections.emptyMap();
        }
    }

    public void connectTunnel(TunnelConfig tunnelConfig) {
        try {
            Session session = getOrCreateSession(tunnelConfig, true);
            // Locking the session object keeps two callers from connecting it or mapping ports on
            // it at the same time.
            synchronized (session) {
                if (!session.isConnected()) {
                    logger.debug("Connecting SSH tunnel " + tunnelConfig);
                    session.connect(); // jsch will throw an exception if it cannot connect or authenticate
                }

                // Jsch will also throw an exception if there's no connection, so no need to wrap it in another
                // if-clause. We'll check here anyway.
                if (session.isConnected()) {
                    String confFingerprint = session.getHostKey().getFingerPrint(new JSch());
                    logger.debug("Connected! " + confFingerprint);

                    // Set fingerprint if it wasn't set yet
                    if (tunnelConfig.hostFingerprint.isEmpty()) {
                        // An empty expected fingerprint lets applyHostKeyVerification accept the
                        // first server key, and its fingerprint is pinned here so later connects
                        // must match it.
                        tunnelConfig.hostFingerprint = confFingerprint;
                    }
                    // Check fingerprint match
                    if (!tunnelConfig.hostFingerprint.isEmpty() && !tunnelConfig.hostFingerprint.equals(confFingerprint)) {
                        session.disconnect();
                        throw new JSchException(
                                "Fingerprint mismatch! Either a man-in-the-middle attack or an incorrect fingerprint");
                    }

                    // Apply forwarding settings
                    setStatus(tunnelConfig, HealthStatus.up);
                    // setStatus(up) ran before the mappings because it clears statusMessage and
                    // the forwarding maps; mapping errors appended afterwards therefore survive.
                    tunnelConfig.portMappings.forEach(portMapping -> {
                        try {
                            String hostname = StringUtils.defaultIfEmpty(portMapping.hostname, "localhost");
                            String bindAddress = StringUtils.defaultIfEmpty(portMapping.bindAddress, "127.0.0.1");
                            int localPort = portMapping.localPort;
                            int remotePort = portMapping.remotePort;

                            switch (portMapping.direction) {
                                case L:
                                    logger.debug(" - L:" + "Mapping local port " + localPort + " to remote port " + remotePort
                                            + " on host " + hostname);
                                    // L: this side listens on bindAddress:localPort and traffic
                                    // goes through the server to hostname:remotePort.
                                    session.setPortForwardingL(bindAddress, localPort, hostname, remotePort);
                                    break;
                                case R:
                                    logger.debug(" - R:" + "Mapping local port " + localPort + " to remote port " + remotePort);
                                    // R: the server listens on bindAddress:remotePort and traffic
                                    // comes back to hostname:localPort on this side.
                                    session.setPortForwardingR(bindAddress, remotePort, hostname, localPort);
                                default:
                                    break;
                            }
                        } catch (JSchException e) {
                            // A failed mapping downgrades the status to warning and appends its
                            // message, and the remaining mappings are still tried.
                            tunnelConfig.status = HealthStatus.warning;
                            tunnelConfig.statusMessage =
                                    String.join("\n", tunnelConfig.statusMessage, e.getLocalizedMessage()).trim();
                            logger.errorException(e);
                        }
                    });

                    // Forwardings are read from the live session after all mappings; super.update
                    // persists them without going through this class's update override and its
                    // reconnect.
                    tunnelConfig.activeForwardingsL = getLocalForwardings(session);
                    tunnelConfig.activeForwardingsR = getRemoteForwardings(session);
                    super.update(tunnelConfig);

                    logger.debug("Active Forwardings R: " + Arrays.toString(session.getPortForwardingR()));
                    logger.debug("Active Forwardings L: " + Arrays.toString(session.getPortForwardingL()));
                } else {
                    logger.debug("Connection failure!");
                    setStatus(tunnelConfig, HealthStatus.error, "Verbindung konnte nicht aufgebaut werden");
                }
            }
        } catch (JSchException e) {
            logger.errorException(e);
            // Connect, authentication and fingerprint failures end here and mark the tunnel as
            // error with the exception text.
            setStatus(tunnelConfig, HealthStatus.error, "Fehler beim Verbindungsaufbau: " + e.getLocalizedMessage());
        }
    }

    public Session getOrCreateSession(TunnelConfig config, boolean forConnect) throws JSchException {
        // The class-wide lock serializes session lookup and replacement with disconnectTunnel,
        // which takes the same lock.
        synchronized (SshTunnelService.class) {
            if (config == null || config.host == null) {
                return null;
            }
            // With forConnect=false the mapping function returns null, which ConcurrentHashMap
            // does not store, so the result stays null for unknown ids.
            Session session = sessions.computeIfAbsent(config.id, t -> {
                try {
                    return forConnect ? new JSch().getSession(config.hostUser, config.host, config.hostPort) : null;
                } catch (JSchException e) {
                    throw new RuntimeException(e);
                }
            });
            if (session != null) {
                // Check if the host assigned to this tunnel config has changed
                if (!config.host.equals(session.getHost())
                        || config.hostPort != session.getPort()
                        || !config.hostUser.equals(session.getUserName())) {
                    logger.debug("Existing session with different settings detected. Restart tunnel...");
                    disconnectTunnel(config);
                    try {
                        session = new JSch().getSession(config.hostUser, config.host, config.hostPort);
                    } catch (JSchException e) {
                        throw new RuntimeException(e);
                    }
                    sessions.put(config.id, session);
                }
                // These settings are reapplied on every call, to new and cached sessions alike; 60
                // s and 5 s are given in milliseconds.
                session.setServerAliveInterval((int) TimeUnit.SECONDS.toMillis(60));
                session.setDaemonThread(true);
                session.setTimeout((int) TimeUnit.SECONDS.toMillis(5));
                applyHostKeyVerification(session, config);
                // Fall back to the stored value if it cannot be decrypted
                try {
                    session.setPassword(CipherUtil.decrypt(config.hostPassword, config.host, CipherUtil.CipherSpec.FRONTEND));
                } catch (Exception e) {
                    session.setPassword(config.hostPassword);
                    logger.errorException(e);
                }
            }

            return session;
        }
    }

    private void applyHostKeyVerification(Session session, TunnelConfig config) {
        // Strict checking makes JSch reject any key that the repository does not report as OK.
        session.setConfig("StrictHostKeyChecking", "yes");
        session.setHostKeyRepository(new HostKeyRepository() {
            @Override
            public int check(String host, byte[] key) {
                // With no expected fingerprint any key is accepted; otherwise the fingerprint
                // computed from the presented key must equal it, and a mismatch or error returns
                // CHANGED.
                String expected = config.hostFingerprint;
                if (expected == null || expected.isEmpty()) {
                    return OK;
                }
                try {
                    return expected.equals(new HostKey(host, key).getFingerPrint(new JSch())) ? OK : CHANGED;
                } catch (JSchException e) {
                    return CHANGED;
                }
            }

            // The repository keeps no keys: additions and removals are ignored and lookups return
            // empty arrays, so the config's fingerprint is the only reference.
            @Override
            public void add(HostKey hostkey, UserInfo ui) {
            }

            @Override
            public void remove(String host, String type) {
            }

            @Override
            public void remove(String host, String type, byte[] key) {
            }

            @Override
            public String getKnownHostsRepositoryID() {
                return "";
            }

            @Override
            public HostKey[] getHostKey() {
                return new HostKey[0];
            }

            @Override
            public HostKey[] getHostKey(String host, String type) {
                return new HostKey[0];
            }
        });
    }

    public void disconnectTunnel(TunnelConfig config) {
        synchronized (SshTunnelService.class) {
            logger.debug("Terminating config " + config);
            if (config != null) {
                // computeIfPresent removes the entry when the function returns null, so
                // disconnecting also forgets the session.
                sessions.computeIfPresent(config.id, (key, session) -> {
                    logger.debug("Disconnecting...");
                    session.disconnect();
                    return null;
                });
                // A null status clears the status, message and forwardings of the stored config.
                setStatus(config, null);
            }
        }
    }

    private void setStatus(TunnelConfig tunnelConfig, HealthStatus status) {
        setStatus(tunnelConfig, status, "");
    }

    private void setStatus(TunnelConfig tunnelConfig, HealthStatus status, String message) {
        // The active flag is re-read from the store so an in-memory copy cannot override it; an
        // inactive tunnel gets a null status and an empty message here.
        tunnelConfig.active = ((TunnelConfig) super.findById(tunnelConfig.id)).active;
        tunnelConfig.activeForwardingsL = Collections.emptyMap();
        tunnelConfig.activeForwardingsR = Collections.emptyMap();
        tunnelConfig.statusMessage = tunnelConfig.active ? message : "";
        tunnelConfig.status = tunnelConfig.active ? status : null;
        super.update(tunnelConfig);
    }

    public List<TunnelConfig> getStoredTunnels() {
        return loadStoredTunnels(false);
    }

    public List<TunnelConfig> loadStoredTunnels(boolean foreignOnly) {
        List<TunnelConfig> res = new ArrayList<>();
        // Entries that fail to parse are logged and skipped.
        configs.values().forEach(json -> {
            try {
                TunnelConfig tunnelConfig = JsonUtils.fromJson(json, TunnelConfig.class);
                if (tunnelConfig != null) {
                    // With foreignOnly, configs this module is responsible for are excluded.
                    if (!foreignOnly) {
                        res.add(tunnelConfig);
                    } else if (!this.moduleId.equals(tunnelConfig.responsibleModuleId)) {
                        res.add(tunnelConfig);
                    }
                }
            } catch (Exception e) {
                logger.errorException(e);
            }
        });
        return res;
    }

    public List<TunnelConfig> getAllTunnels() {
        List<TunnelConfig> res = new ArrayList<>();
        res.addAll(getAll());
        // Configs from the settings store are followed by shared entries that other modules are
        // responsible for.
        res.addAll(loadStoredTunnels(true));
        return res;
    }

    private void storeTunnel(TunnelConfig config) {
        try {
            configs.put(config.id, JsonUtils.toJson(config));
        } catch (JsonOperationException e) {
            logger.errorException(e);
        }
    }

    public void storeAllTunnels() {
        // Synchronizing on the TunnelConfig class serializes bulk republishing among callers of
        // this method.
        synchronized (TunnelConfig.class) {
            getAll().forEach(this::storeTunnel);
        }
    }

    public void clearOwnStoredTunnels() {
        // ConcurrentHashMap entry-set iterators support remove, so entries can be dropped while
        // iterating; unparsable entries stay in place.
        Iterator<Map.Entry<String, String>> iter = configs.entrySet().iterator();
        while (iter.hasNext()) {
            try {
                TunnelConfig config = JsonUtils.fromJson(iter.next().getValue(), TunnelConfig.class);
                if (config != null && StringUtils.equals(this.moduleId, config.responsibleModuleId)) {
                    iter.remove();
                }
            } catch (Exception e) {
                // Safely ignore
            }
        }
    }

    @Override
    public void update(NamedEntity config) {
        // Updates go through saveTunnel, so updating a config also reconnects or disconnects it;
        // code inside this class calls super.update to persist without that.
        saveTunnel((TunnelConfig) config);
    }
}
