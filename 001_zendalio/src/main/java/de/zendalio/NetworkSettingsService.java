/*
 * Reads and writes SIP network settings. The external IP and the NAT mode are stored as the SIP
 * configuration keys "externip" and "nat" in the external configuration service, while the
 * hostname and the IPv4 addresses come from the host. getNetworkInfo gathers all of these into one
 * NetworkInfo. Setting an external IP also switches NAT on.
 */
package de.zendalio;

import de.vertico.starface.helpers.network.LocalNetworkInterfaceComponent;
import de.vertico.starface.persistence.connector.config.ConfigType;
import de.vertico.starface.persistence.connector.config.ExternalConfigurationService;

import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NetworkSettingsService {
    private final ExternalConfigurationService configService;
    private final LocalNetworkInterfaceComponent networkInterface;

    @Autowired
    public NetworkSettingsService(ExternalConfigurationService configService,
                                  LocalNetworkInterfaceComponent networkInterface) {
        this.configService = configService;
        this.networkInterface = networkInterface;
    }

    public NetworkInfo getNetworkInfo() {
        var info = new NetworkInfo();
        info.hostname = this.getHostname();
        info.externalIp = this.getExternalIp();
        info.nat = isNatEnabled();

        // Addresses from the false call are reported as ips, and only those the true call adds on
        // top become ngnIps. For example, false gives [A] and true gives [A, B], so ngnIps is [B].
        // removeAll changes the list from the true call, so that list must be modifiable.
        var internalIps = networkInterface.getIPv4AddressesAsStrings(false);
        var allIps = networkInterface.getIPv4AddressesAsStrings(true);
        allIps.removeAll(internalIps);

        info.ips = internalIps;
        info.ngnIps = allIps;
        return info;
    }

    public String getHostname() {
        return HostnameReader.readHostname();
    }

    public String getExternalIp() {
        // A missing, blank or whitespace-only value yields the empty string; any other value is
        // returned trimmed.
        return this.configService.getConfigValue(ConfigType.SIP, "externip")
                .map(StringUtils::trimToEmpty)
                .filter(Predicate.not(StringUtils::isBlank))
                .orElse("");
    }

    public void setExternalIp(String externalIp) {
        this.configService.setConfigValue(ConfigType.SIP, "externip", externalIp);
        // Storing an external IP always forces NAT on as well, even if it was switched off before.
        this.setNat(true);
    }

    public void setNat(boolean enable) {
        this.configService.setConfigValue(
            ConfigType.SIP,
            "nat",
            enable ? "force_rport,comedia" : "no"
        );
    }

    /**
     * NAT counts as enabled when the "nat" key exists with any value other than "no" in any letter
     * case. A missing key means disabled, while "force_rport,comedia" or any other text reads as
     * enabled.
     */
    private boolean isNatEnabled() {
        return this.configService.getConfigValue(ConfigType.SIP, "nat")
            .filter(Predicate.not(val -> StringUtils.equalsIgnoreCase("no", val)))
            .isPresent();
    }

    @ApiModel
    public static class NetworkInfo {
        public String hostname;
        public String externalIp;
        public boolean nat;
        /**
         * The empty defaults keep both lists non-null until getNetworkInfo replaces them.
         */
        public List<String> ips = Collections.emptyList();
        public List<String> ngnIps = Collections.emptyList();
    }

}
