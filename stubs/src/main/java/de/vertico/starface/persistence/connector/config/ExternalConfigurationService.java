/* Stand-in for the PBX host's external (Asterisk) configuration: key/value settings per section, in memory. */
package de.vertico.starface.persistence.connector.config;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

public class ExternalConfigurationService {
    private final Map<ConfigType, Map<String, String>> values = new EnumMap<>(ConfigType.class);

    public Optional<String> getConfigValue(ConfigType type, String key) {
        return Optional.ofNullable(values.getOrDefault(type, Map.of()).get(key));
    }

    public void setConfigValue(ConfigType type, String key, String value) {
        values.computeIfAbsent(type, t -> new HashMap<>()).put(key, value);
    }
}
