package de.zendalio;

import de.vertico.starface.module.core.runtime.ModuleRuntime;

import java.time.Instant;
import java.time.ZoneId;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Notifies the administrators when a provider call fails. The service classifies a throwable via
 * {@link ErrorMapper}, decides deduplication through {@link ProviderAlertThrottle} and sends the
 * notification through {@link ReportNotifier}.
 *
 * <p>It is entirely best effort: exceptions are caught at the boundary and only logged.</p>
 */
@Component
public class ProviderAlertService {

    /**
     * Passed as the third argument of every admin mail this service sends.
     */
    private static final String SENDER_NAME = "STARFACE Modul Benachrichtigung";

    private final ModuleLogger logger;
    private final ModuleDescriptor context;
    private final ReportNotifier notifier;
    private final ProviderAlertThrottle alertThrottle;

    @Autowired
    public ProviderAlertService(ModuleLogger logger, ModuleDescriptor context, ReportNotifier notifier) {
        this.logger = logger;
        this.context = context;
        this.notifier = notifier;
        // Deduplication state is kept in the system scope variables.
        this.alertThrottle = new ProviderAlertThrottle(
            ModuleRuntime.getSystemScopeVariables());
    }

    /**
     * Used outside Spring. It builds the logger, descriptor and notifier from the environment.
     */
    public ProviderAlertService(ModuleEnvironment environment) {
        this(environment.getLogger(), new ModuleDescriptor(environment), new ReportNotifier(environment));
    }

    /**
     * Classifies {@code throwable} and notifies the administrators if the classification yields a
     * failure and the throttle allows it. The call is best effort.
     *
     * @param credential the credential that was used, may be {@code null}
     * @param feature    the usage that made the call
     * @param throwable  the exception thrown by the provider call
     */
    public void alert(AiCredential credential, ServiceFeature feature, Throwable throwable) {
        // An empty classification means no alert. Only RuntimeException is caught, so Errors still
        // propagate.
        try {
            ErrorMapper.classify(throwable)
                .ifPresent(failure -> maybeNotify(credential, feature, failure));
        } catch (RuntimeException exception) {
            logger.error("[provider-alert] classification failed");
            logger.logError(exception);
        }
    }

    /**
     * A callback that routes a throwable through {@link #alert(AiCredential, ServiceFeature, Throwable)}.
     */
    public Consumer<Throwable> consumerFor(AiCredential credential, ServiceFeature feature) {
        return throwable -> alert(credential, feature, throwable);
    }

    /**
     * Public and self-guarded so callers with a ready ServiceFailure can skip classification. A
     * null credential or failure does nothing. A false throttle answer suppresses the alert for
     * this provider and failure kind.
     */
    public void maybeNotify(AiCredential credential, ServiceFeature feature, ServiceFailure failure) {
        try {
            if (credential == null || failure == null) {
                return;
            }
            String providerKey = providerKey(credential);
            String alertKey = ProviderAlertThrottle.buildKey(providerKey, failure.getKind());
            // The throttle gets the kind's alertable flag and the current time, and alone decides
            // whether to send.
            if (!alertThrottle.shouldAlert(alertKey, failure.getKind().isAlertable(),
                System.currentTimeMillis())) {
                return;
            }
            notifyAdministrators(credential, feature, failure);
        } catch (RuntimeException exception) {
            logger.error("[provider-alert] sending the provider alert failed");
            logger.logError(exception);
        }
    }

    /**
     * Reports to the system first, then queues the admin mail. A mail failure surfacing after this
     * call is not caught here.
     */
    private void notifyAdministrators(AiCredential credential, ServiceFeature feature,
                                      ServiceFailure failure) {
        FailureNotification notification = FailureNotification.create(
            credential.providerType,
            credential.baseUrl,
            credential.name,
            feature,
            failure,
            context.getModuleName(),
            context.getModuleInstanceName(),
            Instant.now(),
            ZoneId.systemDefault());
        logger.warn("[provider-alert] notifying administrators: " + notification.getTitle()
            + " (usage=" + feature + ", status=" + failure.getStatusCode() + ")");
        notifier.reportWithType(
            notification.getSummary(),
            ReportType.ERROR,
            ReportSeverity.WARNING
        );
        notifier.sendAdminMailAsync(
            notification.getTitle(),
            notification.getBody(),
            SENDER_NAME
        );
    }

    /**
     * The id wins when non-blank. Otherwise the key is "type|baseUrl" with nulls as empty strings,
     * e.g. type "A" and no URL gives "A|". Credentials without an id but with the same type and
     * URL share one throttle key.
     */
    static String providerKey(AiCredential credential) {
        if (StringUtils.isNotBlank(credential.id)) {
            return credential.id;
        }
        return StringUtils.defaultString(credential.providerType) + "|"
            + StringUtils.defaultString(credential.baseUrl);
    }
}
