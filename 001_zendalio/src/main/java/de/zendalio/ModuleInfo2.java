package de.zendalio;

/**
 * Module and instance identity, filled by StatusService.getModuleInfo.
 */
@ApiModel
public class ModuleInfo2 {
    public String moduleName;
    public long moduleVersion;
    public String moduleId;
    public String moduleInstanceName;
    public String moduleInstanceId;
}
