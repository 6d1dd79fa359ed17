/*
 * Sets up a dispatch fixture that tests call through dispatch(action, data, token). Host beans for
 * the token verifier and the account handler are registered first, then an admin and a plain
 * account are created in the host directory. The module context then gets access control, the
 * licence beans, the annotated Handlers class and two directly built handlers, after which the
 * registrar runs and the context is refreshed. Finally an ApiDispatcher is built from the
 * refreshed context's beans and registered back into it as a singleton.
 */
package de.zendalio;

import de.starface.bo.UserBusinessObject;
import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.vertico.starface.module.core.model.ModuleInstance;
import de.vertico.starface.persistence.connector.HostDirectory;
import de.vertico.starface.persistence.connector.PersonAndAccountHandler;
import de.vertico.starface.persistence.databean.core.ExtendedUserData;
import de.vertico.starface.persistence.databean.core.Permission;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

/**
 * A module context on the in-memory host with handlers for every binding form, registered by
 * {@link ActionHandlerRegistrar}, an admin and a plain account, and the host's token issuer.
 */
final class DispatchHost {

    final ModulesHost host = new ModulesHost();
    final HostDirectory directory = new HostDirectory();
    final JwtVerifierComponent jwt = new JwtVerifierComponent();
    final ModuleInstance instance = host.instance(host.module("dispatch", 3), "dispatch-1", true);
    final ModuleEnvironment env = host.env(instance);
    final ModuleApplicationContext context;
    final ApiDispatcher dispatcher;
    /**
     * Account ids of the two users, for tests that issue tokens for them.
     */
    final int admin;
    final int user;

    DispatchHost() {
        // These host beans are registered before the module context is created, so the context can
        // resolve them from the host.
        host.context.registerBean(JwtVerifierComponent.class, () -> jwt);
        host.context.registerBean(PersonAndAccountHandler.class, () -> new PersonAndAccountHandler(directory));
        admin = account("admin", true);
        user = account("user", false);

        context = new ModuleApplicationContext(env.getRuntimeEnvironment(), env, getClass().getClassLoader());
        context.registerBean(AccessControl.class);
        context.registerBean(LicenseStatusService.class, () -> new LicenseStatusService(env));
        context.registerBean(LicenseFeatureChecker.class);
        // Handlers holds the CoreCommand methods the registrar binds, one per binding form.
        context.registerHandlerBean(Handlers.class);
        // Handlers that need a licence or a licence feature, built directly: no annotation asks for them.
        context.registerBean("LICENSED", ActionHandler.class,
                () -> new ActionHandler(() -> "x", true, new DefaultPermissionChecker(), List.of()));
        // No licence grants NO_SUCH_FEATURE, so this handler is always refused for the missing
        // feature.
        context.registerBean("FEATURED", ActionHandler.class,
                () -> new ActionHandler(() -> "x", false, new DefaultPermissionChecker(), List.of("NO_SUCH_FEATURE")));
        // Runs after every handler bean is registered and before refresh.
        ActionHandlerRegistrar.registerHandlers(context);
        context.refresh();
        dispatcher = new ApiDispatcher(context, context.getBean(AccessControl.class), context.getBean(ModuleLogger.class),
                context.getBean(ModuleDescriptor.class), null, context.getBean(LicenseFeatureChecker.class),
                context.getBean(LicenseStatusService.class));
        // The dispatcher needs beans from the refreshed context, so it is added as a singleton
        // only afterwards and becomes resolvable by name.
        context.getBeanFactory().registerSingleton("apiDispatcher", dispatcher);
    }

    private int account(String login, boolean isAdmin) {
        ExtendedUserData data = new ExtendedUserData();
        data.setLoginNumber(login);
        if (isAdmin) {
            // Only the admin account gets ADMINISTRATION; the plain account has no permissions.
            data.getPermissions().add(Permission.ADMINISTRATION);
        }
        new UserBusinessObject(directory).createUser(data);
        // createUser fills in the account id on the data object passed to it.
        return data.getAccountId();
    }

    static ActionRequest request(String action, String data, String accessToken) {
        ActionRequest request = ActionRequest.create();
        request.actionName = action;
        request.data = data;
        request.accessToken = accessToken;
        return request;
    }

    /** The response as its JSON fields: data, error, notification. */
    @SuppressWarnings("unchecked")
    Map<String, Object> dispatch(String action, String data, String accessToken) throws JsonOperationException {
        // Going through JSON into a plain map lets tests check the data, error and notification
        // fields without the response class.
        return JsonUtils.fromJson(dispatcher.dispatch(request(action, data, accessToken)).toJson(), Map.class);
    }

    static class Handlers {
        @CoreCommand(command = "ECHO", async = false, checker = DefaultPermissionChecker.class)
        public String echo(String raw) {
            return raw;
        }

        @CoreCommand(command = "SUM", async = true, checker = DefaultPermissionChecker.class)
        public int sum(List<Integer> values) {
            return values.stream().mapToInt(Integer::intValue).sum();
        }

        @CoreCommand(command = "ACTION_NAME", async = false, checker = DefaultPermissionChecker.class)
        public String actionName(ActionRequest request) {
            return request.actionName;
        }

        @CoreCommand(command = "PING", async = false, checker = DefaultPermissionChecker.class)
        public String ping() {
            return "pong";
        }

        @CoreCommand(command = "OPTIONAL", async = false, checker = DefaultPermissionChecker.class)
        public String optional(@Nullable Integer value) {
            return value == null ? "none" : "got " + value;
        }

        /**
         * Sets no checker, unlike the other handlers.
         */
        @CoreCommand(command = "ADMIN_ONLY", async = false)
        public String adminOnly() {
            return "admin";
        }

        @CoreCommand(command = "FAILING", async = false, checker = DefaultPermissionChecker.class)
        public void failing() {
            // Fails with an ApiException carrying the BACKUP code and its own message, for tests
            // of how errors come back.
            throw new ApiException(ErrorCode.BACKUP).withError("backup failed");
        }
    }
}
