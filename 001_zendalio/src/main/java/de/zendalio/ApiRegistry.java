/*
 * Keeps per-action settings in four maps keyed by the same action name: a supplier that creates
 * the ApiAction, an enabled flag, a permission and an optional quota check. Every register
 * overload goes through registerFull, which writes all four maps together, with null standing for
 * no permission or no quota check. For unknown names, isEnabled falls back to true and
 * getPermissionId to ADMINISTRATION. getHandler and getQuotaCheck return null for them.
 */
package de.zendalio;

import de.vertico.starface.persistence.databean.core.Permission;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.Supplier;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@Deprecated
public class ApiRegistry {

    private final ModuleEnvironment environment;
    /**
     * Suppliers are stored rather than actions, so an ApiAction is only created when a caller
     * invokes the supplier.
     */
    private final Map<String, Supplier<ApiAction>> handlers = new HashMap<>();
    private final Map<String, Boolean> enabledFlags = new HashMap<>();
    private final Map<String, Permission> permissions = new HashMap<>();
    private final Map<String, IntFunction<Boolean>> quotaChecks = new HashMap<>();

    public ApiRegistry(ModuleEnvironment environment) {
        this.environment = environment;
    }

    public Supplier<ApiAction> getHandler(String apiRequestName) {
        return handlers.get(apiRequestName);
    }

    public boolean isEnabled(String apiRequestName) {
        // Unknown names count as enabled, so isEnabled alone does not show that an action is
        // registered.
        return ObjectUtils.defaultIfNull(enabledFlags.get(apiRequestName), true);
    }

    public IntFunction<Boolean> getQuotaCheck(String apiRequestName) {
        return quotaChecks.get(apiRequestName);
    }

    @SuppressWarnings("unused")
    public int getPermissionId(String apiRequestName) {
        // Both an unknown name and a registration without a permission fall back to
        // ADMINISTRATION, since registerFull stores null for the latter.
        return ObjectUtils.defaultIfNull(permissions.get(apiRequestName), Permission.ADMINISTRATION).getPermissionId();
    }

    public void register(String apiRequestName, Supplier<ApiAction> apiAction, boolean enabled) {
        registerFull(apiRequestName, apiAction, enabled, null, null);
    }

    /**
     * The function is applied to the environment on every supplier call, not at registration time.
     */
    public void register(String apiRequestName, Function<ModuleEnvironment, ApiAction> apiAction, boolean enabled) {
        registerFull(apiRequestName, () -> apiAction.apply(environment), enabled, null, null);
    }

    @SuppressWarnings("unused")
    public void register(String apiRequestName, Supplier<ApiAction> apiAction, boolean enabled, Permission permission) {
        registerFull(apiRequestName, apiAction, enabled, permission, null);
    }

    @SuppressWarnings("unused")
    public void register(
            String apiRequestName,
            Function<ModuleEnvironment, ApiAction> apiAction,
            boolean enabled,
            Permission permission) {
        registerFull(apiRequestName, () -> apiAction.apply(environment), enabled, permission, null);
    }

    public void register(
            String apiRequestName, Supplier<ApiAction> apiAction, boolean enabled, IntFunction<Boolean> quotaCheck) {
        registerFull(apiRequestName, apiAction, enabled, null, quotaCheck);
    }

    public void register(
            String apiRequestName,
            Function<ModuleEnvironment, ApiAction> apiAction,
            boolean enabled,
            IntFunction<Boolean> quotaCheck) {
        registerFull(apiRequestName, () -> apiAction.apply(environment), enabled, null, quotaCheck);
    }

    private void registerFull(
            String apiRequestName,
            Supplier<ApiAction> apiAction,
            boolean enabled,
            Permission permission,
            IntFunction<Boolean> quotaCheck) {
        // Blank names and null actions are dropped without notice, leaving any earlier
        // registration under that name untouched.
        if (StringUtils.isBlank(apiRequestName) || apiAction == null) {
            return;
        }
        // Registering a name again overwrites all four entries, so omitting the permission or
        // quota check resets it to null.
        enabledFlags.put(apiRequestName, enabled);
        handlers.put(apiRequestName, apiAction);
        permissions.put(apiRequestName, permission);
        quotaChecks.put(apiRequestName, quotaCheck);
    }

    @SuppressWarnings("unused")
    public void unregister(String apiRequestName) {
        handlers.remove(apiRequestName);
        enabledFlags.remove(apiRequestName);
        permissions.remove(apiRequestName);
        quotaChecks.remove(apiRequestName);
    }

    /**
     * Entries from other replace same-named entries here; suppliers built from functions in other
     * keep applying other's environment, not this one.
     */
    public void mergeFrom(ApiRegistry other) {
        if (other == null) {
            return;
        }
        this.handlers.putAll(other.handlers);
        this.enabledFlags.putAll(other.enabledFlags);
        this.permissions.putAll(other.permissions);
        this.quotaChecks.putAll(other.quotaChecks);
    }
}
