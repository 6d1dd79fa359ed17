/*
 * Drives the module's Microsoft sign-in actions: user login through the device-code flow, logout,
 * silent token refresh, app authentication with client credentials, and registration of a Graph
 * application using the signed-in user. Sign-in and app state live in the shared
 * AzureSessionStore, so most actions change that state through AzureAuthManager and then return
 * its current status or app credentials. Login blocks while the device-code flow polls, and it
 * runs RefreshUserAuthTask once a token is obtained.
 */
package de.zendalio;

import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.graph.models.Application;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureAuthController {
    private final AzureAuthManager authManager;
    private final AzureModuleContext moduleContext;
    private final AzureSessionStore authSettings;
    private final GraphAppManager appRegistrar;
    private final ModuleLogger log;
    private final ModuleDescriptor moduleInfo;
    private final AzureGraphClientFactory graphProvider;
    private final TranscriptCache cache;

    @Autowired
    public AzureAuthController(AzureAuthManager authManager, AzureModuleContext moduleContext, AzureSessionStore authSettings, GraphAppManager appRegistrar, ModuleLogger logger, ModuleDescriptor moduleInfo, AzureGraphClientFactory graphProvider, TranscriptCache cache) {
        this.authManager = authManager;
        this.moduleContext = moduleContext;
        this.authSettings = authSettings;
        this.appRegistrar = appRegistrar;
        this.log = logger;
        this.moduleInfo = moduleInfo;
        this.graphProvider = graphProvider;
        this.cache = cache;
    }

    public AzureAppCredentials registerModuleApp() {
        // The app is looked up by this display name, so a later registration for the same module
        // name reuses the first match instead of creating another app.
        var appName = "[SF-Module] " + moduleInfo.getModuleName();
        var scopes = Arrays.asList("83cded22-8297-4ff6-a7fa-e97e9545a259", "df021288-bdef-4463-88db-98f22de89214");

        GraphServiceClient graphClient;
        try {
            // A failed client lookup is treated the same as no user sign-in: the method logs and
            // returns null.
            graphClient = graphProvider.getUserGraphClient();
        } catch (MalformedURLException | ExecutionException | InterruptedException e) {
            graphClient = null;
        }

        if (graphClient == null) {
            log.debug("No azure user auth");
            return null;
        }


        Application app = null;
        var potentialExistingApps = appRegistrar.findApplicationsByName(graphClient, appName);
        if (!potentialExistingApps.isEmpty()) {
            log.debug("There is already an app for this module");
            app = potentialExistingApps.get(0);
            log.trace("Updating permission of existing app");
            // For an existing app only its required permissions are updated to the two scope IDs
            // above; the app itself is kept.
            appRegistrar.updateRequiredResourceAccess(graphClient, app, scopes);
        } else {
            app = appRegistrar.createApplication(graphClient, appName, scopes);
        }

        String currentDate = new SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        // A password credential is requested on every call, whether the app was found or created;
        // its label carries today's date in yyyy-MM-dd form.
        var password = appRegistrar.addPasswordCredential(graphClient, app, "ModuleSecret " + currentDate);

        // The tenant ID is derived by appRegistrar from the stored account's home account ID.
        var tenantId = appRegistrar.extractJwtPayload(authSettings.getAccountHomeAccountId());

        var cred = new AzureAppCredentials();
        cred.appId = app.getAppId();
        cred.appSecret = password.getSecretText();
        cred.appSecretId = "";
        cred.tenantId = tenantId;

        return cred;
    }


    public AzureAuthStatus loginUser(boolean loginForOmnichanel) throws MalformedURLException {
        // Clears any earlier user sign-in first, so a failed or abandoned flow leaves the user
        // signed out.
        authManager.resetAuthentication();

        // init azure client
        var publicClient = authManager.createPublicClient();

        try {
            // Blocks for up to ten minutes while the device-code flow polls; false means a
            // timeout, a cancelled flow or no valid token.
            if (authManager.acquireTokenWithDeviceCode(publicClient)) {
                if (loginForOmnichanel) {
                    // For this kind of login the stored app credentials are emptied and app
                    // authentication is marked false.
                    authManager.clearCredentials();
                }

                // Runs RefreshUserAuthTask at once with the newly stored sign-in.
                new RefreshUserAuthTask(moduleContext, true).execute();
            }
        } catch (InterruptedException | ExecutionException ex) {
            // Clears the stored device code so it does not outlive the failed flow.
            authSettings.storeDeviceCode(null);
            log.errorException(ex);
        }

        return authSettings.getAuthStatus();
    }

    public AzureAuthStatus logoutUser() {
        authManager.resetAuthentication();
        // Also drops the cached entry under the key refresh-user-auth, so no result stored before
        // the logout remains.
        cache.evict("refresh-user-auth");

        return authSettings.getAuthStatus();
    }

    public AzureAuthStatus refreshAccessToken() {
        // Without a signed-in user there is no account to refresh, so the current status is
        // returned unchanged.
        if (!authSettings.isUserAuthenticated()) {
            log.debug("Can't refresh Azure access token: Azure user is not authenticated");
            return authSettings.getAuthStatus();
        }

        try {
            var publicApp = authManager.createPublicClient();
            // acquireTokenSilently records success or failure in the session store itself, so its
            // boolean result is not needed here.
            authManager.acquireTokenSilently(publicApp);
        } catch (MalformedURLException ex) {
            log.errorException(ex);
        }

        return authSettings.getAuthStatus();
    }


    public AzureAppCredentials resetAppAuth() {
        // Returns the app credentials after they were emptied, so callers see the cleared state.
        authManager.clearCredentials();

        return authSettings.getAppCredentials();
    }

    public ActionResponse authenticateApp(AzureAppCredentials credentials, boolean autoReset) {
        // Old credentials are cleared before the new ones are applied, so a failed attempt leaves
        // app authentication false.
        authManager.clearCredentials();
        authSettings.applyAppCredentials(credentials);

        IAuthenticationResult appAuthResult = null;

        try {
            // Any exception leaves the result null, which isTokenValid rejects, so the failure
            // branch below handles both cases.
            appAuthResult = authManager.acquireAppToken();
        } catch (MalformedURLException | ExecutionException | InterruptedException e) {
            log.errorException(e);
            // appAuthResult remains null
        }


        if (authManager.isTokenValid(appAuthResult)) {
            log.debug("App authentication succeeded");
            authSettings.setAppAuthenticated(true);

            if (autoReset) {
                // With autoReset, a successful app sign-in also removes the user sign-in, leaving
                // app authentication as the only one.
                authManager.resetAuthentication(); // remove user auth
            }

            return ActionResponse.ok(authSettings.getAppCredentials());
        } else {
            log.debug("App authentication failed");
            authSettings.setAppAuthenticated(false);

            // Failure still carries the applied credentials, with the error message added to the
            // response.
            return ActionResponse.ok(authSettings.getAppCredentials()).error("App authentication failed");
        }
    }


    public long getAppSecretExpiry() {
        // Returns -1 on every call.
        return -1L;
    }

}
