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
    public static final String taskName2 = "refresh-user-auth";
    public static final long refreshIntervalMillis = TimeUnit.HOURS.toMillis(1);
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
        super(appContext, false, refreshIntervalMillis, taskName2,
                ScheduleMode.FIXED_RATE, false);
        if (boolInitialDelay) {
            setInitialDelay(refreshIntervalMillis);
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
