/* Stand-in for the PBX host's call service: the global line configuration the host was set up with. */
package de.starface.bo.callhandling;

public class CallService {
    private final GlobalLineConfiguration globalLineConfiguration;

    public CallService(GlobalLineConfiguration globalLineConfiguration) {
        this.globalLineConfiguration = globalLineConfiguration;
    }

    public GlobalLineConfiguration getGlobalLineConfiguration() {
        return globalLineConfiguration;
    }
}
