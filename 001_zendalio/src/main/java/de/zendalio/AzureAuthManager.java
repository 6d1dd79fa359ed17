/*
 * Performs the module's Microsoft sign-ins with MSAL: a user token by device-code flow or silent
 * refresh through a public client, and an app token by client credentials through a confidential
 * client. Results are written to the shared AzureSessionStore through saveAccount,
 * resetAuthentication, markRefreshNeeded, storeCredentials and clearCredentials, which set the
 * user-authenticated, user-error and app-authenticated flags together. Clients are rebuilt on each
 * call from the configured authority host, and the public client uses the token cache aspect.
 * refreshAuthStatus adds e-mail notices on state changes, and optional callbacks receive the
 * results of the device-code login and of the app token request.
 */
package de.zendalio;

import com.microsoft.aad.msal4j.ClientCredentialFactory;
import com.microsoft.aad.msal4j.ClientCredentialParameters;
import com.microsoft.aad.msal4j.ConfidentialClientApplication;
import com.microsoft.aad.msal4j.DeviceCode;
import com.microsoft.aad.msal4j.DeviceCodeFlowParameters;
import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.aad.msal4j.PublicClientApplication;
import com.microsoft.aad.msal4j.SilentParameters;

import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class AzureAuthManager {
    /** Setting naming the sign-in authority host (https URL); Microsoft's when unset. */
    public static final String AUTHORITY_HOST_PROPERTY = "de.zendalio.azure.authority";
    /**
     * Used when the property is unset; it is also the only host for which instance discovery is
     * enabled.
     */
    public static final String DEFAULT_AUTHORITY_HOST = "https://login.microsoftonline.com/";

    private final AzureSessionStore authSettings;
    private final ModuleLogger log;
    private final ModuleDescriptor moduleInfo;
    private final ITokenCacheAccessAspect tokenCacheAspect;
    private final ReportNotifier notifier;


    /**
     * App ID of the public client, taken from AzureCredentialsSource; the confidential client uses
     * the app ID from the session store instead.
     */
    private final String clientId;
    /**
     * User scopes for the device-code and silent flows; graphScopes holds the single .default
     * Graph scope used for client credentials.
     */
    private final  List<String> scopes;
    private final List<String> graphScopes;
    /**
     * Volatile because the MSAL device-code callback writes it on another thread while
     * acquireTokenWithDeviceCode polls it.
     */
    private volatile String deviceUserCode;
    /**
     * Set only through the setters; both callbacks may stay null, and each use checks for that.
     */
    private Consumer<IAuthenticationResult> loginCallback;
    private Consumer<IAuthenticationResult> refreshCallback;


    @Autowired
    public AzureAuthManager(AzureCredentialsSource credentialsSource, AzureSessionStore authSettings, ModuleLogger log, ModuleDescriptor moduleInfo, TokenCacheAspect tokenCacheAspect, ReportNotifier notifier) {
        this.authSettings = authSettings;
        this.log = log;
        this.moduleInfo = moduleInfo;
        this.tokenCacheAspect = tokenCacheAspect;
        this.notifier = notifier;
        clientId = credentialsSource.getAppId();
        this.scopes = credentialsSource.getScopes();
        this.graphScopes = Collections.singletonList("https://graph.microsoft.com/.default");
    }
    /**
     * Builds its collaborators from the module context instead of injection, each as a new
     * instance rather than a shared bean.
     */
    public AzureAuthManager(AzureModuleContext moduleContext, AzureCredentialsSource credentialsSource) {
        log = moduleContext.getLogger();
        this.moduleInfo = new ModuleDescriptor(moduleContext);
        this.authSettings = new AzureSessionStore(moduleContext);
        this.tokenCacheAspect = new TokenCacheAspect(moduleContext);
        this.notifier = new ReportNotifier(moduleContext);
        clientId = credentialsSource.getAppId();
        this.scopes = credentialsSource.getScopes();
        this.graphScopes = Collections.singletonList("https://graph.microsoft.com/.default");
    }

    public PublicClientApplication createPublicClient() throws MalformedURLException {
        // The user client always goes to the tenant-independent organizations authority.
        return buildPublicClient(clientId, tokenCacheAspect, getDefaultAuthority());
    }

    public ConfidentialClientApplication createConfidentialClient() throws MalformedURLException {
        // App ID, secret and tenant all come from the session store, so credentials must be stored
        // before this is called; with a blank tenant the organizations authority is used.
        return buildConfidentialClient(authSettings.getAppId(), authSettings.getAppSecret(), getTenantAuthority());
    }

    public PublicClientApplication buildPublicClient(String clientId, ITokenCacheAccessAspect tokenCacheAspect, String authority) throws MalformedURLException {
        // Discovery follows isDefaultAuthorityHost, so a custom authority host is used without it.
        return PublicClientApplication.builder(clientId)
                .setTokenCacheAccessAspect(tokenCacheAspect)
                .authority(authority)
                .instanceDiscovery(isDefaultAuthorityHost())
                .build();
    }

    public ConfidentialClientApplication buildConfidentialClient(String clientId, String clientSecret, String authority) throws MalformedURLException {
        return ConfidentialClientApplication.builder(clientId, ClientCredentialFactory.createFromSecret(clientSecret))
                .authority(authority)
                .instanceDiscovery(isDefaultAuthorityHost())
                .build();
    }


    /**
     * Marks a successful user sign-in: sets authenticated, clears the error flag and stores the
     * account that later silent refreshes use.
     */
    public void saveAccount(IAccount account) {
        authSettings.setUserAuthenticated(true);
        authSettings.setUserAuthError(false);
        authSettings.storeAccount(account);
    }

    /**
     * Full user sign-out: clears both flags, the account and the access token; acquireSilentResult
     * then returns null until a new login.
     */
    public void resetAuthentication() {
        authSettings.setUserAuthenticated(false);
        authSettings.setUserAuthError(false);
        authSettings.storeAccount(null);
        authSettings.setAccessToken("");
    }

    public void markRefreshNeeded() {
        // Sets only the error flag; the account and the authenticated flag are kept, so a later
        // silent refresh can still succeed.
        authSettings.setUserAuthError(true);
    }




    public void storeCredentials(String tenantId, String applicationId, String applicationSecret, String applicationSecretId) {
        // The store takes app ID, secret ID, secret and tenant in that order, which differs from
        // this method's parameter order.
        authSettings.setAppAuthenticated(true);
        authSettings.storeAppCredentials(applicationId, applicationSecretId, applicationSecret, tenantId);
    }

    public void clearCredentials() {
        authSettings.setAppAuthenticated(false);
        authSettings.storeAppCredentials("", "", "", "");
    }

    /**
     * Tries a silent user-token refresh and notifies on state changes. The error and sign-in flags
     * are read before the attempt, so the connection-lost message goes out only when the error flag
     * flips to true, and the expired message only when the sign-in is lost. The restored message goes out only when a success follows an error. With email
     * notification disabled nothing is sent, and the return value is the same.
     */
    public boolean refreshAuthStatus() {
        var isAuthSuccess = false;

        var wasUserAuthenticationError = authSettings.isUserAuthError();
        var wasUserAuthenticated = authSettings.isUserAuthenticated();
        try {
            var clientApplication = createPublicClient();
            isAuthSuccess = acquireTokenSilently(clientApplication);
        } catch (MalformedURLException ex) {
            log.errorException(ex);
            // A bad authority URL counts as a connection problem: the error flag is set but the
            // sign-in is kept.
            markRefreshNeeded();
        }

        // Checked after the attempt, so the session flags are updated even when no notice is sent.
        if(authSettings.isEmailNotificationDisabled())
            return isAuthSuccess;

        if(!isAuthSuccess) {
            // After a failed attempt, "not authenticated" means the silent call returned no valid
            // token and resetAuthentication ran, so the user must sign in again. That is told once,
            // when the sign-in was still valid before this attempt.
            if(!authSettings.isUserAuthenticated()) {
                if(wasUserAuthenticated)
                    notifier.reportFormatted(moduleInfo.getModuleName(), moduleInfo.getModuleInstanceName(), "Microsoft Benutzerauthentifizierung",
                            "Die Microsoft Benutzerauthentifizierung ist abgelaufen. Bitte melden Sie sich in den Moduleinstellungen erneut an.");
            } else if(!wasUserAuthenticationError && authSettings.isUserAuthError()) {
                notifier.reportFormatted(moduleInfo.getModuleName(), moduleInfo.getModuleInstanceName(), "Microsoft Benutzerauthentifizierung",
                        "Das Modul konnte keine Verbindung zur Microsoft Benutzerauthentifizierung herstellen. Bitte überprüfen Sie die Netzwerk-/Moduleinstellungen auf Ihrer STARFACE. Sollte das Problem längerfristig bestehen, kann eine Neuanmeldung in den Moduleinstellungen notwendig werden.");
            }
        } else { // Is auth success
            // Example: the error flag was true, the silent refresh succeeds and saveAccount clears
            // the flag, so the restored notice is sent once; the next success finds the flag false
            // and sends nothing.
            if(wasUserAuthenticationError) {
                notifier.reportFormatted(moduleInfo.getModuleName(), moduleInfo.getModuleInstanceName(), "Microsoft Benutzerauthentifizierung",
                        "Die Verbindung zur Microsoft Benutzerauthentifizierung ist wiederhergestellt.");
            }
        }

        return isAuthSuccess;
    }




    /**
     * Errors and missing tokens end differently: an exception sets only the error flag, while a
     * result that fails isTokenValid, including null when no account is stored, signs the user
     * out.
     */
    public boolean acquireTokenSilently(PublicClientApplication clientApplication) {
        log.debug("Acquire Azure token silently");
        IAccount account = authSettings.getAccount();
        IAuthenticationResult result;
        try {
            result = acquireSilentResult(clientApplication, account, this.scopes);
        } catch (Exception ex) {
            log.errorException(ex);
            markRefreshNeeded();
            return false;
        }
        var success = isTokenValid(result);
        if(success) {
            log.debug("Acquired Azure token silently");
            // Stores the account from the result, which replaces the one held before.
            saveAccount(result.account());
        } else {
            log.debug("Could not acquire Azure token silently");
            resetAuthentication();
        }

        return success;
    }


    public boolean acquireTokenWithDeviceCode(PublicClientApplication clientApplication) throws InterruptedException, ExecutionException {

        log.debug("Acquire Azure token with device code flow. Timeout in 10 minutes. Don't wait for this function to return.");
        authSettings.storeDeviceCode(null);
        // Cleared before starting, so the polling loop can tell when this flow's code has arrived.
        deviceUserCode = null;

        // Consumer is passed in the acquireToken
        // Callback is called if the userCode and verificationUrl are available
        Consumer<DeviceCode> deviceCodeConsumer = (DeviceCode deviceCode) -> {
            log.debug("Received Azure device code " + deviceCode.userCode() + " " + deviceCode.verificationUri() + ". Write it in local storage.");
            System.out.println("Set Device Code: " + deviceCode);
            // Storing the code makes it the current device key; a later flow overwriting it is how
            // the loop below detects that this one was replaced.
            authSettings.storeDeviceCode(deviceCode);
            deviceUserCode = deviceCode.userCode();
        };

        DeviceCodeFlowParameters parameters =
                DeviceCodeFlowParameters.builder(new HashSet<>(this.scopes),
                                deviceCodeConsumer)
                        .build();

        // Starts the flow asynchronously; the loop below polls this future instead of blocking on
        // it.
        final var completableFuture = clientApplication.acquireToken(parameters);

        // This stage only logs; completableFuture itself still completes exceptionally, which the
        // check after the loop relies on.
        completableFuture.exceptionally(ex -> {
            log.errorException(ex);
            System.out.println(ExceptionUtils.getStackTrace(ex));
            return null; });

        var retryCounter = 0 ;
        // 300 polls at 2 seconds each, about 10 minutes in total.
        final var maxRetries = 10*60/2;
        while (!completableFuture.isDone() && retryCounter < maxRetries) {
            // if after 1 minute we have no token, kill it
            if(deviceUserCode == null && retryCounter > 35) {
                log.debug("Could not get device code within the first minute. Quitting");
                completableFuture.cancel(true);
                return false;
            }
            // another device code flow is running
            if(deviceUserCode != null && !authSettings.getDeviceKey().equals(deviceUserCode)) {
                log.debug("Another device code flow startet. Quitting this one (" + deviceUserCode + ")");
                completableFuture.cancel(true);
                return false;
            }

            retryCounter++;
            log.debug("User has not yet finished the device code flow (" + deviceUserCode + "). Wait for user authentication on browser (attempt " + retryCounter + ")...");
            Thread.sleep(2000);
        }

        // The loop ended at the 300-poll limit: the flow is cancelled and the code cleared, so no
        // stale code stays stored.
        if(!completableFuture.isDone()) {
            authSettings.storeDeviceCode(null);
            completableFuture.cancel(true);
            log.debug("Got no azure auth result for device code flow (" + deviceUserCode + ")");
            return false;
        }

        if(completableFuture.isCompletedExceptionally()) {
            log.debug("Exception on azure auth result for device code flow (" + deviceUserCode + ")");
            authSettings.storeDeviceCode(null);
            return false;
        }

        // The future is done and did not fail, so get returns at once.
        IAuthenticationResult result = completableFuture.get();
        log.debug("Got azure auth result for device code flow (" + deviceUserCode + ")");

        // delete device code
        authSettings.storeDeviceCode(null);

        var success = isTokenValid(result);
        if(success) {
            saveAccount(result.account());
        } else {
            log.debug(new Date() + "Could not acquired azure token with device code flow");
            resetAuthentication();
        }

        // The login callback also receives results that failed isTokenValid; it is not called on
        // timeout, cancellation or exception.
        if(loginCallback != null) {
            loginCallback.accept(result);
        }

        return success;
    }


    /**
     * Client-credentials flow for the .default Graph scope; it blocks on the future, so failures
     * reach the caller as ExecutionException.
     */
    public IAuthenticationResult acquireAppToken() throws MalformedURLException, ExecutionException, InterruptedException {
        var clientApplication = createConfidentialClient();

        var future = clientApplication.acquireToken(ClientCredentialParameters.builder(new HashSet<>(this.graphScopes)).build());

        var result = future.get();

        // Unlike the silent user flow, the result is not validated here; the refresh callback
        // receives it exactly as returned.
        if(refreshCallback != null)
            refreshCallback.accept(result);

        return result;
    }

    public IAuthenticationResult acquireUserToken() throws MalformedURLException, ExecutionException, InterruptedException {
        // Same silent flow as acquireTokenSilently, but it leaves the session flags untouched and
        // returns null when no account is stored.
        var clientApplication = createPublicClient();

        return acquireSilentResult(clientApplication, authSettings.getAccount(), getScopes());
    }

    public IAuthenticationResult acquireSilentResult(PublicClientApplication clientApplication, IAccount account, List<String> scopes) throws MalformedURLException, ExecutionException, InterruptedException {

        IAuthenticationResult result = null;
        // Without an account no silent flow is possible, so null is returned instead of calling
        // MSAL.
        if(account != null) {
            var future = clientApplication.acquireTokenSilently(
                    SilentParameters.builder(new HashSet<>(scopes), account).build()
            );

            result = future.get();
        }
        return result;
    }

    public boolean isTokenValid(IAuthenticationResult result) {
        // A token counts as valid when its access token is non-empty and its expiry lies after the
        // current time, read afresh on each call.
        return result != null && result.accessToken() != null && !result.accessToken().isEmpty()  && result.expiresOnDate() != null && result.expiresOnDate().after(new Date());
    }

    public AzureSessionStore getAuthSettings() {
        return authSettings;
    }
    public ITokenCacheAccessAspect getTokenCacheAspect() {
        return tokenCacheAspect;
    }

    public String getClientId() {
        return clientId;
    }

    public String getTenantId() {
        return authSettings.getTenantId();
    }

    public String getDefaultAuthority() {
        return buildAuthority(null);
    }
    public String getTenantAuthority() {
        return buildAuthority(authSettings.getTenantId());
    }
    private String buildAuthority(String tenantId) {
        if(StringUtils.isBlank(tenantId))
            return getAuthorityHost() + "organizations/";
        else
            return String.format("%s%s/", getAuthorityHost(), tenantId);
    }

    /** The authority host from its setting, with a trailing slash. */
    public static String getAuthorityHost() {
        return StringUtils.removeEnd(System.getProperty(AUTHORITY_HOST_PROPERTY, DEFAULT_AUTHORITY_HOST), "/") + "/";
    }

    /** Instance discovery asks Microsoft's host, so it runs only against Microsoft's authority. */
    public static boolean isDefaultAuthorityHost() {
        return DEFAULT_AUTHORITY_HOST.equals(getAuthorityHost());
    }

    public List<String> getScopes() {
        return scopes;
    }
    public List<String> getGraphScopes() {
        return graphScopes;
    }

    public void setLoginCallback(Consumer<IAuthenticationResult> loginCallback) {
        // Replaces any earlier callback; null turns notifications off.
        this.loginCallback = loginCallback;
    }

    public void setRefreshCallback(Consumer<IAuthenticationResult> refreshCallback) {
        this.refreshCallback = refreshCallback;
    }
}
