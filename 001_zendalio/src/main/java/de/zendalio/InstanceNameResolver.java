/*
 * Picks a module instance name that no installed instance already uses. When the requested name is
 * taken, it tries the name with "-1" through "-99" appended. One constructor gets the registry by
 * Spring injection and the other takes it from a ModuleEnvironment.
 */
package de.zendalio;

import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.ModuleInstanceRO;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InstanceNameResolver {

    private final ModuleRegistry registry;

    @Autowired
    public InstanceNameResolver(ModuleRegistry registry) {
        this.registry = registry;
    }

    public InstanceNameResolver(ModuleEnvironment env) {
        this.registry = env.getBean(ModuleRegistry.class);
    }

    public String resolveAvailableName(String name) {
        // The installed instances are read once, so every candidate name is checked against the
        // same snapshot.
        var instances = registry.getInstalledInstances();
        if (isNameFree(name, instances)) {
            return name;
        }
        for (int i = 1; i < 100; i++) {
            var testName = name + "-" + i;
            if (isNameFree(testName, instances)) {
                return testName;
            }
        }
        // Reached when the base name and all 99 suffixed names are taken, 100 candidates in all;
        // ModuleManager treats the blank result as a failure.
        return null;
    }

    private boolean isNameFree(String name, List<ModuleInstanceRO> instances) {
        return instances.stream().noneMatch(o -> StringUtils.equals(o.getName(), name));
    }
}
