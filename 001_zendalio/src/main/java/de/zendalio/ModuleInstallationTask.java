/*
 * Runs a single module installation request through ModuleInstallationHandler after the given
 * delay. The base task gets period -1 and ScheduleMode.NONE rather than a repeating mode, plus the
 * request id next to the task name.
 */
package de.zendalio;

public class ModuleInstallationTask extends BaseTimerTask {
    public static final String TASK_NAME = "module-installation";
    private final ModuleInstallationHandler installer;
    private final ExecuteModuleInstallation request;

    public ModuleInstallationTask(ModuleEnvironment context, ModuleInstallationHandler installer, ExecuteModuleInstallation request, long initialDelay) {
        super(context, false, -1, TASK_NAME, request.requestId, ScheduleMode.NONE, false);
        super.setInitialDelay(initialDelay);
        this.installer = installer;
        this.request = request;
    }

    @Override
    protected void runCommand() {
        installer.executeInstallation(request);
    }

}
