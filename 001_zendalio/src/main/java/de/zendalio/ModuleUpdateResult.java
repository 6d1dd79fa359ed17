/*
 * Reports the outcome of a module upload. A success carries the installed version and module name.
 * A failure carries one of the ERROR_ codes, with version left at 0 and moduleName left null.
 */
package de.zendalio;

@ApiModel
public class ModuleUpdateResult {

    /**
     * ModuleUploader sets one of these codes as the error field on failure.
     */
    public static final String ERROR_INVALID_FILE = "INVALID_FILE";
    public static final String ERROR_MODULE_MISMATCH = "MODULE_MISMATCH";
    public static final String ERROR_INSTALL_FAILED = "INSTALL_FAILED";

    public boolean updated;

    public String error;

    public long version;

    public String moduleName;

    public static ModuleUpdateResult success(long version, String moduleName) {
        ModuleUpdateResult result = new ModuleUpdateResult();
        result.updated = true;
        result.version = version;
        result.moduleName = moduleName;
        return result;
    }

    public static ModuleUpdateResult failure(String error) {
        ModuleUpdateResult result = new ModuleUpdateResult();
        result.updated = false;
        result.error = error;
        return result;
    }
}
