/*
 * Routes an ActionRequest to the ActionHandler bean named by its actionName and turns the outcome
 * into an ActionResponse. The checks run in a fixed order, and each returns a failure response
 * early: request shape, token authorization, bean lookup, license validity, feature flags, then
 * the handler's permission check against the current account. The handler is invoked only after
 * every check passes. An ApiException from it is converted with ActionResponse.fromResult, while
 * other exceptions propagate to the caller.
 */
package de.zendalio;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class ApiDispatcher {

    /**
     * Handlers are looked up here by bean name, so an action name with no matching ActionHandler
     * bean ends in generalError.
     */
    private final AnnotationConfigApplicationContext applicationContext;
    private final AccessControl tokenAuthenticator;
    private final ModuleLogger logger;
    private final ModuleDescriptor sessionProvider;
    private final UserService userService;
    private final LicenseFeatureChecker featureFlags;
    private final LicenseStatusService licenseService;

    @Autowired
    public ApiDispatcher(
            AnnotationConfigApplicationContext applicationContext,
            AccessControl tokenAuthenticator,
            ModuleLogger logger,
            ModuleDescriptor sessionProvider,
            UserService userService,
            LicenseFeatureChecker featureFlags,
            LicenseStatusService licenseService) {
        this.applicationContext = applicationContext;
        this.tokenAuthenticator = tokenAuthenticator;
        this.logger = logger;
        this.sessionProvider = sessionProvider;
        this.userService = userService;
        this.featureFlags = featureFlags;
        this.licenseService = licenseService;
    }

    public ActionResponse dispatch(ActionRequest request) {
        if (request == null || StringUtils.isBlank(request.actionName)) {
            logger.error("[ApiDispatcher] apiRequest or actionName is null");
            return ActionResponse.generalError();
        }

        // The token check comes before the handler lookup, so an unauthorized caller gets
        // AUTHENTICATION even for an unknown action name.
        if (!tokenAuthenticator.isAuthorized(request)) {
            logger.info("Invalid STARFACE auth token, wait for refresh or log in again");
            return ActionResponse.fail(ErrorCode.AUTHENTICATION);
        }

        final ActionHandler handler;
        try {
            handler = applicationContext.getBean(request.actionName, ActionHandler.class);
        } catch (BeansException ex) {
            logger.error("[ApiDispatcher] no handler available for action: " + request.actionName);
            logger.logStackTrace(ex);
            return ActionResponse.generalError();
        }

        // The license state is checked only for handlers flagged as license-bound.
        if (handler.isLicenseRequired() && !licenseService.isLicenseValid()) {
            logger.trace("[ApiDispatcher] License is invalid");
            return ActionResponse.fail(ErrorCode.LICENSE);
        }

        List<String> requiredFeatures = handler.getRequiredFeatures();
        // Missing features are reported with the LICENSE code too, the same as an invalid license.
        if (!requiredFeatures.isEmpty()
                && !featureFlags.hasFeatures(requiredFeatures, "ApiDispatcher for action: " + request.actionName)) {
            logger.trace("[ApiDispatcher] Missing required feature flags: " + requiredFeatures);
            return ActionResponse.fail(ErrorCode.LICENSE);
        }

        UserPermissionChecker authChecker = handler.getAuthCheck();
        // A handler without a checker is thrown as an IllegalStateException instead of returned,
        // and it lies outside the try below.
        if (authChecker == null) {
            throw new IllegalStateException("No AuthCheck provided for handler: " + request.actionName);
        }
        // Permission is decided for the account id of the current session, not for any account
        // named in the request.
        if (!authChecker.hasAdminPermission(sessionProvider.getAccountId())) {
            logger.trace("[ApiDispatcher] Unauthorized request: Missing requirement!");
            return ActionResponse.fail(ErrorCode.AUTHORIZATION);
        }

        try {
            Object result = handler.invoke(request);
            // An ActionResponse from the handler is returned as is; any other value, null included, is
            // wrapped with ActionResponse.ok.
            if (result instanceof ActionResponse) {
                return (ActionResponse) result;
            }
            return ActionResponse.ok(result);
        } catch (ApiException apiException) {
            return ActionResponse.fromResult(apiException);
        }
    }
}
