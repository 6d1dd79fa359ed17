/* Stand-in for the PBX host's module runtime: the system scope shared by all modules, and the db freeze flag. */
package de.vertico.starface.module.core.runtime;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ModuleRuntime {

    /** Setting for this PBX's id; default a random id per run. */
    public static final String SYSTEM_ID_PROPERTY = "host.system.id";

    private static final Map<String, Object> SYSTEM_SCOPE = new ConcurrentHashMap<>();
    private static final String RANDOM_SYSTEM_ID = UUID.randomUUID().toString();

    /** True while a backup freezes the database; read by reflection. */
    private boolean dbFrozen;

    public static Map<String, Object> getSystemScopeVariables() {
        return SYSTEM_SCOPE;
    }

    /** The id of this PBX installation. */
    public static String getSystemId() {
        return System.getProperty(SYSTEM_ID_PROPERTY, RANDOM_SYSTEM_ID);
    }

    public void setDbFrozen(boolean dbFrozen) {
        this.dbFrozen = dbFrozen;
    }
}
