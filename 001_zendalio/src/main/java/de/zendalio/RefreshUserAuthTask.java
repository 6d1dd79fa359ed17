package de.zendalio;

import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Task to refresh the Azure user auth token (user client) at regular time.
 *
 */
@Component
public class RefreshUserAuthTask extends BaseTimerTask {
    public static final String TASK_NAME = "refresh-user-auth";
    public static final long PERIOD_MS = TimeUnit.HOURS.toMillis(1);
    private final AzureModuleContext appContext;

    /**
     * Constructor.
     *
     * @param appContext application context
     */
    @Autowired
    public RefreshUserAuthTask(AzureModuleContext appContext) {
        this(appContext, false);
    }

    /**
     * Constructor.
     *
     * @param appContext       application context
     * @param boolInitialDelay define {@code true} if first run should be delayed by
     *                         periodic interval time
     */
    public RefreshUserAuthTask(AzureModuleContext appContext, boolean boolInitialDelay) {
        super(appContext, false, PERIOD_MS, TASK_NAME,
                ScheduleMode.FIXED_RATE, false);
        if (boolInitialDelay) {
            setInitialDelay(PERIOD_MS);
        }
        this.appContext = appContext;
    }

    @Override
    protected void runCommand() {
        var authManager = appContext.getAuthManager();
        if (!authManager.getAuthSettings().isUserAuthenticated()) {
            throw new ModuleRuntimeException();
        }
        authManager.refreshAuthStatus();
    }
}
