/*
 * Fetches license data from a remote service keyed by this host. updateServicePlan stores service
 * plan info in the config store, and loadOnlineLicenses returns the license key strings bought for
 * this module. Both build the address from a base URL, the normalized server license key or else
 * the hardware id, a path and a fixed suffix. Network and parse failures end in debug log lines
 * rather than exceptions.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URI;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OnlineLicenseLoader {

    // constants; the system property de.zendalio.license.url (ending in '/') points the base address elsewhere
    private static final String baseUrl = CipherUtil.decryptSafe("", "", CipherUtil.CipherSpec.OBF);
    private static final String endpointSuffix = CipherUtil.decryptSafe("", "", CipherUtil.CipherSpec.OBF);

    // fields
    private final LegacyConfigStore servicePlanStore;
    private final ModuleLogger logger;
    private final RequestHeaderBuilder requestConfig;
    private final ModuleDescriptor moduleInfo;
    private final SystemInfoProvider hostInfo;

    // constructor
    @Autowired
    public OnlineLicenseLoader(LegacyConfigStore servicePlanStore, ModuleLogger logger,
                               RequestHeaderBuilder requestConfig, ModuleDescriptor moduleInfo, SystemInfoProvider hostInfo) {
        this.servicePlanStore = servicePlanStore;
        this.logger = logger;
        this.requestConfig = requestConfig;
        this.moduleInfo = moduleInfo;
        this.hostInfo = hostInfo;
    }

    public OnlineLicenseLoader(ModuleEnvironment environment) {
        this.servicePlanStore = environment.getBridge();
        this.logger = environment.getLogger();
        this.requestConfig = new RequestHeaderBuilder(environment);
        this.moduleInfo = new ModuleDescriptor(environment);
        this.hostInfo = new SystemInfoProvider(environment);
    }


    // update service plan
    public void updateServicePlan() {
        // If the server key is null or normalizes to blank, the normalized hardware id is used
        // instead.
        String serverLicenseKey = normalizeName(hostInfo.getServerLicenseKey());
        String serviceEndpointUrl = (
                StringUtils.isNotBlank(serverLicenseKey) ? serverLicenseKey : normalizeName(hostInfo.getHardwareId())
        ) + "/serviceplan" + endpointSuffix;

        JsonNode planInfos;
        try {
            planInfos = JsonUtils.fetchJsonNode(System.getProperty("de.zendalio.license.url", baseUrl) + serviceEndpointUrl);
            servicePlanStore.setServicePlanInfos(planInfos);
        } catch (FileNotFoundException e) {
            logger.debug("No service plan infos: " + serviceEndpointUrl);
            servicePlanStore.clearServicePlanInfos();
        } catch (IOException e) {
            logger.debug("No service plan infos: No network connection");
        } catch (Throwable e) {
            logger.debug("No service plan infos: " + e.getMessage());
            logger.logStackTrace(e);
        }
    }

    // load online licenses
    public List<String> loadOnlineLicenses() {
        String serverLicenseKey = normalizeName(hostInfo.getServerLicenseKey());
        String queryUnit = StringUtils.isNotBlank(serverLicenseKey) ? serverLicenseKey : normalizeName(hostInfo.getHardwareId());

        String moduleIdNormalized = normalizeName(moduleInfo.getModuleId());

        // Example: key "ab12cd" and module id "M-1" give "ab12cd/m1" followed by the suffix.
        String serviceEndpointUrl = queryUnit + "/" + moduleIdNormalized + endpointSuffix;

        List<PurchasedLicense> purchasedLicenses;
        try {
            // The normalized module id is passed along with the request settings to the
            // authenticated fetch.
            purchasedLicenses = JsonUtils.fromUrlWithAuth(
                    URI.create(System.getProperty("de.zendalio.license.url", baseUrl) + serviceEndpointUrl).toURL(),
                    new TypeReference<List<PurchasedLicense>>() {},
                    requestConfig,
                    moduleIdNormalized);
        } catch (FileNotFoundException e) {
            logger.debug("No online license infos: " + serviceEndpointUrl);
            return new LinkedList<>();
        } catch (IOException e) {
            logger.debug("No online license infos: No network connection");
            return new LinkedList<>();
        } catch (JsonOperationException e) {
            logger.debug("No online license infos: Parse exception");
            return new LinkedList<>();
        }

        // Reverses the received order before filtering; entries whose disabledAfter is not after
        // now are dropped.
        Collections.reverse(purchasedLicenses);
        final long now = System.currentTimeMillis();
        return purchasedLicenses.stream()
                .filter(x -> x.getDisabledAfter() > now)
                .map(PurchasedLicense::getLicense)
                .collect(Collectors.toList());
    }

    private String normalizeName(String name) {
        // Null passes through; otherwise every non-alphanumeric character is removed and case
        // lowered, so "AB-12 cd" becomes "ab12cd".
        if (name == null) return null;
        return name.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
    }

}
