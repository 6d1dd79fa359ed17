/*
 * Tests the module's action dispatcher end to end on a DispatchHost. One host is built before all
 * tests, tokens are issued once for its admin and its plain user, and the host's context is closed
 * after the last test. The cases cover reaching a handler by action name with the caller bound,
 * and the handler count a scan of the module yields. They also cover which actions run async, the
 * error code each failing stage answers, and how request data is bound to a parameter by its type.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApiDispatcherTest {

    /**
     * Static so the one host and its tokens are shared by every test in the class.
     */
    private static DispatchHost host;
    private static String adminToken;
    private static String userToken;

    @BeforeAll
    static void start() {
        host = new DispatchHost();
        // Tokens are issued for the host's real account ids. Appending a character makes one fail
        // the check, as the error case shows.
        adminToken = host.jwt.issue(host.admin);
        userToken = host.jwt.issue(host.user);
    }

    @AfterAll
    static void stop() {
        host.context.close();
    }

    @Test
    void annotatedCommandIsReachedByItsNameWithTheCallerBound() throws Exception {
        Map<String, Object> response = host.dispatch("ECHO", "hello", userToken);
        assertEquals("hello", response.get("data"));
        assertNull(response.get("error"));
        // After the call the descriptor reports the caller's account id, which shows the
        // dispatcher binds the caller for the request.
        assertEquals(host.user, host.context.getBean(ModuleDescriptor.class).getAccountId());
        assertEquals("admin", host.dispatch("ADMIN_ONLY", null, adminToken).get("data"));
    }

    @Test
    void everyAnnotatedMethodOfTheModuleBecomesAHandlerBean() {
        try (ModuleApplicationContext module = new ModuleApplicationContext(host.env.getRuntimeEnvironment(), host.env,
                getClass().getClassLoader())) {
            module.scan(ModuleMain.BASE_PACKAGE);
            ComponentRegistrar.registerComponents(module);
            // 106 is the number of handler methods the scan of the module's base package
            // registers; adding or removing one changes it.
            assertEquals(106, ActionHandlerRegistrar.registerHandlers(module));
            for (String name : List.of("GET_LICENSE", "GET_CURRENT_AUTH_USER", "CREATE_AZURE_APP")) {
                // Each handler is registered as a bean named after its action.
                assertEquals(ActionHandler.class, module.getBeanFactory().getType(name));
            }
            assertTrue(ActionHandlerRegistrar.isAsync(module, "EXECUTE_ASTERISK_CLI_COMMAND"));
            assertFalse(ActionHandlerRegistrar.isAsync(module, "GET_LICENSE"));
        }
    }

    @Test
    void eachFailingStageAnswersItsErrorCode() throws Exception {
        // A blank action name answers GENERAL, even with a valid admin token.
        assertEquals(ErrorCode.GENERAL.getCode(), host.dispatch(" ", null, adminToken).get("error"));
        assertEquals(ErrorCode.AUTHENTICATION.getCode(), host.dispatch("PING", null, "").get("error"));
        assertEquals(ErrorCode.AUTHENTICATION.getCode(), host.dispatch("PING", null, adminToken + "x").get("error"));
        // an unknown action, after the token check
        assertEquals(ErrorCode.GENERAL.getCode(), host.dispatch("NO_SUCH_ACTION", null, adminToken).get("error"));
        // With no token, an unknown action answers AUTHENTICATION rather than GENERAL, so the
        // token check runs before the action lookup.
        assertEquals(ErrorCode.AUTHENTICATION.getCode(), host.dispatch("NO_SUCH_ACTION", null, null).get("error"));
        // the stand-in licence is not valid
        assertEquals(ErrorCode.LICENSE.getCode(), host.dispatch("LICENSED", null, adminToken).get("error"));
        assertEquals(ErrorCode.LICENSE.getCode(), host.dispatch("FEATURED", null, adminToken).get("error"));
        // the default checker wants an admin
        assertEquals(ErrorCode.AUTHORIZATION.getCode(), host.dispatch("ADMIN_ONLY", null, userToken).get("error"));
        // A handler failure answers that handler's own error code, plus a notification whose title
        // is checked.
        Map<String, Object> failed = host.dispatch("FAILING", null, userToken);
        assertEquals(ErrorCode.BACKUP.getCode(), failed.get("error"));
        assertEquals("backup failed", ((Map<?, ?>) failed.get("notification")).get("title"));
    }

    @Test
    void handlerArgumentsAreBoundByParameterType() throws Exception {
        // A String parameter gets the raw data text, JSON included. SUM's parameter is parsed from
        // the JSON array, so 1 + 2 + 3 gives 6.
        assertEquals("{\"raw\":1}", host.dispatch("ECHO", "{\"raw\":1}", userToken).get("data"));
        assertEquals(6, host.dispatch("SUM", "[1,2,3]", userToken).get("data"));
        assertEquals("ACTION_NAME", host.dispatch("ACTION_NAME", null, userToken).get("data"));
        assertEquals("pong", host.dispatch("PING", "ignored", userToken).get("data"));
        // missing data: refused unless the parameter is @Nullable
        assertEquals(ErrorCode.INVALID_REQUEST.getCode(), host.dispatch("ECHO", null, userToken).get("error"));
        // An empty or cut-off JSON text for a typed parameter answers INVALID_REQUEST, the same as
        // missing data.
        assertEquals(ErrorCode.INVALID_REQUEST.getCode(), host.dispatch("SUM", "", userToken).get("error"));
        assertEquals(ErrorCode.INVALID_REQUEST.getCode(), host.dispatch("SUM", "[1,", userToken).get("error"));
        assertEquals("none", host.dispatch("OPTIONAL", null, userToken).get("data"));
        assertEquals("got 4", host.dispatch("OPTIONAL", "4", userToken).get("data"));
    }
}
