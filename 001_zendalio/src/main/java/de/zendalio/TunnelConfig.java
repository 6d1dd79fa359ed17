package de.zendalio;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TunnelConfig extends NamedEntity {
    public enum Direction implements ModuleTag {
        L,
        R,
    }

    public static class PortMapping implements ModuleTag {
        /** Sets the address to bind to on the local host for local forwarding / remote host for
         * remote forwarding. */
        String bindAddress = "0.0.0.0";

        /** The host the forwarded connections are sent to */
        String hostname = "localhost";

        /** The local port (local) or the local target port (remote) */
        int localPort;

        /** The remote port (remote) or the port to target (local) */
        int remotePort;

        Direction direction;
    }

    public boolean active;

    /** The remote host name or IP address */
    public String host = "";

    /** The remote host username */
    public String hostUser = "";

    /** The remote host password */
    public String hostPassword = "";

    /** The expected fingerprint of the remote host */
    public String hostFingerprint = "";

    /** The ID of the module responsible for running the tunnel */
    public String responsibleModuleId = ""; // NOSONAR

    /** The remote host SSH port */
    public int hostPort;

    public HealthStatus status;
    public String statusMessage = "";
    public List<PortMapping> portMappings = new ArrayList<>();

    public Map<Integer, Integer> activeForwardingsR = new HashMap<>();
    public Map<Integer, Integer> activeForwardingsL = new HashMap<>();

    @Override
    public String toString() {
        return "(" + (active ? "enabled" : "disabled") + ") " + hostUser + "@" + host + ":" + hostPort + "/" + portMappings;
    }
}
