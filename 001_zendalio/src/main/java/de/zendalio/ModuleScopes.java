/*
 * Gives access to this module's persistence and scope state: its database connection, its own or
 * another module's persister, the shared scopes map and an archived flag. Two members read private
 * fields of the platform's runtime classes by reflection, so if such a field is renamed they throw
 * RuntimeException at call time.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.LoadedModule;
import de.vertico.starface.module.core.runtime.LoadedModuleManager;
import de.vertico.starface.module.core.runtime.ModuleRuntime;
import de.vertico.starface.module.core.runtime.persistence.IPersister;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ModuleScopes {

    private final ModuleDescriptor context;
    private final LoadedModuleManager moduleManager;
    private final ModuleRuntime moduleRuntime;

    @Autowired
    public ModuleScopes(ModuleDescriptor context, LoadedModuleManager moduleManager, ModuleRuntime moduleRuntime) {
	this.context = context;
	this.moduleManager = moduleManager;
	this.moduleRuntime = moduleRuntime;
    }

    public ModuleScopes(ModuleEnvironment env) {
	this.context = new ModuleDescriptor(env);
	this.moduleManager = env.getBean(LoadedModuleManager.class);
	this.moduleRuntime = env.getBean(ModuleRuntime.class);
    }

    /**
     * True if the system scope holds an archive entry that is a non-blank string or any non-string
     * object; otherwise the runtime's private dbFrozen flag decides. Example: archive set to "  "
     * counts as absent, so dbFrozen is read.
     */
    public boolean isArchived() {
	var hasArchive = false;
	var systemScopeVariables = ModuleRuntime.getSystemScopeVariables();
	var archive = systemScopeVariables.get("archive");

	if (archive != null) {
	    hasArchive = !(archive instanceof String) || !StringUtils.isBlank((String) archive);
	}

	if (hasArchive) {
	    return true;
	}

	try {
	    Field dbFrozen = ModuleRuntime.class.getDeclaredField("dbFrozen");
	    dbFrozen.setAccessible(true);
	    return (boolean) dbFrozen.get(moduleRuntime);
	} catch (IllegalAccessException | NoSuchFieldException e) {
	    throw new RuntimeException(e);
	}

    }

    public Connection getConnection() throws SQLException {
	return this.context.getLoadedModule().getDataSource(true).getConnection();
    }

    public IPersister getPersister() {
	return this.context.getLoadedModule().getPersister();
    }

    public IPersister getModulePersister(String moduleId) {

	LoadedModule module = this.moduleManager.getModuleForId(moduleId);

	if (module == null)
	    return null;

	return module.getPersister();
    }

    /**
     * Returns the manager's own map by reference, so changes made through it are seen by every
     * other user of the module scopes.
     */
    public Map<String, Map<Object,Object>> getModuleScopes() {
	try {
	    Field field = moduleManager.getClass().getDeclaredField("moduleScopes");
	    field.setAccessible(true);
	    return (Map) field.get(moduleManager);
	} catch (NoSuchFieldException | IllegalAccessException e) {
	    throw new RuntimeException("Failed to access module scopes", e);
	}
    }

    public Map<Object, Object> getModuleScope() {
	Map<String, Map<Object, Object>> moduleScopes = getModuleScopes();
	Map<Object, Object> moduleScope;

	// Locks the shared map itself so that concurrent callers here get one scope per module id; the
	// first call for an id creates an empty ConcurrentHashMap.
	synchronized (moduleScopes) {
	    moduleScope = moduleScopes.computeIfAbsent(this.context.getModuleId(), moduleId -> new ConcurrentHashMap<>());
	}

	return moduleScope;
    }


}
