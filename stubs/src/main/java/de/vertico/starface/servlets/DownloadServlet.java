/* Stand-in for the PBX host's download servlet: serves registered files at /download/<name>?key=<key>. */
package de.vertico.starface.servlets;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DownloadServlet extends HttpServlet {

    /** Mount path of this servlet in the host's web application. */
    public static final String MAPPING = "/download/*";

    private record Entry(String name, File file, long expiresAt, boolean once, boolean delete, IDownloadListener listener) {
    }

    /** The host keeps its download keys in memory. */
    private static final Map<String, Entry> DOWNLOADS = new ConcurrentHashMap<>();

    /** Registers a file under a key; expiresAt 0 means it never expires. */
    public static void register(String key, String name, File file, long expiresAt, boolean once, boolean delete,
            IDownloadListener listener) {
        DOWNLOADS.put(key, new Entry(name, file, expiresAt, once, delete, listener));
    }

    public static void unregister(String key) {
        DOWNLOADS.remove(key);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String key = req.getParameter("key");
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
        Entry entry = key == null ? null : DOWNLOADS.get(key);
        if (entry != null && entry.expiresAt() > 0 && entry.expiresAt() < System.currentTimeMillis()) {
            DOWNLOADS.remove(key);
            entry = null;
        }
        if (entry == null || !entry.name().equals(name) || !entry.file().isFile()) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND);
            return;
        }
        if (entry.once()) {
            DOWNLOADS.remove(key);
        }
        resp.setContentType("application/octet-stream");
        resp.setHeader("Content-Disposition", "attachment; filename=\"" + entry.file().getName() + "\"");
        resp.setContentLengthLong(entry.file().length());
        Files.copy(entry.file().toPath(), resp.getOutputStream());
        resp.flushBuffer();
        if (entry.delete()) {
            Files.deleteIfExists(entry.file().toPath());
        }
        if (entry.listener() != null) {
            entry.listener().downloadFinished(entry.file());
        }
    }
}
