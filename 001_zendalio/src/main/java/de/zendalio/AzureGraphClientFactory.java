/*
 * Builds Microsoft Graph clients from the sign-in state kept in AzureSessionStore. Two kinds of
 * client are built: one from the stored app id, secret and tenant, and one from a token acquired
 * silently through AzureAuthManager for the account rebuilt from the session. The public getters
 * read the session flags to choose between them and return null when no matching sign-in is
 * recorded. Every client is finished by newGraphClient, which applies the configured base URL.
 */
package de.zendalio;

import com.azure.core.credential.TokenCredential;
import com.azure.core.http.HttpClient;
import com.azure.core.http.netty.NettyAsyncHttpClientBuilder;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.identity.DeviceCodeCredential;
import com.azure.identity.DeviceCodeCredentialBuilder;
import com.azure.identity.implementation.MsalToken;
import com.microsoft.aad.msal4j.IAccount;
import com.microsoft.aad.msal4j.IAuthenticationResult;
import com.microsoft.aad.msal4j.ITokenCacheAccessAspect;
import com.microsoft.graph.core.authentication.AzureIdentityAuthenticationProvider;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import reactor.core.publisher.Mono;

@Component
public class AzureGraphClientFactory {
  /**
   * System property read on every client build; when it is unset, DEFAULT_GRAPH_URL is used.
   */
  public static final String GRAPH_URL_PROPERTY = "de.zendalio.azure.graph.url";
  public static final String DEFAULT_GRAPH_URL = "https://graph.microsoft.com/v1.0";
  private final ModuleLogger logger;

  private final AzureSessionStore sessionStore;

  private final AzureAuthManager authManager;

  @Autowired
  public AzureGraphClientFactory(ModuleLogger logger,
                                 AzureSessionStore sessionStore,
                                 AzureAuthManager authManager) {
    this.logger = logger;
    this.sessionStore = sessionStore;
    this.authManager = authManager;
  }

  /**
   * Takes the same three collaborators from the module context; the session store is the context's
   * settings object.
   */
  public AzureGraphClientFactory(AzureModuleContext context) {
    logger = context.getLogger();
    sessionStore = context.getSettings();
    authManager = context.getAuthManager();
  }

  /**
   * App auth is checked first, so an app session wins even when a user is also signed in. Unlike
   * getUserGraphClient, the user error flag is not consulted here.
   */
  public GraphServiceClient getGraphClient()
          throws MalformedURLException, ExecutionException, InterruptedException {
    if (sessionStore.isAppAuthenticated()) {
      return createAppGraphClient();
    } else if (sessionStore.isUserAuthenticated()) {
      return createUserGraphClient();
    }
    return null;

  }

  /**
   * Returns null while the user error flag is set and never falls back to app auth.
   */
  public GraphServiceClient getUserGraphClient()
          throws MalformedURLException, ExecutionException, InterruptedException {
    if (sessionStore.isUserAuthenticated() && !sessionStore.isUserAuthError()) {
      return createUserGraphClient();
    }
    return null;
  }

  public GraphServiceClient getAppGraphClient() {
    if (sessionStore.isAppAuthenticated()) {
      return createAppGraphClient();
    }
    return null;
  }

  private GraphServiceClient createUserGraphClient()
          throws MalformedURLException, ExecutionException, InterruptedException {
    // The account is rebuilt from the username, home account id, environment and tenant profiles
    // stored by storeAccount, not fetched from the identity service.
    IAccount account = sessionStore.getAccount();
    logger.debug(String.format(
            "Create de.zendalio.core.azure.Azure client with user authentication (appId: %s, authority: %s, "
                    + "scopes: %s) with de.zendalio.core.azure.Azure account %s (id %s)",
            authManager.getClientId(),
            authManager.getDefaultAuthority(),
            String.join(" - ", authManager.getScopes()),
            account.username(), account.homeAccountId()));
    return buildUserClient(authManager.getClientId(), authManager.getTokenCacheAspect(),
            authManager.getDefaultAuthority(), account, authManager.getScopes());
  }

  private GraphServiceClient createAppGraphClient() {
    // Only the secret's length is formatted (%d), so the secret text itself stays out of the log.
    logger.debug(String.format("Create de.zendalio.core.azure.Azure client with app authentication (appId: %s, appSecret: %d, tenantId: %s, scopes: %s)",
            sessionStore.getAppId(),
            sessionStore.getAppSecret().length(),
            sessionStore.getTenantId(),
            String.join(" - ", authManager.getGraphScopes())));
    return buildAppClient(sessionStore.getAppId(), sessionStore.getAppSecret(),
            sessionStore.getTenantId(), authManager.getGraphScopes());
  }

  private GraphServiceClient buildUserClient(String clientId,
                                             ITokenCacheAccessAspect aspect,
                                             String authority, IAccount account,
                                             List<String> scopes)
          throws MalformedURLException, ExecutionException, InterruptedException {
    // Blocking silent acquisition through a public client wired to the token cache aspect, so
    // cached or refreshable tokens for this account are used without prompting.
    IAuthenticationResult authResult = authManager.acquireSilentResult(
            authManager.buildPublicClient(clientId, aspect, authority), account, scopes);

    // The lambda ignores the request context and hands back the same result captured above on
    // every call; nothing here renews it, so a later token needs a new client.
    TokenCredential tokenCredential = tokenRequestContext -> Mono.just(new MsalToken(authResult));
    return newGraphClient(tokenCredential, scopes);
  }

  private GraphServiceClient buildAppClient(String appId, String secret, String tenantId,
                                            List<String> scopes) {
    HttpClient httpClient = new NettyAsyncHttpClientBuilder().build();
    ClientSecretCredentialBuilder credentialBuilder = new ClientSecretCredentialBuilder()
            .clientId(appId)
            .clientSecret(secret)
            .tenantId(tenantId)
            .authorityHost(AzureAuthManager.getAuthorityHost())
            .httpClient(httpClient);
    // For a non-default authority host the library's instance discovery is skipped.
    if (!AzureAuthManager.isDefaultAuthorityHost()) {
      credentialBuilder.disableInstanceDiscovery();
    }
    return newGraphClient(credentialBuilder.build(), scopes);
  }

  private GraphServiceClient buildDeviceCodeClient(String clientId, List<String> scopes) {
    // The device-code prompt, which carries the URI and code the user must enter, is only written
    // to the debug log.
    DeviceCodeCredential deviceCodeCredential = new DeviceCodeCredentialBuilder()
            .clientId(clientId)
            .challengeConsumer(challenge -> logger.debug(challenge.getMessage()))
            .build();
    return newGraphClient(deviceCodeCredential, scopes);
  }

  /**
   * A Graph client on the base URL of the setting {@value #GRAPH_URL_PROPERTY} (Microsoft's Graph
   * when unset); tokens are sent to that host only.
   */
  private static GraphServiceClient newGraphClient(TokenCredential credential, List<String> scopes) {
    String baseUrl = StringUtils.removeEnd(System.getProperty(GRAPH_URL_PROPERTY, DEFAULT_GRAPH_URL), "/");
    // The allowed-host list holds just the base URL's host, for the default "graph.microsoft.com";
    // the scope list is copied into an array for the provider.
    GraphServiceClient client = new GraphServiceClient(new AzureIdentityAuthenticationProvider(credential,
            new String[] {URI.create(baseUrl).getHost()}, scopes.toArray(new String[0])));
    // Without this the request adapter would keep the SDK's own base URL and ignore the configured
    // one.
    client.getRequestAdapter().setBaseUrl(baseUrl);
    return client;
  }
}
