package de.zendalio;

/**
 * One entry of a directory listing as the web app shows it.
 */
@SerializedData
public class DataFile {

    public final String name;
    public final String absPath;
    public final long size;
    public final long lastModified;
    public final boolean isDir;
    /** POSIX permissions like "rw-r--r--". */
    public final String perms;

    public DataFile(String name, String absPath, long size, long lastModified, boolean isDir, String perms) {
        this.name = name;
        this.absPath = absPath;
        this.size = size;
        this.lastModified = lastModified;
        this.isDir = isDir;
        this.perms = perms;
    }
}
