/*
 * A ProgressTracker with the fixed type and description DUMMY that never keeps a registry and
 * reports every notifyManager call as done.
 */
package de.zendalio;

public class NullProgressTracker extends ProgressTracker {
    public NullProgressTracker() {
        super("DUMMY", "DUMMY");
    }

    @Override
    public void setProgressListManager(ProgressListRegistry publisher) {
        // The argument is discarded, so no registry is ever attached.
        super.setProgressListManager(null);
    }

    @Override
    public boolean notifyManager() {
        // Returns true without handing this tracker to any registry.
        return true;
    }
}
