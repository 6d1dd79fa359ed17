/*
 * Invocation info whose getModule returns a MockModule built at construction; the no-argument
 * constructor uses a preset id and the other uses the given id, so getModule().getId() reports
 * that id.
 */
package de.zendalio;

import de.vertico.starface.module.core.runtime.InvocationInfo;

public class MockInvocationInfo extends InvocationInfo {
    protected de.vertico.starface.module.core.model.Module module;

    public MockInvocationInfo() {
        this.module = new MockModule("Mocked STARFACE Module", "module-id-123");
    }

    public MockInvocationInfo(String moduleId) {
        this.module = new MockModule("Mocked STARFACE Module", moduleId);
    }

    @Override
    public de.vertico.starface.module.core.model.Module getModule() {
        return module;
    }
}
