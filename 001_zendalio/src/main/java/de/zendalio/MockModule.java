/*
 * Module subclass whose GUI string and id are exactly the values passed to its constructor.
 */
package de.zendalio;

public class MockModule extends de.vertico.starface.module.core.model.Module {
    protected String guiName;
    protected String moduleId;

    public MockModule(String guiName, String moduleId) {
        this.guiName = guiName;
        this.moduleId = moduleId;
    }

    public String getGUIString() {
        return guiName;
    }

    @Override
    public String getId() {
        return moduleId;
    }
}
