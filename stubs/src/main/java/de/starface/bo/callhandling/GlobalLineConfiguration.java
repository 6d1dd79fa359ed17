/* Stand-in for the PBX host's global line configuration: the prefix that dials out (external prefix). */
package de.starface.bo.callhandling;

import java.util.Optional;

public class GlobalLineConfiguration {
    private final String externalPrefix;

    public GlobalLineConfiguration(String externalPrefix) {
        this.externalPrefix = externalPrefix;
    }

    /** Empty when the host dials out without a prefix. */
    public Optional<String> getExternalPrefix() {
        return Optional.ofNullable(externalPrefix).filter(p -> !p.isEmpty());
    }
}
