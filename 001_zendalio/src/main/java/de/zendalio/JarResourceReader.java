/*
 * Reads entries of the JAR holding this class, loading a properties entry or an entry's timestamp,
 * logging failures and returning a sentinel instead of throwing.
 */
package de.zendalio;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class JarResourceReader {

    private final ModuleLogger logger;

    @Autowired
    public JarResourceReader(ModuleLogger logger) {
        this.logger = logger;
    }

    public Properties readJarProperties(String filePath) {
        try {
            // If the code source is a directory rather than a JAR, opening it fails and null is
            // returned.
            String jarPath = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toString();

            try (JarFile jar = new JarFile(jarPath)) {
                JarEntry entry = jar.getJarEntry(filePath);
                if (entry != null) {
                    try (InputStream inputStream = jar.getInputStream(entry)) {
                        Properties properties = new Properties();
                        properties.load(inputStream);
                        return properties;
                    }
                } else {
                    // A missing entry is logged and falls through to the null return, like any
                    // caught exception.
                    logger.error("Properties file does not exist in the JAR.");
                }
            }
        } catch (Exception e) {
            logger.errorException(e);
        }
        return null;
    }

    public long getJarEntryTime(String filePath) {
        try {
            String jarPath = Paths.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).toString();

            try (JarFile jar = new JarFile(jarPath)) {
                JarEntry entry = jar.getJarEntry(filePath);
                if (entry != null) {
                    // Time in milliseconds since the epoch, or -1 when the entry records none.
                    return entry.getTime();
                }
            }
        } catch (Exception e) {
            logger.errorException(e);
        }
        // Also -1 for a missing entry or any failure, so callers can't tell these cases apart.
        return -1;
    }
}
