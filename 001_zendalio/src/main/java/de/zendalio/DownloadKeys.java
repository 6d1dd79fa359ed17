package de.zendalio;

import de.vertico.starface.servlets.DownloadServlet;
import de.vertico.starface.servlets.IDownloadListener;

import java.io.File;
import java.time.Duration;
import java.util.UUID;

/**
 * Registers files with the host's download route, which serves them at
 * /download/&lt;file name&gt;?key=&lt;key&gt;.
 */
public final class DownloadKeys {

    /** Lifetime of a key made by {@link #generateKey(File)}. */
    private static final Duration DEFAULT_TTL = Duration.ofHours(1);

    /** The module's fixed key for files it always offers (e.g. tell.html); valid until removed. */
    public static final String key = newKey();

    private DownloadKeys() {
    }

    /** A key for an existing file: valid for an hour, usable more than once, the file is kept. */
    public static String generateKey(File file) {
        return generateKey(file, DEFAULT_TTL, false, false, null);
    }

    /**
     * A new key for the file.
     *
     * @param timeToLive how long the key is valid
     * @param once       the key is dropped after the first download
     * @param delete     the file is deleted after it has been served
     * @param listener   told after the download, may be null
     */
    public static String generateKey(File file, Duration timeToLive, boolean once, boolean delete, IDownloadListener listener) {
        String newKey = newKey();
        DownloadServlet.register(newKey, file.getName(), file, System.currentTimeMillis() + timeToLive.toMillis(),
                once, delete, listener);
        return newKey;
    }

    /** Offers the file under the given name (the last part of the download URL) and key, without expiry. */
    public static void download(File file, String name, String downloadKey, boolean once, boolean delete, IDownloadListener listener) {
        DownloadServlet.register(downloadKey, name, file, 0L, once, delete, listener);
    }

    public static void remove(String downloadKey) {
        DownloadServlet.unregister(downloadKey);
    }

    private static String newKey() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
