/*
 * Saves and restores the module's persisted settings as files in a fixed temp directory, named
 * with a prefix plus the module instance id. Export reads each scope's storage context into a map
 * of scope to variable to value. It serialises that map as JSON and passes it through a cipher
 * keyed by the module id. Restore reverses these steps and writes values back only into scopes the
 * module still has. File operations log IO errors and return empty results or nothing instead of
 * throwing.
 */
package de.zendalio;

import com.fasterxml.jackson.core.type.TypeReference;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ConfigBackupService {

    private static final Path BACKUP_DIR = Paths.get("/opt/tomcat/temp");
    private static final String BACKUP_PREFIX = "fmbackup_";
    /**
     * Not final because the Spring constructor leaves it to field injection, while the environment
     * constructor sets it itself. listScopes depends on it.
     */
    @Autowired
    private ModuleInstanceService moduleStore;
    private final ModuleLogger logger;
    private final ModuleDescriptor systemInfo;
    private final ModuleContextFactory scopeProvider;
    /**
     * Both constructors set this to true, so export and restore always go through the cipher.
     */
    private final boolean encrypted;

    @Autowired
    public ConfigBackupService(ModuleLogger logger, ModuleDescriptor systemInfo, ModuleContextFactory scopeProvider) {

        this.logger = logger;
        this.systemInfo = systemInfo;
        this.scopeProvider = scopeProvider;
        this.encrypted = true;

    }

    public ConfigBackupService(ModuleEnvironment ctx) {
        this.logger = ctx.getLogger();
        this.systemInfo = new ModuleDescriptor(ctx);
        this.moduleStore = new ModuleInstanceService(ctx);
        this.scopeProvider = new ModuleContextFactory(ctx);
        this.encrypted = true;
    }

    /**
     * Returns bare file names in directory listing order, ready for deleteBackup or
     * importBackupFile. An unreadable directory yields an empty list.
     */
    public List<String> listBackups() {
        final String prefix = BACKUP_PREFIX + systemInfo.getModuleInstanceId();
        try (Stream<Path> stream = Files.list(BACKUP_DIR)) {
            return stream.filter(entry -> entry.getFileName().toString().startsWith(prefix)).map(entry -> entry.getFileName().toString()).collect(Collectors.toList());
        } catch (IOException exception) {
            logger.errorException(exception);
            return Collections.emptyList();
        }
    }

    /**
     * The name is resolved inside the backup directory, and a file that is already gone is not an
     * error.
     */
    public void deleteBackup(String fileName) {
        final Path file = BACKUP_DIR.resolve(fileName);
        try {
            Files.deleteIfExists(file);
        } catch (IOException exception) {
            logger.errorException(exception);
        }
    }

    public void exportBackup() {
        // For instance id abc at 12345 ms this gives fmbackup_abc_12345.fmb. Only the MODULE and
        // INSTANCE scopes are written.
        final String fileName = BACKUP_PREFIX + systemInfo.getModuleInstanceId() + "_" + System.currentTimeMillis() + ".fmb";
        final Path path = BACKUP_DIR.resolve(fileName);
        logger.trace("Export backup to " + path);
        final String data = exportModuleAndInstance();
        try {
            // A failed write is only logged, so the caller gets no signal that no backup exists.
            Files.write(path, data.getBytes());
        } catch (IOException exception) {
            logger.errorException(exception);
        }
    }

    public void importBackupFile(String fileName) {
        importBackup(BACKUP_DIR.resolve(fileName));
    }

    public void importLatestBackup() {
        logger.trace("Import latest backup");
        final String prefix = BACKUP_PREFIX + systemInfo.getModuleInstanceId();
        final Path backup;
        try (Stream<Path> stream = Files.list(BACKUP_DIR)) {
            // Names are sorted as strings and reduce keeps the second of each pair, so the last
            // name wins. Of fmbackup_abc_100.fmb and fmbackup_abc_200.fmb, the 200 file is
            // imported.
            backup = stream.filter(entry -> entry.getFileName().toString().startsWith(prefix)).sorted().reduce((first, second) -> second).orElse(null);
        } catch (IOException exception) {
            logger.errorException(exception);
            return;
        }
        if (backup == null) {
            logger.trace("No backup file found");
            return;
        }
        importBackup(backup);
    }

    public void importBackup(Path path) {
        logger.trace("Import backup from " + path);
        if (!Files.exists(path)) {
            logger.error("File does not exist: " + path);
            return;
        }
        String backupData;
        // Files.lines drops line terminators, so the content is joined back with \n before it is
        // decrypted.
        try (Stream<String> stream = Files.lines(path)) {
            backupData = stream.collect(Collectors.joining("\n"));
        } catch (IOException exception) {
            logger.errorException(exception);
            return;
        }
        // The boolean result of the restore is discarded here.
        restoreCurrentBackup(backupData);
    }

    public String exportInstanceData() {
        return exportData(systemInfo.getModuleId());

    }

    /**
     * Exports the MODULE scope plus one scope per instance id of the given module. A serialisation
     * error gives an empty string, and that is what callers receive as backup data.
     */
    public String exportData(String moduleId) {
        final List<String> scopes = listScopes(moduleId);
        final HashMap<String, HashMap<String, Object>> data = collectScopes(scopes, moduleId);
        try {
            return encryptData(JsonUtils.toJson(data), moduleId);
        } catch (JsonOperationException ex) {
            logger.errorException(ex);
            return "";
        }
    }

    /**
     * Unlike exportData, the scopes are fixed: the shared MODULE scope and the current INSTANCE
     * context.
     */
    public String exportModuleAndInstance() {
        final List<String> scopes = Arrays.asList("MODULE", "INSTANCE");
        final String moduleId = systemInfo.getModuleId();
        final HashMap<String, HashMap<String, Object>> data = collectScopes(scopes, moduleId);
        try {
            return encryptData(JsonUtils.toJson(data), moduleId);
        } catch (JsonOperationException ex) {
            logger.errorException(ex);
            return "";
        }
    }

    private HashMap<String, HashMap<String, Object>> collectScopes(List<String> scopes, String moduleId) {
        final HashMap<String, HashMap<String, Object>> data = new HashMap<>();
        for (String scope : scopes) {
            data.put(scope, collectScope(scope, moduleId));
        }
        return data;
    }

    /**
     * INSTANCE maps to the current context, and every other name opens a context for that module
     * and scope. Each key keeps only the first value of its list, and keys with null or empty
     * lists are left out. For example, {a:[1,2], b:[]} exports as {a:1}.
     */
    private HashMap<String, Object> collectScope(String scope, String moduleId) {
        final PersistentStorage context;
        if (scope.equals("INSTANCE")) {
            context = scopeProvider.createContext();
        } else {
            context = scopeProvider.createContextWith(moduleId, scope);
        }
        if (context == null) {
            return new HashMap<>();
        }
        final Map<String, List<Object>> multimap = context.getAllMaps();
        final HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<String, List<Object>> entry : multimap.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            map.put(entry.getKey(), entry.getValue().get(0));
        }
        return map;
    }

    public boolean restoreCurrentBackup(String backupData) {
        return restoreBackup(backupData, systemInfo.getModuleId());
    }

    /**
     * Returns false only when decryption gives null, or when JSON parsing fails or gives null. It
     * returns true otherwise, even when scopes were skipped.
     */
    public boolean restoreBackup(String backupData, String moduleId) {
        backupData = decryptData(backupData, moduleId);
        if (backupData == null) {
            logger.trace("backupData is null");
            return false;
        }
        final HashMap<String, HashMap<String, Object>> data;
        try {
            data = JsonUtils.fromJsonReference(backupData, new TypeReference<HashMap<String, HashMap<String, Object>>>() {
            });
            if (data == null) {
                return false;
            }
        } catch (JsonOperationException ex) {
            logger.errorException(ex);
            return false;
        }
        final List<String> scopes = listScopes(moduleId);
        for (Map.Entry<String, HashMap<String, Object>> scopeToVariables : data.entrySet()) {
            final String scope = scopeToVariables.getKey();
            final HashMap<String, Object> variables = scopeToVariables.getValue();
            final PersistentStorage context;
            if (scope.equals("INSTANCE")) {
                context = scopeProvider.createContext();
            } else {
                // A scope that is neither INSTANCE nor MODULE nor a current instance id is
                // skipped. Values of instances that no longer exist are therefore dropped.
                if (!scopes.contains(scope)) {
                    continue;
                }
                context = scopeProvider.createContextWith(moduleId, scope);
            }
            if (context == null) {
                // A null context ends the loop, so the remaining scopes stay untouched while the
                // method still returns true.
                break;
            }
            for (Map.Entry<String, Object> variable : variables.entrySet()) {
                logger.trace("Scope(" + scope + "): " + variable.getKey() + " := " + variable.getValue());
                context.setIfChanged(variable.getKey(), variable.getValue());
            }
        }
        return true;
    }

    /**
     * A new cipher is built per call from the module id, so export and restore must use the same
     * id for the data to round-trip.
     */
    private String encryptData(String data, String moduleId) {
        if (encrypted) {
            return new BackupCipher(moduleId).encrypt(data);
        }
        return data;
    }

    private String decryptData(String data, String moduleId) {
        if (encrypted) {
            return new BackupCipher(moduleId).decrypt(data);
        }
        return data;
    }

    /**
     * MODULE is appended to the list that getInstanceIds returns, so that list has to accept
     * additions.
     */
    private List<String> listScopes(String moduleId) {
        List<String> scopes = moduleStore.getInstanceIds(moduleId);
        scopes.add("MODULE");
        return scopes;
    }

}
