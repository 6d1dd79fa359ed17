package de.zendalio;

import com.starface.pbx.staticutils.SystemUtils;

import java.io.File;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Gives access to the most common directories a module needs.
 * These methods do not check if the directories exist or can be accessed.
 */
@Component
public class ModuleDirectories {
    private final ModuleDescriptor descriptor;

    /**
     * Used by Spring dependency injection.
     */
    @Autowired
    public ModuleDirectories(ModuleDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Used outside Spring. It builds its own descriptor from the environment.
     */
    public ModuleDirectories(ModuleEnvironment environment) {
        this.descriptor = new ModuleDescriptor(environment);
    }

    /**
     * Gets the base directory of this module.
     * @return The base directory of this module.
     */
    public File getBaseDir() {
        return descriptor.getBaseLocation().getDir();
    }

    /**
     * Gets the temporary directory of this module.
     * @return The temporary directory of this module.
     */
    public File getTempDir() {
        // The path is relative to the base location. With base "/m", this is "/m/var/temp".
        return new File(getBaseDir(), "var/temp");
    }

    /**
     * Gets the files directory of this module.
     * @return The files directory of this module.
     */
    public File getFilesDir() {
        return new File(getBaseDir(), "var/files");
    }

    /**
     * Gets the download directory of this module below the web application root.
     * @return The download directory.
     */
    public File getDownloadDir() {
        // Example: "<webroot>/downloads/moduledata/<moduleId>". The directory is per module id,
        // under the shared web root.
        return new File(getWebAppRootDir(), "downloads/moduledata/" + descriptor.getModuleId());
    }

    /**
     * Gets the fp directory of this module below the web application root.
     * @return The fp directory.
     */
    public File getFpDir() {
        return new File(getWebAppRootDir(), "fp/" + descriptor.getShortModuleId());
    }

    /**
     * Gets the resources directory of this module.
     * @return The resources directory.
     */
    public File getResDir() {
        return new File(getBaseDir(), "res");
    }

    /**
     * Gets the root directory of the module.
     * @return The root directory of the module.
     */
    public File getModuleRootDir() {
        return descriptor.getRootLocation().getDir();
    }

    /**
     * Gets the files directory below the root directory of the module.
     * @return The files directory below the module root.
     */
    public File getModuleFilesDir() {
        // Same "var/files" layout as getFilesDir, but under the root location. The two differ only
        // when the base and root locations differ.
        return new File(getModuleRootDir(), "var/files");
    }

    /**
     * Gets the root directory of the Starface web application.
     * @return The root directory of the web application.
     */
    public File getWebAppRootDir() {
        // A static lookup, so it is the same for every module.
        return SystemUtils.getWebAppRootDir();
    }
}
