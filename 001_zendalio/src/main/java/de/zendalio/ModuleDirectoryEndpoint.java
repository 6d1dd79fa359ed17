package de.zendalio;

import de.starface.com.rpc.server.DynamicRpcMethod;
import de.starface.com.rpc.server.RpcMethod;
import de.starface.com.rpc.server.RpcObjectRegistry;
import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.vertico.starface.module.core.ModuleRegistry;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * RPC endpoint that lists the instances of the deployed modules together with
 * their module versions. The list can be restricted to modules whose id starts
 * with the {@code sfmId8} value passed in the request data.
 *
 * <h3>Lifecycle</h3>
 * <p>All fp-core versions register under the same endpoint name. A version only
 * takes over an existing registration if it is strictly newer than the
 * currently registered owner. The owner unregisters itself on deactivation.
 *
 * <h3>Consumer contract</h3>
 * <p>Request ({@code API_REQUEST} base64-encoded JSON):
 * <pre>{@code
 * {"accessToken":"<jwt>", "data":"{\"sfmId8\":\"<moduleIdPrefix>\"}"}
 * }</pre>
 *
 * <p>Response ({@code API_RESPONSE} base64-encoded), one item per instance:
 * <pre>{@code
 * {"instanceId":"<instanceId>", "instanceName":"<name>",
 *  "active":true, "moduleId":"<moduleId>", "moduleVersion":<long>}
 * }</pre>
 */
public final class ModuleDirectoryEndpoint {

    /** Fixed endpoint name shared by all versions. */
    public static final String endpointName = "zendalio.module-directory.v1";

    /**
     * Property key holding the version string of the fp-core that currently
     * owns the endpoint. It is written on registration and cleared on
     * unregistration.
     */
    private static final String ownerVersionProperty = "de.zendalio.core.module-directory.owner-version";

    /**
     * Holds the single shared instance. It is volatile so the double-checked lock in getInstance
     * never hands out a partly built object.
     */
    private static volatile ModuleDirectoryEndpoint instance;

    private final ModuleLogger log;
    private final JwtVerifierComponent jwtVerifier;
    private final ModuleRegistry moduleRegistry;
    private DynamicRpcMethod registeredMethod;

    private ModuleDirectoryEndpoint(ModuleLogger log, JwtVerifierComponent jwtVerifier, ModuleRegistry moduleRegistry) {
        this.log = log;
        this.jwtVerifier = jwtVerifier;
        this.moduleRegistry = moduleRegistry;
        // Runs once per instance, before any request can reach isAuthorized.
        JwtVerifierBridge.resolveVerifyMethod(jwtVerifier);
    }

    /**
     * Only the first call's arguments take effect. Later calls return the existing instance and
     * ignore the logger, verifier and registry they pass.
     */
    public static ModuleDirectoryEndpoint getInstance(ModuleLogger log, JwtVerifierComponent jwtVerifier, ModuleRegistry moduleRegistry) {
        if (instance == null) {
            synchronized (ModuleDirectoryEndpoint.class) {
                if (instance == null) {
                    instance = new ModuleDirectoryEndpoint(log, jwtVerifier, moduleRegistry);
                }
            }
        }
        return instance;
    }

    /**
     * Registers the endpoint unless it is already registered by this instance
     * or by an equal or newer version.
     */
    public synchronized void updateEndpoint() {
        try {
            RpcMethod current = RpcObjectRegistry.DEFAULT_REGISTRY.lookupRpcMethod(endpointName);
            if (current == null) {
                // No owner — register immediately
                registerEndpoint();
                return;
            }
            // Already our endpoint — nothing to do
            if (current == registeredMethod) return;
            // Version gate: only take over if our version is strictly newer
            String ownerVersion = System.getProperty(ownerVersionProperty);
            // An absent or blank owner version counts as older, so such a registration is always
            // taken over. An equal version is never replaced.
            if (isNewerVersion(ModuleVersion.VERSION, ownerVersion)) {
                // The old owner still holds its own registeredMethod. Its later unregisterEndpoint
                // call sees that it no longer owns the name and leaves both the endpoint and the
                // property alone.
                RpcObjectRegistry.DEFAULT_REGISTRY.unregisterRpcMethod(endpointName);
                registerEndpoint();
            }
        } catch (Throwable t) {
            // Errors are only logged. The caller gets no signal of whether registration happened.
            log.logStackTrace(t);
        }
    }

    /**
     * Unregisters the endpoint if this instance owns it, so another version
     * can register it.
     */
    public synchronized void unregisterEndpoint() {
        try {
            RpcMethod current = RpcObjectRegistry.DEFAULT_REGISTRY.lookupRpcMethod(endpointName);
            // Only the current owner removes the endpoint and clears the version property. A
            // replaced owner leaves both to its successor.
            if (current != null && current == registeredMethod) {
                RpcObjectRegistry.DEFAULT_REGISTRY.unregisterRpcMethod(endpointName);
                System.clearProperty(ownerVersionProperty);
                registeredMethod = null;
                log.trace("Unregistered module-directory endpoint (owner deactivating)");
            }
        } catch (Throwable t) {
            log.errorException(t);
        }
    }

    private void registerEndpoint() {
        DynamicRpcMethod ep = new DynamicRpcMethod(endpointName, this::handleRequest);
        RpcObjectRegistry.DEFAULT_REGISTRY.registerRpcMethod(ep);
        registeredMethod = ep;
        // Written after the method is registered. Other copies read this value as the installed
        // version in isNewerVersion.
        System.setProperty(ownerVersionProperty, ModuleVersion.VERSION);
        log.trace("Registered module-directory endpoint (fp-core 11.0.19)");
    }

    @SuppressWarnings("unused")
    private Object handleRequest(DynamicRpcMethod method, Object[] params) {
        Map<String, Object> resp = new HashMap<>();
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> paramMap = (Map<String, Object>) params[0];
            String encodedRequest = (String) paramMap.get("API_REQUEST");
            String requestJson = new String(Base64.getDecoder().decode(encodedRequest), StandardCharsets.UTF_8);
            ApiRequest req = JsonUtils.fromJson(requestJson, ApiRequest.class);
            // Checked before the data is parsed, so a caller without a valid token gets only the
            // authentication failure.
            if (!isAuthorized(req.accessToken)) {
                return putResponse(resp, ActionResponse.fail(ErrorCode.AUTHENTICATION).toJson());
            }

            String moduleFilter = extractModuleIdPrefix(req.data);
            List<Map<String, Object>> items = new ArrayList<>();
            for (Module module : moduleRegistry.getModules()) {
                // Prefix match on the module id. A null filter lists every module; this covers
                // absent, blank or unparsable data and data without "sfmId8".
                if (moduleFilter != null && !module.getId().startsWith(moduleFilter)) continue;
                long moduleVersion = module.getVersion();
                for (ModuleInstance instance : moduleRegistry.getInstances4Module(module.getId())) {
                    Map<String, Object> item = new HashMap<>();
                    item.put("moduleId", module.getId());
                    item.put("instanceId", instance.getId());
                    item.put("instanceName", instance.getName());
                    item.put("active", !instance.getDisabled());
                    // The version belongs to the module, so every instance of one module carries
                    // the same value.
                    item.put("moduleVersion", moduleVersion);
                    items.add(item);
                }
            }
            return putResponse(resp, ActionResponse.ok(items).toJson());
        } catch (Throwable t) {
            log.errorException(t);
            // Failures return the same one-entry API_RESPONSE map as success, holding the general
            // error JSON.
            return putResponse(resp, ActionResponse.generalErrorJson());
        }
    }

    private boolean isAuthorized(String token) {
        if (StringUtils.isBlank(token)) return false;
        try {
            return JwtVerifierBridge.verifyToken(jwtVerifier, token).isPresent();
        } catch (Throwable t) {
            log.logStackTrace(t);
            return false;
        }
    }

    private static Map<String, Object> putResponse(Map<String, Object> resp, String json) {
        resp.put("API_RESPONSE", Base64.getEncoder().encodeToString(json.getBytes(StandardCharsets.UTF_8)));
        return resp;
    }

    /**
     * Never throws. Any parse failure returns null, which means no filter. A non-string sfmId8 is
     * used in its toString form.
     */
    private static String extractModuleIdPrefix(String data) {
        if (data == null || data.isBlank()) return null;
        try {
            @SuppressWarnings("unchecked")
            Map<String, Object> parsed = JsonUtils.fromJson(data, Map.class);
            Object id = parsed.get("sfmId8");
            return id != null ? id.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Simple semantic version comparison. Returns {@code true} if
     * {@code candidate} is strictly newer than {@code installed}.
     * Handles versions like "11.0.19-dev", "11.0.20", "2.0.24".
     */
    static boolean isNewerVersion(String candidate, String installed) {
        if (installed == null || installed.isBlank()) return true;
        // Splits on dots and hyphens. "11.0.19-dev" gives 11, 0, 19 and "dev", and "dev" parses to
        // 0. Compared with "11.0.19", the missing fourth part also counts as 0, so the two are
        // equal and neither is newer.
        String[] cParts = candidate.split("[.\\-]");
        String[] iParts = installed.split("[.\\-]");
        for (int i = 0; i < Math.max(cParts.length, iParts.length); i++) {
            int c = i < cParts.length ? parseVersionPart(cParts[i]) : 0;
            int inst = i < iParts.length ? parseVersionPart(iParts[i]) : 0;
            // The first differing part decides. "11.0.20" against "11.0.19" differs at 20 vs 19,
            // so it returns true. If all parts are equal, the result is false.
            if (c != inst) return c > inst;
        }
        return false;
    }

    private static int parseVersionPart(String part) {
        // Non-numeric parts and values outside the int range count as 0.
        try { return Integer.parseInt(part.trim()); } catch (Exception e) { return 0; }
    }

    @SerializedData
    private static class ApiRequest {
        public String actionName;
        public String data;
        public String token;
        public String accessToken;
    }
}
