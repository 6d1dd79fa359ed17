package de.zendalio;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Computes the installation id: a hash of the module instance and the system it runs on.
 */
@Component
public class FingerprintBuilder {
    private final ModuleDescriptor moduleInfo;
    private final SystemInfoProvider hostInfo;

    @Autowired
    public FingerprintBuilder(ModuleEnvironment moduleEnvironment) {
        this.moduleInfo = new ModuleDescriptor(moduleEnvironment);
        this.hostInfo = new SystemInfoProvider(moduleEnvironment);
    }

    public String computeFingerprint() {
        String source = moduleInfo.getModuleInstanceId() + ";" + hostInfo.getServerLicenseKey() + ";" + hostInfo.getHardwareId();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(StandardCharsets.UTF_8));
            return new String(Hex.encodeHex(digest)).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
