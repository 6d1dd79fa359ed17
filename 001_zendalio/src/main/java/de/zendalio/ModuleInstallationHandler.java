/*
 * Runs install requests that are addressed to this module, once register has subscribed it to
 * ExecuteModuleInstallation events. A request is dropped unless this module is the named executor
 * and the primary instance. It is then validated against the installed state and a freshly loaded
 * version catalog. A valid request gets an Accepted event with a start time, and a
 * ModuleInstallationTask is handed this handler. executeInstallation reloads the state, validates
 * again, installs, and decides success by what the registry reports afterwards. Every outcome,
 * rejection or result, is published as a single Executed event carrying the same requestId.
 */
package de.zendalio;

import de.zendalio.core.fpevents.ExecutionTrigger;
import de.zendalio.core.fpevents.FpEventBus;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Empfaengt ExecuteModuleInstallation-Requests ueber den FpEventBus.
 * Ablauf: validieren -> ModuleInstallationAcceptedEvent senden -> Update (mit
 * Verzoegerung via ModuleInstallationTask) -> ModuleInstallationExecutedEvent senden.
 */
@Component
public class ModuleInstallationHandler {

    /**
     * 5000 ms, that is 5 s: added to the advertised startsAt and given to the task as its delay.
     */
    public static final long INSTALLATION_DELAY_MILLIS = 5000L;

    private final ModuleEnvironment context;
    private final ModuleLogger logger;
    private final FpEventBus eventBus;
    private final ModuleDescriptor moduleIdentity;
    private final ModuleInstanceService moduleRegistry;

    @Autowired
    public ModuleInstallationHandler(ModuleEnvironment context, ModuleLogger logger, FpEventBus eventBus,
            ModuleDescriptor moduleIdentity, ModuleInstanceService moduleRegistry) {
        this.context = context;
        this.logger = logger;
        this.eventBus = eventBus;
        this.moduleIdentity = moduleIdentity;
        this.moduleRegistry = moduleRegistry;
    }

    /**
     * Creates all collaborators from the environment instead of taking injected ones.
     */
    public ModuleInstallationHandler(ModuleEnvironment context) {
        this(context, context.getLogger(), new FpEventBus(context), new ModuleDescriptor(context),
                new ModuleInstanceService(context));
    }

    /**
     * Until this runs, no requests reach onExecuteRequest; unregister removes the subscription
     * again.
     */
    public void register() {
        eventBus.subscribe(ExecuteModuleInstallation.class, this::onExecuteRequest);
    }

    public void unregister() {
        eventBus.unsubscribe(ExecuteModuleInstallation.class);
    }

    private void onExecuteRequest(ExecuteModuleInstallation request) {
        if (request == null) {
            return;
        }
        // Mehrere Instanzen empfangen dasselbe Event - nur der Executor verarbeitet es
        if (!StringUtils.equals(request.executorModuleId, moduleIdentity.getModuleId())) {
            // Silent return: other instances publish nothing, so only the executor answers.
            return;
        }
        // Nur die niedrigste aktive Instanz fuehrt die Installation aus
        if (!moduleRegistry.isPrimaryInstance()) {
            logger.trace("ExecuteModuleInstallation is handled by the lowest active instance");
            return;
        }
        // Covers senders that left the id blank, so the log lines and both events carry an id.
        if (StringUtils.isBlank(request.requestId)) {
            request.requestId = UUID.randomUUID().toString();
        }
        // Defaulted here because the trigger is copied into the Executed event.
        if (request.trigger == null) {
            request.trigger = ExecutionTrigger.EVENT;
        }
        logger.info("ExecuteModuleInstallation " + request.requestId + ": " + request.targetModuleId + " -> v"
                + request.targetVersion + " (requested by " + request.requestedBy + ")");

        // current may be null; every check below treats null as having no installed version.
        ModuleInfo current = moduleRegistry.getModuleInfo(request.targetModuleId);
        List<ModuleCatalogEntry> knownVersions = loadVersions(request.targetModuleId);
        String rejection = validateRequest(request, current, knownVersions);
        // A request rejected at this point gets an Executed event with success false and never an
        // Accepted event.
        if (rejection != null) {
            rejectRequest(request, current, rejection);
            return;
        }

        ModuleInstallationAcceptedEvent accepted = new ModuleInstallationAcceptedEvent();
        accepted.requestId = request.requestId;
        accepted.executorModuleId = moduleIdentity.getModuleId();
        accepted.executorModuleName = moduleIdentity.getModuleName();
        accepted.executorModuleVersion = moduleIdentity.getModuleVersion();
        accepted.targetModuleId = request.targetModuleId;
        accepted.requestedVersion = request.targetVersion;
        // Null when current is null, so the event can tell an absent version apart from a version
        // of 0.
        accepted.previousVersion = versionOf(current);
        // For example, with now at 1,000,000 ms, startsAt is 1,005,000 ms.
        accepted.startsAt = System.currentTimeMillis() + INSTALLATION_DELAY_MILLIS;
        accepted.requestedBy = request.requestedBy;
        // Published before the delayed task starts, so requesters hear about acceptance before the
        // install runs.
        eventBus.publish(accepted);

        // Installation wird mit INSTALLATION_DELAY_MILLIS Verzoegerung ausgefuehrt
        new ModuleInstallationTask(context, this, request, INSTALLATION_DELAY_MILLIS).start();
    }

    /** Fuehrt die eigentliche Installation aus und sendet das Executed-Event. */
    public void executeInstallation(ExecuteModuleInstallation request) {
        // State is loaded again because the module may have changed during the INSTALLATION_DELAY_MILLIS
        // delay.
        ModuleInfo current = moduleRegistry.getModuleInfo(request.targetModuleId);
        List<ModuleCatalogEntry> knownVersions = loadVersions(request.targetModuleId);

        // Erneute Pruefung vor der Installation
        String rejection = validateRequest(request, current, knownVersions);
        // Reaching this point means Accepted was already published, so a rejection here follows an
        // acceptance.
        if (rejection != null) {
            rejectRequest(request, current, rejection);
            return;
        }
        // Reports success with changed false and runs no installer when the target version is
        // already in place.
        if (current != null && current.version == request.targetVersion) {
            logger.info("ExecuteModuleInstallation " + request.requestId + ": version already installed");
            publishResult(request, current, current, null, false);
            return;
        }

        // Erfolg wird ueber den danach gemeldeten Stand ermittelt
        try {
            // Exceptions are only logged here; whether the install worked is decided by reading
            // the registry afterwards.
            new ModuleUpdater(context).installModuleVersion(request.targetVersion, knownVersions,
                    request.targetModuleId);
        } catch (Throwable t) {
            logger.errorException(t);
        }
        ModuleInfo after = moduleRegistry.getModuleInfo(request.targetModuleId);
        // For example, target 7 with the registry reporting 6 afterwards gives installed false and
        // ERROR_INSTALL_FAILED.
        boolean installed = after != null && after.version == request.targetVersion;
        logger.info("ExecuteModuleInstallation " + request.requestId + ": "
                + (installed ? "installed v" + after.version : "failed, registry reports v" + versionOf(after)));
        publishResult(request, current, after, installed ? null : ModuleInstallationExecutedEvent.ERROR_INSTALL_FAILED, installed);
    }

    /** @return Fehlerkuerzel bei ungueltigem Request, sonst null */
    private String validateRequest(ExecuteModuleInstallation request, ModuleInfo current,
            List<ModuleCatalogEntry> knownVersions) {
        // The checks run in a fixed order and the first match wins: malformed, self, downgrade,
        // unavailable. A targetVersion of 0 or less counts as malformed.
        if (StringUtils.isBlank(request.targetModuleId) || request.targetVersion <= 0) {
            return ModuleInstallationExecutedEvent.ERROR_INVALID_REQUEST;
        }
        // The executor refuses to install over its own module id.
        if (request.targetModuleId.equals(moduleIdentity.getModuleId())) {
            return ModuleInstallationExecutedEvent.ERROR_SELF_INSTALLATION;
        }
        // Installing the same version as the current one is not a downgrade; only a lower version
        // needs allowDowngrade.
        if (current != null && request.targetVersion < current.version && !request.allowDowngrade) {
            return ModuleInstallationExecutedEvent.ERROR_DOWNGRADE_NOT_ALLOWED;
        }
        boolean versionExists = knownVersions.stream()
                .anyMatch(v -> v.moduleVersion == request.targetVersion)
                || (current != null && current.version == request.targetVersion);
        if (!versionExists) {
            return ModuleInstallationExecutedEvent.ERROR_VERSION_NOT_AVAILABLE;
        }
        return null;
    }

    /**
     * A blank id returns an empty list without touching the cache; validateRequest rejects that
     * request anyway.
     */
    private List<ModuleCatalogEntry> loadVersions(String moduleId) {
        if (StringUtils.isBlank(moduleId)) {
            return List.of();
        }
        // Zwischengespeicherte Daten verwerfen, damit aktuelle Versionen geladen werden
        new UpdateInfoCache(context).invalidate(moduleId);
        // A null version list becomes an empty list, so the stream in validateRequest never sees
        // null.
        List<ModuleCatalogEntry> result = new ModuleVersionResolver(context).getModuleInfo(moduleId).versions;
        return result != null ? result : List.of();
    }

    /**
     * Before and after are both current because nothing was installed; changed is false.
     */
    private void rejectRequest(ExecuteModuleInstallation request, ModuleInfo current, String error) {
        logger.info("ExecuteModuleInstallation " + request.requestId + " rejected: " + error);
        publishResult(request, current, current, error, false);
    }

    /**
     * success is derived from error being null, while changed is passed separately: an already
     * installed version gives success true with changed false.
     */
    private void publishResult(ExecuteModuleInstallation request, ModuleInfo before, ModuleInfo after,
            String error, boolean changed) {
        ModuleInstallationExecutedEvent executed = new ModuleInstallationExecutedEvent();
        executed.requestId = request.requestId;
        executed.executorModuleId = moduleIdentity.getModuleId();
        executed.targetModuleId = request.targetModuleId;
        // Prefers the name from the state after the install and falls back to the state before it.
        executed.targetModuleName = after != null ? after.name : before != null ? before.name : null;
        executed.requestedVersion = request.targetVersion;
        executed.previousVersion = versionOf(before);
        executed.installedVersion = versionOf(after);
        executed.success = error == null;
        executed.changed = changed;
        executed.error = error;
        executed.requestedBy = request.requestedBy;
        executed.trigger = request.trigger;
        executed.timerName = request.timerName;
        eventBus.publish(executed);
    }

    private static Long versionOf(ModuleInfo module) {
        return module != null ? Long.valueOf(module.version) : null;
    }
}
