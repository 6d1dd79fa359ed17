/*
 * Packs the compiled classes under de/zendalio, taken from the directory ModuleMain was loaded
 * from, into a jar file for tests, and cleanRepo deletes a module's folder from the module
 * repository.
 */
package de.zendalio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/** Builds a backend jar of the module's compiled classes (de/zendalio only, as the module build does) for tests. */
final class BackendJars {

    private BackendJars() {
    }

    static File build(File target) throws Exception {
        // The class output must be a directory, because the next step walks de/zendalio inside it.
        Path classes = Path.of(ModuleMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes.resolve("de/zendalio"))) {
            // Sorting puts each directory before its contents and gives the same entry order on
            // every build.
            files = walk.sorted().toList();
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target))) {
            // Added by hand because the walk starts at de/zendalio, which gives no entry for its
            // parent.
            zip.putNextEntry(new ZipEntry("de/"));
            for (Path file : files) {
                // Entry names always use '/' whatever the platform separator, and directories get
                // a trailing slash.
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                zip.putNextEntry(new ZipEntry(Files.isDirectory(file) ? name + "/" : name));
                if (Files.isRegularFile(file)) {
                    Files.copy(file, zip);
                }
            }
        }
        return target;
    }

    /** Removes what a test put into the module repository. */
    static void cleanRepo(String moduleId) throws IOException {
        FileUtils.deleteDirectory(new File(ModuleLauncher.REPO_ROOT + moduleId));
    }
}
