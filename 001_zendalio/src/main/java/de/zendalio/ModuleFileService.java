/*
 * Does primitive file work on server folders named by strings that may hold placeholder tokens.
 * resolvePlaceholders expands these tokens to the module's files, download, instance files and
 * temp folders and to the music on hold folder. Move, write and delete resolve the folder first
 * and then join the given name; write and temp-file creation decode Base64 text into the bytes
 * written. The two listing methods share matchesFilter and differ only in returning names or
 * DataFile records built by toFileInfo. isInModuleFolders resolves each placeholder on its own and
 * compares the normalized path against the results.
 */
package de.zendalio;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Neutral file service for primitive server-side file work.
 */
@Component
public class ModuleFileService {

    private final ModuleDirectories directories;
    private final ModuleLogger logger;
    /**
     * Used only for the %MOH_DEFAULT_DIR% token; isInModuleFolders leaves that folder out when
     * this is null.
     */
    private final MusicOnHoldManager musicOnHoldManager;

    @Autowired
    public ModuleFileService(ModuleDirectories directories, ModuleLogger logger, MusicOnHoldManager musicOnHoldManager) {
        this.directories = directories;
        this.logger = logger;
        this.musicOnHoldManager = musicOnHoldManager;
    }

    public void moveFile(Path tempPath, String targetDir, String fileName) throws IOException {
        String resolvedDir = resolvePlaceholders(targetDir);
        Path targetPath = Paths.get(resolvedDir);
        Files.createDirectories(targetPath);
        // REPLACE_EXISTING overwrites a file of the same name in the target folder instead of
        // failing with FileAlreadyExistsException.
        Files.move(tempPath, targetPath.resolve(fileName), StandardCopyOption.REPLACE_EXISTING);
    }

    public void writeDecodedFile(String targetDir, String fileName, String base64EncodedData) throws IOException {
        String resolvedDir = resolvePlaceholders(targetDir);
        Path targetPath = Paths.get(resolvedDir);
        Files.createDirectories(targetPath);
        // The basic Base64 decoder rejects characters outside its alphabet with
        // IllegalArgumentException, which is unchecked and so not covered by the throws clause.
        byte[] decoded = Base64.getDecoder().decode(base64EncodedData.getBytes(StandardCharsets.UTF_8));
        // With no open options Files.write creates the file or truncates an existing one.
        Files.write(targetPath.resolve(fileName), decoded);
    }

    public Path createTempFile(String base64Data) throws IOException {
        return createTempFileWithSuffix(base64Data, null);
    }

    public Path createTempFileWithSuffix(String base64Data, String suffix) throws IOException {
        // A null suffix makes Files.createTempFile use .tmp in the default temp folder; nothing
        // here deletes the file, so that is left to the caller.
        Path path = Files.createTempFile(null, suffix);
        byte[] decoded = Base64.getDecoder().decode(base64Data.getBytes(StandardCharsets.UTF_8));
        Files.write(path, decoded);
        return path;
    }

    public void deleteEntry(String dir, String fileOrDirName) throws IOException {
        Path path = Paths.get(resolvePlaceholders(dir), fileOrDirName);
        // A missing entry is not an error, so deleting the same name twice just returns.
        if (Files.notExists(path)) {
            return;
        }
        if (Files.isDirectory(path)) {
            // Directories are removed recursively together with their contents.
            FileUtils.deleteDirectory(path.toFile());
        } else {
            Files.deleteIfExists(path);
        }
    }

    public List<String> listFileNames(String dir, String pattern, boolean includeDirs) throws IOException {
        // The pattern is compiled before the folder is checked, so an invalid or over-long pattern
        // throws InvalidFileFilterException even for a missing folder; a blank pattern gives a
        // null matcher that matches everything.
        PathMatcher matcher = FileFilters.compileGlob(pattern);
        Path directory = Paths.get(resolvePlaceholders(dir));
        if (!Files.isDirectory(directory)) {
            logger.trace(dir + " is not a directory");
            return new ArrayList<>();
        }
        // Files.list yields only direct entries, not the contents of subfolders;
        // try-with-resources closes the open directory stream.
        try (Stream<Path> paths = Files.list(directory)) {
            return paths.filter(path -> matchesFilter(path, matcher, includeDirs))
                    .map(path -> path.getFileName().toString())
                    .collect(Collectors.toList());
        }
    }

    public List<DataFile> listFiles(String dir, String pattern, boolean includeDirs) throws IOException {
        PathMatcher matcher = FileFilters.compileGlob(pattern);
        Path directory = Paths.get(resolvePlaceholders(dir));
        if (!Files.isDirectory(directory)) {
            logger.trace(dir + " is not a directory");
            return new ArrayList<>();
        }
        try (Stream<Path> paths = Files.list(directory)) {
            return paths.filter(path -> matchesFilter(path, matcher, includeDirs))
                    .map(this::toFileInfo)
                    .collect(Collectors.toList());
        }
    }

    /**
     * Directories are dropped before the pattern is tried, and when they are included they still
     * have to match the pattern by name.
     */
    private boolean matchesFilter(Path path, PathMatcher matcher, boolean includeDirectories) {
        if (path == null) {
            return false;
        }
        if (!includeDirectories && Files.isDirectory(path)) {
            return false;
        }
        return FileFilters.matches(matcher, path);
    }

    /**
     * If attributes cannot be read, the entry is still returned with size 0, lastModified 0 and
     * isDirectory false.
     */
    private DataFile toFileInfo(Path path) {
        String name = path.getFileName().toString();
        String absolutePath = path.toAbsolutePath().toString();

        BasicFileAttributes attrs = readAttributesOrNull(path);
        long size = 0L;
        long lastModified = 0L;
        boolean isDirectory = false;
        if (attrs != null) {
            size = attrs.size();
            lastModified = attrs.lastModifiedTime().to(TimeUnit.MILLISECONDS);
            isDirectory = attrs.isDirectory();
        }

        String permissions = readPermissions(path);
        return new DataFile(name, absolutePath, size, lastModified, isDirectory, permissions);
    }

    /**
     * Replaces every occurrence of each token as plain text, so "%MODULE_DATA_DIR%/reports"
     * becomes the files folder's absolute path followed by /reports; a string without tokens comes
     * back unchanged.
     */
    public String resolvePlaceholders(String path) {
        String resolvedPath = path
                .replace("%MODULE_DATA_DIR%", directories.getFilesDir().getAbsolutePath())
                .replace("%MODULE_DOWNLOAD_DIR%", directories.getDownloadDir().getAbsolutePath())
                .replace("%INSTANCE_DATA_DIR%", directories.getModuleFilesDir().getAbsolutePath())
                .replace("%TEMP%", "/opt/tomcat/temp");
        // The music on hold manager is only consulted when this token is present.
        if (resolvedPath.contains("%MOH_DEFAULT_DIR%")) {
            resolvedPath = resolvedPath.replace("%MOH_DEFAULT_DIR%", musicOnHoldManager.getDirectory());
        }
        return resolvedPath;
    }

    /**
     * Whether the path, made absolute and normalized, lies inside one of the folders the
     * placeholders of resolvePlaceholders name. The music on hold folder counts only when the
     * music on hold manager is there.
     */
    public boolean isInModuleFolders(Path path) {
        // Normalizing removes . and .. steps, so a path like <files>/../x is judged by where it
        // really points, outside the files folder.
        Path normalized = path.toAbsolutePath().normalize();
        // Path.startsWith compares whole name elements, so /a/var/files2 does not count as inside
        // /a/var/files.
        return Stream.of("%MODULE_DATA_DIR%", "%MODULE_DOWNLOAD_DIR%", "%INSTANCE_DATA_DIR%", "%TEMP%", "%MOH_DEFAULT_DIR%")
                .filter(placeholder -> musicOnHoldManager != null || !placeholder.equals("%MOH_DEFAULT_DIR%"))
                .map(placeholder -> Paths.get(resolvePlaceholders(placeholder)).toAbsolutePath().normalize())
                .anyMatch(normalized::startsWith);
    }

    private BasicFileAttributes readAttributesOrNull(Path path) {
        try {
            return Files.readAttributes(path, BasicFileAttributes.class);
        } catch (IOException e) {
            // The failure is only logged, so one unreadable entry does not end the listing.
            logger.logStackTrace(e);
            return null;
        }
    }

    private String readPermissions(Path path) {
        try {
            return PosixFilePermissions.toString(Files.getPosixFilePermissions(path));
        } catch (IOException ex) {
            // Any IOException, a missing file included, reports all nine permission places as
            // unset.
            return "---------";
        }
    }
}
