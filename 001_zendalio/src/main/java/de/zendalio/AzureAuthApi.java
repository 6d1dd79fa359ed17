/*
 * Exposes the Azure sign-in and app-registration steps as named actions: ActionHandlerRegistrar
 * turns each ActionMapping method into a handler bean that ApiDispatcher finds by its name. The
 * methods hand the sign-in and app work to AzureAuthController and the stored state to
 * AzureSessionStore. Mappings with requiresAuth true get the PersonAdminPermissionChecker; the
 * others use the DefaultPermissionChecker, open to every signed-in account. A request class such
 * as LoginRequest arrives as the method's single parameter, parsed from the request data to that
 * type.
 */
package de.zendalio;

import java.net.MalformedURLException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureAuthApi {
    private final AzureAuthController authController;
    private final AzureSessionStore sessionStore;

    @Autowired
    public AzureAuthApi(AzureAuthController authController,
                        AzureSessionStore sessionStore) {
        this.authController = authController;
        this.sessionStore = sessionStore;
    }

    @ActionMapping(name = "CREATE_AZURE_APP", requiresAuth = true)
    public AzureAppCredentials createAzureApp() {
        AzureAppCredentials azureAppCredentials = authController.registerModuleApp();
        // A null result from the app registration is turned into an ApiException, which reaches
        // the dispatcher as thrown because it is unchecked.
        if (azureAppCredentials == null) {
            throw new ApiException();
        }
        return azureAppCredentials;
    }

    @ActionMapping(name = "GET_AZURE_APP_CREDENTIALS", requiresAuth = true)
    public AzureAppCredentials getAppCredentials() {
        return sessionStore.getAppCredentials();
    }

    @ActionMapping(name = "GET_AZURE_AUTHENTICATION", requiresAuth = false)
    public AzureAuthStatus getAuthStatus() {
        return sessionStore.getAuthStatus();
    }

    @ActionMapping(name = "GET_AZURE_DEVICE_CODE", requiresAuth = false)
    public AzureDeviceCodeInfo getDeviceCodeInfo() {
        return sessionStore.getDeviceCodeInfo();
    }

    @ActionMapping(name = "GET_DISABLE_AZURE_AUTH_EMAIL_NOTIFICATION", requiresAuth =
            false)
    public boolean isEmailNotificationDisabled() {
        return sessionStore.isEmailNotificationDisabled();
    }

    @ApiModel
    public static class LoginRequest {
        public boolean exclusiveLogin;
    }

    @ActionMapping(name = "LOGIN_AZURE_USER", requiresAuth = false)
    public AzureAuthStatus loginUser(LoginRequest loginRequest) {
        try {
            return authController.loginUser(loginRequest.exclusiveLogin);
        } catch (MalformedURLException e) {
            // The checked MalformedURLException is caught here and replaced by an ApiException
            // with no message.
            throw new ApiException();
        }
    }

    @ActionMapping(name = "LOGOUT_AZURE_USER", requiresAuth = false)
    public AzureAuthStatus logoutUser() {
        return authController.logoutUser();
    }

    @ActionMapping(name = "REFRESH_AZURE_USER_TOKEN", requiresAuth = false)
    public AzureAuthStatus refreshUserToken() {
        return authController.refreshAccessToken();
    }

    @ActionMapping(name = "RESET_AZURE_APP_CREDENTIALS", requiresAuth = true)
    public AzureAppCredentials resetAppCredentials() {
        return authController.resetAppAuth();
    }

    @ApiModel
    public static class SetCredentialsRequest {
        public AzureAppCredentials azureAppCredentials;
        public boolean exclusiveLogin;
    }

    @ActionMapping(name = "SET_AZURE_APP_CREDENTIALS", requiresAuth = true)
    public ActionResponse setAppCredentials(SetCredentialsRequest setCredentialsRequest) {
        // Both fields of the request are passed on unchanged; the controller's ActionResponse goes
        // back as the action's result.
        return authController.authenticateApp(setCredentialsRequest.azureAppCredentials
                , setCredentialsRequest.exclusiveLogin);
    }

    @ActionMapping(name = "SET_DISABLE_AZURE_AUTH_EMAIL_NOTIFICATION", requiresAuth =
            false)
    public boolean setEmailNotificationDisabled() {
        // This action only ever sets the flag to true, and the result is read back from the store
        // rather than echoing the value just set.
        sessionStore.setEmailNotificationDisabled(true);
        return sessionStore.isEmailNotificationDisabled();
    }

    @ActionMapping(name = "GET_AZURE_APP_SECRET_EXPIRY", requiresAuth = false)
    public long getAppSecretExpiry() {
        return authController.getAppSecretExpiry();
    }
}
