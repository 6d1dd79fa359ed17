package de.zendalio;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Reads the Linux hostname from /proc; returns an empty string if it cannot be read.
 */
public final class HostnameReader {

    private static final File HOSTNAME_FILE = new File("/proc/sys/kernel/hostname");

    private HostnameReader() {
    }

    /**
     * Trimming drops the trailing newline. Only IOException is caught, so a missing file, such as
     * on a non-Linux host, gives "".
     */
    public static String readHostname() {
        try {
            return StringUtils.trimToEmpty(FileUtils.readFileToString(HOSTNAME_FILE, StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            return "";
        }
    }
}
