/*
 * Name, id and version of the module and its current instance.
 */
package de.zendalio;

@ApiModel
public class ModuleIdentity {
    public String moduleName;
    public long moduleVersion;
    public String moduleId;
    public String moduleInstanceName;
    public String moduleInstanceId;
}
