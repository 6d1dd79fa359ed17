/*
 * Drives the Microsoft sign-in, app set-up and upload actions end to end against an AzureStandIn
 * server. start() points the module's authority host, Graph URL and client id at that server,
 * trusts it in this JVM and builds a ModuleApplicationContext with the module beans, components
 * and action handlers before refresh(). Each test calls a handler by its action name through
 * call(), which round-trips the answer through JSON so assertions see the map a client would get.
 * The tests share the static context and server and run in @Order sequence, each relying on the
 * accounts, credentials and flags earlier ones left behind. stop() cancels the instance's timers,
 * closes everything and restores the system properties and default SSL context.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.bo.UserBusinessObject;
import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.starface.core.component.utils.MailComponent;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import standin.AzureStandIn;

/**
 * The Microsoft sign-in, app set-up and upload actions against the sign-in/Graph stand-in, through
 * the handler beans of AzureAuthApi in a module context built as the module start builds it.
 * The steps build on each other: sign-in, app set-up, upload, sign-out.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AzureAuthTest {

    /**
     * Every system property this class may leave set, including the javax.net.ssl trust store
     * settings; stop() clears each one so later test classes in the same JVM do not inherit these
     * endpoints or trust settings.
     */
    private static final List<String> SETTINGS = List.of(AzureAuthManager.AUTHORITY_HOST_PROPERTY,
            AzureGraphClientFactory.GRAPH_URL_PROPERTY, AzureClientConfig.CLIENT_ID_PROPERTY, "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType");

    private static AzureStandIn standIn;
    private static ModuleEnvironment env;
    private static ModuleApplicationContext context;
    private static AzureAppCredentials created;
    private static SSLContext defaultSsl;
    private static ModulesHost host;

    @BeforeAll
    static void start() throws Exception {
        // Tokens live 4 minutes, under MSAL's 5-minute margin: every silent request is a refresh.
        standIn = new AzureStandIn(443, 240);
        // Captured before trustInThisJvm runs, so stop() can put back both the JVM-wide SSL
        // context and the HttpsURLConnection socket factory.
        defaultSsl = SSLContext.getDefault();
        standIn.trustInThisJvm();
        System.setProperty(AzureAuthManager.AUTHORITY_HOST_PROPERTY, standIn.authorityHost());
        System.setProperty(AzureGraphClientFactory.GRAPH_URL_PROPERTY, standIn.graphUrl());
        System.setProperty(AzureClientConfig.CLIENT_ID_PROPERTY, "0f4c3a5e-5f0e-4c7a-9d7e-2a1b3c4d5e6f");
        host = new ModulesHost();
        // Module "Recorder" with instance id "recorder-1"; both names reappear later in the
        // created app's display name and in the report mail subject.
        env = host.env(host.instance(host.module("Recorder", 1), "recorder-1", true));
        context = new ModuleApplicationContext(env.getRuntimeEnvironment(), env, AzureAuthTest.class.getClassLoader());
        // All registrations, including the component and handler registrars below, must happen
        // before refresh(); handlers are later looked up by action name as ActionHandler beans.
        for (Class<?> bean : List.of(ModuleScopes.class, ModuleContextFactory.class, ReportNotifier.class,
                TranscriptCache.class, AzureModuleContext.class, AzureClientConfig.class, AccessControl.class,
                LicenseStatusService.class, LicenseFeatureChecker.class, UserService.class, ApiDispatcher.class)) {
            context.registerModuleBean(bean);
        }
        ComponentRegistrar.registerComponents(context);
        ActionHandlerRegistrar.registerHandlers(context);
        context.refresh();
    }

    @AfterAll
    static void stop() throws Exception {
        // Cancels this instance's timer tasks first, so none of them runs against the context or
        // server closed on the next lines.
        BaseTimerTask.cancelAll(env.getModuleInstanceId());
        context.close();
        standIn.close();
        SETTINGS.forEach(System::clearProperty);
        SSLContext.setDefault(defaultSsl);
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultSsl.getSocketFactory());
    }

    /** The action's answer as the dispatcher sends it: data, error, notification. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> call(String action, String data) throws Exception {
        ActionRequest request = ActionRequest.create();
        request.actionName = action;
        request.data = data;
        // The bean name is the action name; a handler returns either an ActionResponse of its own,
        // which can carry an error or notification, or a plain value that is wrapped as ok.
        Object result = context.getBean(action, ActionHandler.class).invoke(request);
        ActionResponse response = result instanceof ActionResponse r ? r : ActionResponse.ok(result);
        // Serialising and parsing back turns typed results into maps, lists, strings and booleans,
        // which is why the tests compare against plain values such as false or List.of(...).
        return JsonUtils.fromJson(response.toJson(), Map.class);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> data(String action, String data) throws Exception {
        // Unwraps only the "data" part, so error and notification are dropped; use call() where
        // those matter.
        return (Map<String, Object>) call(action, data).get("data");
    }

    /** LOGIN_AZURE_USER blocks while the user signs in in a browser: here the stand-in's page. */
    private static Map<String, Object> login(String user) throws Exception {
        // startLogin("") returns once a device code is shown, so GET_AZURE_DEVICE_CODE can then
        // report the server's device-login URI and the code to sign in with; login.get() blocks
        // until the handler has returned.
        CompletableFuture<Map<String, Object>> login = startLogin("");
        assertEquals(standIn.baseUrl() + "/devicelogin", data("GET_AZURE_DEVICE_CODE", null).get("uri"));
        signIn(shownCode(), user);
        return login.get();
    }

    /** Starts LOGIN_AZURE_USER and waits until the shown device code is no longer the given one. */
    private static CompletableFuture<Map<String, Object>> startLogin(String shown) throws Exception {
        // On a thread of its own: MSAL's requests run on the common pool.
        CompletableFuture<Map<String, Object>> login = new CompletableFuture<>();
        // The handler blocks until sign-in completes, so it runs on a separate thread while this
        // method goes on to read the shown code.
        new Thread(() -> {
            try {
                login.complete(data("LOGIN_AZURE_USER", "{\"exclusiveLogin\":false}"));
            } catch (Exception e) {
                login.completeExceptionally(e);
            }
        }).start();
        // Polls at most 100 times, 100 ms apart (about 10 seconds), and stops early once the shown
        // code differs from the given one or the login has already finished; passing the current
        // code lets a second login wait until its own start has replaced it.
        for (int i = 0; i < 100 && shownCode().equals(shown) && !login.isDone(); i++) {
            Thread.sleep(100);
        }
        return login;
    }

    private static String shownCode() throws Exception {
        return (String) data("GET_AZURE_DEVICE_CODE", null).get("key");
    }

    /** The user's browser step: the stand-in's sign-in page with the code. */
    private static void signIn(String code, String user) throws Exception {
        // Sends the request a browser would send after entering the code; the 200 status only
        // shows that the page was served, and whether sign-in succeeded is shown by the login
        // future.
        HttpResponse<String> page = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(
                standIn.baseUrl() + "/devicelogin?user_code=" + code + "&user=" + user)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, page.statusCode());
    }

    @Test
    @Order(1)
    void emptyStorageIsNotSignedIn() throws Exception {
        // Runs before any login, so no account is stored: both flags are false and the account
        // name is an empty string, not null.
        Map<String, Object> status = data("GET_AZURE_AUTHENTICATION", null);
        assertEquals(false, status.get("isAuth"));
        assertEquals(false, status.get("isUserAuth"));
        assertEquals("", status.get("userAccountName"));
    }

    @Test
    @Order(2)
    void deviceCodeLoginSignsTheUserInAndASecondLoginReplacesIt() throws Exception {
        Map<String, Object> status = login("alice@contoso.example");
        assertEquals(true, status.get("isUserAuth"));
        assertEquals("alice@contoso.example", data("GET_AZURE_AUTHENTICATION", null).get("userAccountName"));
        assertEquals("", data("GET_AZURE_DEVICE_CODE", null).get("key"), "the used code is no longer shown");

        // A second sign-in on the same manager completes too, with the other account.
        assertEquals("bob@contoso.example", login("bob@contoso.example").get("userAccountName"));
        // grants records every grant type the server received; finding device_code proves that
        // sign-in went through the device-code flow.
        assertTrue(standIn.grants.contains("device_code"));
    }

    @Test
    @Order(3)
    void refreshUsesTheStoredAccountsRefreshToken() throws Exception {
        // Only grants received after this count are checked. If 4 grants were recorded before,
        // subList(4, 5) must be exactly ["refresh_token"], so the refresh started no second
        // device-code sign-in.
        int grants = standIn.grants.size();
        Map<String, Object> status = data("REFRESH_AZURE_USER_TOKEN", null);
        assertEquals(true, status.get("isUserAuth"));
        assertEquals(false, status.get("isUserAuthError"));
        assertEquals(List.of("refresh_token"), standIn.grants.subList(grants, standIn.grants.size()));
    }

    @Test
    @Order(4)
    void refreshTaskMailsTheAdminsOnceWhenTheConnectionIsLostAndWhenItIsBack() throws Exception {
        List<MailComponent.Mail> mails = context.getBean(MailComponent.class).sent;
        // Runs the refresh task directly, the way its hourly timer would, instead of waiting for
        // its schedule.
        Runnable hourlyRun = () -> new RefreshUserAuthTask(context.getBean(AzureModuleContext.class), true).execute();
        // While the server refuses requests, two failed runs leave isUserAuth true and set
        // isUserAuthError; the total of two mails below shows that the second failure sent no
        // further mail.
        standIn.down = true;
        hourlyRun.run();
        hourlyRun.run();
        Map<String, Object> status = data("GET_AZURE_AUTHENTICATION", null);
        assertEquals(List.of(true, true), List.of(status.get("isUserAuth"), status.get("isUserAuthError")));
        // The run after recovery clears the error flag and sends the second mail, the one saying
        // the connection was restored.
        standIn.down = false;
        hourlyRun.run();
        assertEquals(false, data("GET_AZURE_AUTHENTICATION", null).get("isUserAuthError"));
        assertEquals(2, mails.size());
        assertEquals("Recorder Report: recorder-1 - Microsoft Benutzerauthentifizierung", mails.get(0).subject);
        assertTrue(mails.get(0).text.startsWith("Das Modul konnte keine Verbindung"));
        assertTrue(mails.get(1).text.contains("wiederhergestellt"));
    }

    @Test
    @Order(5)
    void createAppRegistersItOnceAndReturnsWorkingCredentials() throws Exception {
        // Two calls, but the server ends up holding one app: the second call finds it by its
        // display name and returns the same appId, while the app then carries two password
        // credentials.
        Map<String, Object> first = data("CREATE_AZURE_APP", null);
        Map<String, Object> second = data("CREATE_AZURE_APP", null);
        assertEquals(1, standIn.applications.size(), "the second call finds the app by its name");
        var app = standIn.applications.values().iterator().next();
        assertEquals("[SF-Module] Recorder", app.get("displayName").asText());
        assertEquals(first.get("appId"), app.get("appId").asText());
        assertEquals(second.get("appId"), first.get("appId"));
        assertEquals(2, app.get("passwordCredentials").size());
        assertEquals(standIn.tenantId, first.get("tenantId"));
        // Converted through JSON into AzureAppCredentials and kept in the static field for the
        // later credential and permission tests.
        created = JsonUtils.fromJson(JsonUtils.toJson(first), AzureAppCredentials.class);
    }

    @Test
    @Order(6)
    void appCredentialsAreCheckedWithAClientCredentialToken() throws Exception {
        // A copy made through JSON, so changing its secret leaves created untouched.
        AzureAppCredentials wrong = JsonUtils.fromJson(JsonUtils.toJson(created), AzureAppCredentials.class);
        wrong.appSecret = "not-the-secret";
        // A wrong secret is refused with a notification titled "App authentication failed", and
        // the app flag stays false.
        Map<String, Object> refused = call("SET_AZURE_APP_CREDENTIALS",
                "{\"exclusiveLogin\":false,\"azureAppCredentials\":" + JsonUtils.toJson(wrong) + "}");
        assertEquals("App authentication failed", ((Map<?, ?>) refused.get("notification")).get("title"));
        assertEquals(false, data("GET_AZURE_AUTHENTICATION", null).get("isAppAuth"));

        // With exclusiveLogin false, setting the app credentials keeps the signed-in user, as the
        // isUserAuth check further down shows.
        Map<String, Object> accepted = call("SET_AZURE_APP_CREDENTIALS",
                "{\"exclusiveLogin\":false,\"azureAppCredentials\":" + JsonUtils.toJson(created) + "}");
        assertNull(accepted.get("notification"));
        assertEquals(created.appId, ((Map<?, ?>) accepted.get("data")).get("appId"));
        Map<String, Object> status = data("GET_AZURE_AUTHENTICATION", null);
        assertEquals(true, status.get("isAppAuth"));
        assertEquals(true, status.get("isUserAuth"), "not an exclusive login");
        assertEquals(created.appSecret, data("GET_AZURE_APP_CREDENTIALS", null).get("appSecret"));
    }

    @Test
    @Order(7)
    void uploaderPutsTheFileIntoTheDriveInByteRanges(@TempDir Path dir) throws Exception {
        // 6 MiB plus 17 bytes (6,291,473) of seeded random data, so the content is the same on
        // every run; the two PUT /upload/ requests counted below show the file went up in two byte
        // ranges.
        byte[] bytes = new byte[6 * 1024 * 1024 + 17];
        new Random(7).nextBytes(bytes);
        Path file = Files.write(dir.resolve("call-1.wav"), bytes);
        OneDriveUploader uploader = context.getBean(OneDriveUploader.class);

        // With app credentials: the root site's drive, through the app's client-credential token.
        assertTrue(uploader.uploadFile("recordings", file, false));
        // The server keys stored files as "drive:path"; with app credentials the file lands in the
        // root drive under the folder "recordings".
        assertArrayEquals(bytes, standIn.files.get("drive-root:recordings/call-1.wav"));
        assertEquals(2, standIn.requests.stream().filter(r -> r.startsWith("PUT /upload/")).count());

        // Signed in as a user only: the user's own drive.
        call("RESET_AZURE_APP_CREDENTIALS", null);
        // With the app credentials reset, the upload goes to the drive of the account from the
        // second login, at the top level because the folder is empty.
        assertTrue(uploader.uploadFile("", file, true));
        assertArrayEquals(bytes, standIn.files.get("drive-bob@contoso.example:call-1.wav"));
    }

    @Test
    @Order(8)
    void logoutClearsTheUserAndResetClearsTheApp() throws Exception {
        Map<String, Object> status = data("LOGOUT_AZURE_USER", null);
        assertEquals(false, status.get("isUserAuth"));
        assertEquals("", status.get("userAccountName"));
        // Refreshing after logout sends no grant at all, because no account is left to refresh
        // with.
        int grants = standIn.grants.size();
        assertEquals(false, data("REFRESH_AZURE_USER_TOKEN", null).get("isUserAuth"));
        assertEquals(grants, standIn.grants.size(), "nothing left to refresh with");

        Map<String, Object> credentials = data("RESET_AZURE_APP_CREDENTIALS", null);
        assertEquals("", credentials.get("appId"));
        assertFalse((Boolean) data("GET_AZURE_AUTHENTICATION", null).get("isAuth"));

        // A module built on this core stores credentials it got elsewhere under their own names.
        AzureAuthManager manager = context.getBean(AzureAuthManager.class);
        // Arguments in the order tenant, app id, secret, secret id; GET_AZURE_APP_CREDENTIALS then
        // returns each under its own name, and getTenantId reads the tenant back.
        manager.storeCredentials("tenant-1", "app-1", "secret-1", "secret-id-1");
        Map<String, Object> stored = data("GET_AZURE_APP_CREDENTIALS", null);
        assertEquals(List.of("app-1", "secret-1", "secret-id-1", "tenant-1"), List.of(stored.get("appId"),
                stored.get("appSecret"), stored.get("appSecretId"), stored.get("tenantId")));
        assertEquals("tenant-1", manager.getTenantId());
    }

    @Test
    @Order(9)
    void disabledEmailNotificationSendsNoMailWhenTheSignInHasExpired() throws Exception {
        List<MailComponent.Mail> mails = context.getBean(MailComponent.class).sent;
        // The flag starts false; SET takes no data, switches it on and answers with the new value
        // true.
        assertEquals(false, call("GET_DISABLE_AZURE_AUTH_EMAIL_NOTIFICATION", null).get("data"));
        assertEquals(true, call("SET_DISABLE_AZURE_AUTH_EMAIL_NOTIFICATION", null).get("data"));
        assertEquals(true, call("GET_DISABLE_AZURE_AUTH_EMAIL_NOTIFICATION", null).get("data"));
        int sent = mails.size();
        // Runs after the logout test, so there is no valid sign-in; with the flag set, the mail
        // count must stay unchanged.
        context.getBean(AzureAuthManager.class).refreshAuthStatus();
        assertEquals(sent, mails.size());
    }

    @Test
    @Order(10)
    void overlappingLoginsLetTheFirstCompleteAndLaterCallsAnswer() throws Exception {
        // The first login shows a code; the second login is started with that code as the shown
        // one, so its wait ends as soon as the code changes.
        CompletableFuture<Map<String, Object>> first = startLogin("");
        String code = shownCode();
        // The second login clears the first one's code as it starts; the user then signs in with that code.
        startLogin(code);
        // Signing in with the first login's code completes the first login within 30 seconds, and
        // the new account can then be refreshed.
        signIn(code, "carol@contoso.example");
        assertEquals("carol@contoso.example", first.get(30, TimeUnit.SECONDS).get("userAccountName"));
        assertEquals(true, data("REFRESH_AZURE_USER_TOKEN", null).get("isUserAuth"));
    }

    @Test
    @Order(11)
    void appCredentialActionsAreForAdministratorsOnly() throws Exception {
        // Goes through ApiDispatcher with a JWT, so the permission check applies; call() invokes
        // handlers directly and skips it.
        ApiDispatcher dispatcher = context.getBean(ApiDispatcher.class);
        JwtVerifierComponent jwt = host.context.getBean(JwtVerifierComponent.class);
        UserBusinessObject users = host.context.getBean(UserBusinessObject.class);
        // A user without permissions and one with ADMINISTRATION, both created in the host's user
        // store so the tokens issued below resolve to them.
        ExtendedUserData plain = users.createUser(new ExtendedUserData());
        ExtendedUserData admin = new ExtendedUserData();
        admin.getPermissions().add(Permission.ADMINISTRATION);
        users.createUser(admin);
        String credentials = "{\"exclusiveLogin\":false,\"azureAppCredentials\":" + JsonUtils.toJson(created) + "}";
        for (String action : List.of("CREATE_AZURE_APP", "GET_AZURE_APP_CREDENTIALS", "RESET_AZURE_APP_CREDENTIALS",
                "SET_AZURE_APP_CREDENTIALS")) {
            ActionRequest request = DispatchHost.request(action, credentials, jwt.issue(plain.getAccountId()));
            Map<?, ?> refused = JsonUtils.fromJson(dispatcher.dispatch(request).toJson(), Map.class);
            // Each of the four app-credential actions is refused with the authorization error
            // code; the action name serves as the assertion message.
            assertEquals(ErrorCode.AUTHORIZATION.getCode(), refused.get("error"), action);
        }
        ActionRequest request = DispatchHost.request("GET_AZURE_APP_CREDENTIALS", null, jwt.issue(admin.getAccountId()));
        Map<?, ?> answered = JsonUtils.fromJson(dispatcher.dispatch(request).toJson(), Map.class);
        // The administrator gets an answer, the app id "app-1" stored by storeCredentials in the
        // logout test.
        assertEquals("app-1", ((Map<?, ?>) answered.get("data")).get("appId"));
    }
}
