/*
 * Commands for temporary configuration backups and whole instance backups, each delegating to
 * ConfigBackupService. The two filename-based commands, delete and import of a temporary backup,
 * check their argument first; the rest pass straight through.
 */
package de.zendalio;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BackupController {

    private final ConfigBackupService backupManager;
    private final ModuleLogger logger;

    @Autowired
    public BackupController(ConfigBackupService backupManager, ModuleLogger logger) {
        this.backupManager = backupManager;
        this.logger = logger;
    }

    @CoreCommand(command = "CREATE_TEMP_BACKUP", async = false)
    public void createTempBackup() {
        backupManager.exportBackup();
    }

    @CoreCommand(command = "DELETE_TEMP_BACKUP", async = false)
    public void deleteTempBackup(String filename) {
        // A null, empty or whitespace-only filename is logged and rejected, so deleteBackup is
        // only reached with visible text.
        if (StringUtils.isBlank(filename)) {
            logger.trace("filename is blank");
            throw new ApiException();
        }
        backupManager.deleteBackup(filename);
    }

    @CoreCommand(command = "EXPORT_INSTANCE_BACKUP", async = false)
    public String exportInstanceBackup() {
        return backupManager.exportModuleAndInstance();
    }

    @CoreCommand(command = "GET_TEMP_BACKUP_NAMES", async = false)
    public List<String> getTempBackupNames() {
        return backupManager.listBackups();
    }

    @CoreCommand(command = "IMPORT_INSTANCE_BACKUP", async = false)
    public void importInstanceBackup(String backupId) {
        // Unlike the filename commands, backupId is handed over without a blank check.
        backupManager.restoreCurrentBackup(backupId);
    }

    @CoreCommand(command = "IMPORT_TEMP_BACKUP", async = false)
    public void importTempBackup(String filename) {
        // Same guard as deleteTempBackup: blank names stop here with an ApiException before
        // importBackupFile runs.
        if (StringUtils.isBlank(filename)) {
            logger.trace("filename is blank");
            throw new ApiException();
        }
        backupManager.importBackupFile(filename);
    }
}
