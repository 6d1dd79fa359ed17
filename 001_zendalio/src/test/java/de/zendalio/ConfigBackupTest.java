/*
 * Tests that stored configuration survives backup and restore. It covers temp backups written
 * through BackupController, exported instance backups, a restore that meets a scope of an instance
 * that no longer exists, and TempBackupTask obeying the bridge's disable flag. Instance-scoped and
 * module-scoped storage are both built from the same environment, so the values written to them
 * are the ones each backup must bring back.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.vertico.starface.module.core.model.Module;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class ConfigBackupTest {

    private final ModulesHost host = new ModulesHost();
    private final Module own = host.module("Core", 7);
    private final ModuleEnvironment env = host.env(host.instance(own, "Core", true));
    /**
     * The instance context and the module context are separate stores. The temp backup restores
     * both, as the checks after the import show.
     */
    private final PersistentStorage instanceValues = new ModuleContextFactory(env).createContext();
    private final PersistentStorage moduleValues = new ModuleContextFactory(env).createModuleContext();

    @Test
    void tempAndInstanceBackupsRestoreTheStoredValues() throws Exception {
        // The host's Tomcat temp directory, where temp backups go.
        Files.createDirectories(Path.of("/opt/tomcat/temp"));
        BackupController controller = new BackupController(new ConfigBackupService(env), env.getLogger());
        instanceValues.setIfChanged("greeting", "hello");
        moduleValues.setIfChanged("mode", "night");

        controller.createTempBackup();
        List<String> names = controller.getTempBackupNames();
        assertEquals(1, names.size());
        // The plain value must not appear in the written file, so the backup is stored encrypted.
        assertFalse(Files.readString(Path.of("/opt/tomcat/temp", names.get(0))).contains("hello"), "encrypted");
        instanceValues.setIfChanged("greeting", "changed");
        moduleValues.setIfChanged("mode", "day");
        controller.importTempBackup(names.get(0));
        assertEquals("hello", instanceValues.getString("greeting"));
        assertEquals("night", moduleValues.getString("mode"));
        // Deleting the backup leaves the temp listing empty, which the last check in this test and
        // the task test below depend on.
        controller.deleteTempBackup(names.get(0));
        assertTrue(controller.getTempBackupNames().isEmpty());

        String exported = controller.exportInstanceBackup();
        instanceValues.setIfChanged("greeting", "changed");
        controller.importInstanceBackup(exported);
        assertEquals("hello", instanceValues.getString("greeting"));
        // Only the same module can read its backup.
        assertNull(new BackupCipher(UUID.randomUUID().toString()).decrypt(exported));
    }

    @Test
    void restoreSkipsScopesThatNoLongerExist() {
        // A scope of a deleted instance, placed where the restore meets it before MODULE.
        String gone;
        // Retries random UUIDs until a HashMap holding that UUID and MODULE iterates the UUID
        // first. The JSON built next lists the same two keys.
        HashMap<String, Integer> order = new HashMap<>();
        do {
            gone = UUID.randomUUID().toString();
            order.clear();
            order.put(gone, 1);
            order.put("MODULE", 2);
        } while (!order.keySet().iterator().next().equals(gone));
        String json = "{\"" + gone + "\":{\"old\":\"x\"},\"MODULE\":{\"mode\":\"night\"}}";

        // The restore still reports success with the unknown scope present, and the MODULE values
        // are applied.
        assertTrue(new ConfigBackupService(env).restoreBackup(new BackupCipher(own.getId()).encrypt(json), own.getId()));
        assertEquals("night", moduleValues.getString("mode"));
    }

    @Test
    void tempBackupTaskWritesABackupUnlessDisabled() throws Exception {
        Files.createDirectories(Path.of("/opt/tomcat/temp"));
        BackupController controller = new BackupController(new ConfigBackupService(env), env.getLogger());
        // runCommand is called directly, with no scheduling, so the flag is read on this single
        // run.
        env.getBridge().setDisableTempBackup(true);
        new TempBackupTask(env).runCommand();
        assertTrue(controller.getTempBackupNames().isEmpty());
        env.getBridge().setDisableTempBackup(false);
        new TempBackupTask(env).runCommand();
        List<String> names = controller.getTempBackupNames();
        assertEquals(1, names.size());
        controller.deleteTempBackup(names.get(0));
    }
}
