/*
 * Builds the headers sent with catalog requests. One plain header carries license flags and
 * versions, and one encrypted header describes the server installation. For a non-blank module id,
 * one more encrypted header describes that module. Maps are merged in that order, so a later one
 * would overwrite an equal key. A failure in an encrypted part drops only that header.
 */
package de.zendalio;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class RequestHeaderBuilder {
    @Autowired
    private ModuleInstanceService moduleStore;
    private final ModuleDescriptor systemInfo;
    private final LicenseInfo serverInfo;
    private final SystemInfoProvider licenseInfo;

    @Autowired
    public RequestHeaderBuilder(ModuleDescriptor systemInfo, LicenseInfo serverInfo, SystemInfoProvider licenseInfo) {
        this.systemInfo = systemInfo;
        this.serverInfo = serverInfo;
        this.licenseInfo = licenseInfo;
    }

    public RequestHeaderBuilder(ModuleEnvironment ctx) {
        this.systemInfo = new ModuleDescriptor(ctx);
        this.serverInfo = new LicenseInfo(ctx);
        this.moduleStore = new ModuleInstanceService(ctx);
        this.licenseInfo = new SystemInfoProvider(ctx);
    }

    public Map<String, String> buildHeaders(String moduleId) {
        Map<String, String> headers = new HashMap<>();
        headers.putAll(buildBaseHeaders());
        headers.putAll(buildInstanceHeaders());
        if (StringUtils.isNotBlank(moduleId)) {
            headers.putAll(buildModuleHeaders(moduleId));
        }
        return headers;
    }

    private Map<String, String> buildBaseHeaders() {
        String cloud = licenseInfo.hasCloudLicense() ? "Cloud" : "";
        String nfr = licenseInfo.isNfrLicense() ? "Nfr" : "";
        String version = licenseInfo.getVersion();
        long moduleVersion = systemInfo.getModuleVersion();
        // A cloud license without NFR, platform version V and module abc at 42 give
        // StarfaceCloud/V (abc;42). Without either flag the prefix is just Starface/V.
        String header = String.format("Starface%s%s/%s (%s;%s)",
                cloud, nfr, version, systemInfo.getModuleId(), moduleVersion);
        return Collections.singletonMap(HeaderKeys.HEADER_KEY, header);
    }

    private Map<String, String> buildInstanceHeaders() {
        try {
            // Four values are joined with semicolons and encrypted with the STAT spec, keyed by
            // this module's id. Any exception, including one from the lookups, yields no header.
            String clear = licenseInfo.getServerLicenseKey() + ";" + serverInfo.getMaxUsers() + ";" + licenseInfo.getHardwareId() + ";" + serverInfo.getOrganisation();
            String header = CipherUtil.encrypt(clear, systemInfo.getModuleId(), CipherUtil.CipherSpec.STAT);
            return Collections.singletonMap(HeaderKeys.STAT_INSTANCE_KEY, header);
        } catch (Exception ex) {
            return Collections.emptyMap();
        }
    }

    /**
     * Describes the requested module, but the cipher is still keyed by this module's id. An
     * unknown module or a failure gives no header.
     */
    private Map<String, String> buildModuleHeaders(String moduleId) {
        ModuleInfo info = moduleStore.getModuleInfo(moduleId);
        if (info != null) {
            try {
                String clear = info.id + ";" + info.name + ";" + info.version + ";" + info.activeInstances + ";" + info.vendor;
                String header = CipherUtil.encrypt(clear, systemInfo.getModuleId(), CipherUtil.CipherSpec.STAT);
                return Collections.singletonMap(HeaderKeys.STAT_MODULE_KEY, header);
            } catch (Exception ex) {
            }
        }
        return Collections.emptyMap();
    }

}
