/*
 * Stand-in for Microsoft's sign-in service and Graph (not part of the PBX host): an HTTPS server on
 * 127.0.0.1 with a self-signed certificate made at start. Sign-in under /{tenant}/oauth2/v2.0/:
 * devicecode, and token for the device-code, refresh-token and client-credentials grants; a device
 * code is approved at /devicelogin?user_code=..&user=.. (the user's browser step). Graph under
 * /v1.0: applications (list with $filter=displayName eq '..', create, patch, addPassword),
 * me/drive, sites/root/drive and drives/{id}/items/root:/{path}:/createUploadSession, whose upload
 * URL takes the file in byte ranges (PUT with Content-Range). Every token it issues is kept and
 * checked; Graph answers 401 without a valid one. Apps, their secrets and the uploaded files are
 * kept in memory; every request is recorded as "METHOD /path". MSAL sends a silent (refresh) request to
 * the account's environment, the bare host, so sign-in needs the default HTTPS port 443.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AzureStandIn implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PASSWORD = "changeit";

    /** The only tenant: its id is in every user's client info and id token. */
    public final String tenantId = UUID.randomUUID().toString();
    /** Every request as "METHOD /path", in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The grant types the token endpoint was asked for, in order. */
    public final List<String> grants = new CopyOnWriteArrayList<>();
    /** The registered applications by object id (Graph JSON). */
    public final Map<String, ObjectNode> applications = new ConcurrentHashMap<>();
    /** Uploaded files by "driveId:path". */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    /** While set, every connection is closed unanswered: the service can't be reached. */
    public volatile boolean down;

    private final long tokenSeconds;
    private final Path keyStore;
    private final HttpsServer server;
    /** user code -> approving user (null while pending); device code -> user code. */
    private final Map<String, String> approvals = new ConcurrentHashMap<>();
    private final Map<String, String> deviceCodes = new ConcurrentHashMap<>();
    private final Map<String, Grant> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, Grant> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, List<String>> secrets = new ConcurrentHashMap<>();
    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    /** Whom a token was issued to: a user name, or an app id; expiry in epoch seconds. */
    private record Grant(String subject, boolean user, String clientId, long expires) {
    }

    private record Upload(String fileKey, ByteArrayOutputStream bytes) {
    }

    /**
     * @param port         443 for MSAL's silent requests, 0 for any free port
     * @param tokenSeconds lifetime of the access tokens it issues
     */
    public AzureStandIn(int port, long tokenSeconds) throws Exception {
        this.tokenSeconds = tokenSeconds;
        keyStore = Files.createTempFile("azure-standin", ".p12");
        Files.delete(keyStore);
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.toString(), "-storepass", PASSWORD).redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(loadKeyStore(), PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Runs the stand-in on 127.0.0.1:443 until stopped and prints the settings that point a JVM (the
     * example host's) at it. A shown device code is approved with
     * GET https://127.0.0.1/devicelogin?user_code=CODE&user=NAME (curl -k).
     */
    public static void main(String[] args) throws Exception {
        AzureStandIn standIn = new AzureStandIn(443, 3600);
        standIn.keyStore.toFile().deleteOnExit();
        System.out.println("-Djavax.net.ssl.trustStore=" + standIn.keyStore + " -Djavax.net.ssl.trustStorePassword="
                + PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12 -Dde.zendalio.azure.authority="
                + standIn.authorityHost() + " -Dde.zendalio.azure.graph.url=" + standIn.graphUrl()
                + " -Dde.zendalio.azure.client.id=" + UUID.randomUUID());
    }

    public String baseUrl() {
        int port = server.getAddress().getPort();
        return "https://127.0.0.1" + (port == 443 ? "" : ":" + port);
    }

    /** The authority host, to which the tenant path is appended. */
    public String authorityHost() {
        return baseUrl() + "/";
    }

    public String graphUrl() {
        return baseUrl() + "/v1.0";
    }

    /**
     * Makes this JVM trust the certificate: the javax.net.ssl.trustStore settings (read by clients
     * built later) and the default SSL context (HttpsURLConnection).
     */
    public void trustInThisJvm() throws Exception {
        System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(loadKeyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** The user's browser step: signs the user in for the shown code. False for an unknown code. */
    public boolean approve(String userCode, String user) {
        return approvals.replace(userCode, "", user);
    }

    @Override
    public void close() throws IOException {
        server.stop(0);
        Files.deleteIfExists(keyStore);
    }

    private KeyStore loadKeyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        requests.add(method + " " + path);
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (down) {
            exchange.close();
            return;
        }
        try {
            if (path.endsWith("/oauth2/v2.0/devicecode")) {
                deviceCode(exchange, form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.endsWith("/oauth2/v2.0/token")) {
                token(exchange, path.split("/")[1], form(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/devicelogin")) {
                Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
                boolean approved = approve(query.getOrDefault("user_code", ""), query.getOrDefault("user", ""));
                reply(exchange, approved ? 200 : 404, approved ? "{}" : "{\"error\":\"unknown code\"}");
            } else if (path.startsWith("/upload/")) {
                upload(exchange, path.substring("/upload/".length()), body);
            } else if (path.startsWith("/v1.0/")) {
                graph(exchange, method, path.substring("/v1.0".length()), body);
            } else {
                reply(exchange, 404, "{}");
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, error("internal", String.valueOf(e)));
        }
    }

    private void deviceCode(HttpExchange exchange, Map<String, String> form) throws IOException {
        String userCode = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits()), 36).substring(0, 8).toUpperCase();
        String deviceCode = UUID.randomUUID().toString();
        approvals.put(userCode, "");
        deviceCodes.put(deviceCode, userCode + " " + form.get("client_id"));
        ObjectNode answer = MAPPER.createObjectNode().put("user_code", userCode).put("device_code", deviceCode)
                .put("verification_uri", baseUrl() + "/devicelogin").put("expires_in", 900).put("interval", 1)
                .put("message", "Open " + baseUrl() + "/devicelogin and enter the code " + userCode);
        reply(exchange, 200, answer.toString());
    }

    private void token(HttpExchange exchange, String tenant, Map<String, String> form) throws IOException {
        String grantType = form.getOrDefault("grant_type", "");
        grants.add(grantType);
        String clientId = form.get("client_id");
        String scope = form.getOrDefault("scope", "");
        if (grantType.endsWith("device_code")) {
            String entry = deviceCodes.get(form.getOrDefault("device_code", ""));
            String user = entry == null ? null : approvals.get(entry.split(" ")[0]);
            if (entry == null || !entry.endsWith(" " + clientId)) {
                reply(exchange, 400, error("expired_token", "AADSTS70019: the device code is unknown or expired."));
            } else if (user.isEmpty()) {
                reply(exchange, 400, error("authorization_pending", "AADSTS70016: waiting for the user to sign in."));
            } else {
                deviceCodes.remove(form.get("device_code"));
                approvals.remove(entry.split(" ")[0]);
                reply(exchange, 200, userTokens(clientId, user, scope).toString());
            }
        } else if (grantType.equals("refresh_token")) {
            Grant grant = refreshTokens.remove(form.getOrDefault("refresh_token", ""));
            if (grant == null || !grant.clientId().equals(clientId)) {
                reply(exchange, 400, error("invalid_grant", "AADSTS70000: the refresh token is not valid."));
            } else {
                reply(exchange, 200, userTokens(clientId, grant.subject(), scope).toString());
            }
        } else if (grantType.equals("client_credentials")) {
            String secret = form.get("client_secret");
            // Secrets exist only for the apps registered here, all in the one tenant.
            if (!tenantId.equals(tenant) || !secrets.getOrDefault(clientId, List.of()).contains(secret)) {
                reply(exchange, 401, error("invalid_client", "AADSTS7000215: Invalid client secret provided."));
            } else {
                String accessToken = issue(accessTokens, new Grant(clientId, false, clientId, now() + tokenSeconds));
                reply(exchange, 200, MAPPER.createObjectNode().put("token_type", "Bearer")
                        .put("expires_in", tokenSeconds).put("ext_expires_in", tokenSeconds)
                        .put("access_token", accessToken).toString());
            }
        } else {
            reply(exchange, 400, error("unsupported_grant_type", "AADSTS70003: " + grantType));
        }
    }

    private ObjectNode userTokens(String clientId, String user, String scope) {
        String oid = UUID.nameUUIDFromBytes(user.getBytes(StandardCharsets.UTF_8)).toString();
        ObjectNode claims = MAPPER.createObjectNode().put("aud", clientId).put("iss", baseUrl() + "/" + tenantId + "/v2.0")
                .put("iat", now()).put("nbf", now()).put("exp", now() + tokenSeconds).put("name", user)
                .put("preferred_username", user).put("oid", oid).put("sub", oid).put("tid", tenantId).put("ver", "2.0");
        ObjectNode clientInfo = MAPPER.createObjectNode().put("uid", oid).put("utid", tenantId);
        return MAPPER.createObjectNode().put("token_type", "Bearer").put("scope", scope)
                .put("expires_in", tokenSeconds).put("ext_expires_in", tokenSeconds)
                .put("access_token", issue(accessTokens, new Grant(user, true, clientId, now() + tokenSeconds)))
                .put("refresh_token", issue(refreshTokens, new Grant(user, true, clientId, Long.MAX_VALUE)))
                .put("id_token", base64("{\"alg\":\"none\",\"typ\":\"JWT\"}") + "." + base64(claims.toString()) + ".standin")
                .put("client_info", base64(clientInfo.toString()));
    }

    private void graph(HttpExchange exchange, String method, String path, byte[] body) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        Grant grant = accessTokens.get(auth.startsWith("Bearer ") ? auth.substring(7) : "");
        if (grant == null || grant.expires() < now()) {
            reply(exchange, 401, graphError("InvalidAuthenticationToken", "Access token is empty, unknown or expired."));
            return;
        }
        String[] parts = path.substring(1).split("/");
        String id = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : null;
        ObjectNode app = id == null ? null : applications.get(id);
        if (path.equals("/applications") && method.equals("GET")) {
            String filter = form(exchange.getRequestURI().getRawQuery()).getOrDefault("$filter", "");
            String name = filter.startsWith("displayName eq '") && filter.endsWith("'")
                    ? filter.substring(16, filter.length() - 1).replace("''", "'") : null;
            var value = MAPPER.createArrayNode();
            applications.values().stream().filter(a -> name == null || a.path("displayName").asText().equals(name))
                    .forEach(value::add);
            reply(exchange, 200, MAPPER.createObjectNode().set("value", value).toString());
        } else if (path.equals("/applications") && method.equals("POST")) {
            ObjectNode created = (ObjectNode) MAPPER.readTree(body);
            created.put("id", UUID.randomUUID().toString()).put("appId", UUID.randomUUID().toString());
            applications.put(created.get("id").asText(), created);
            reply(exchange, 201, created.toString());
        } else if (parts[0].equals("applications") && app == null) {
            reply(exchange, 404, graphError("Request_ResourceNotFound", "No application with id " + id));
        } else if (app != null && parts.length == 2 && method.equals("PATCH")) {
            app.setAll((ObjectNode) MAPPER.readTree(body));
            reply(exchange, 204, null);
        } else if (app != null && parts.length == 3 && parts[2].equals("addPassword") && method.equals("POST")) {
            JsonNode request = MAPPER.readTree(body).path("passwordCredential");
            String secret = UUID.randomUUID().toString().replace("-", "") + "~Sa";
            secrets.computeIfAbsent(app.path("appId").asText(), k -> new CopyOnWriteArrayList<>()).add(secret);
            ObjectNode credential = MAPPER.createObjectNode().put("displayName", request.path("displayName").asText(null))
                    .put("keyId", UUID.randomUUID().toString()).put("hint", secret.substring(0, 3))
                    .put("secretText", secret).put("startDateTime", OffsetDateTime.now().toString())
                    .put("endDateTime", OffsetDateTime.now().plusYears(2).toString());
            app.withArray("passwordCredentials").add(credential.deepCopy().put("secretText", (String) null));
            reply(exchange, 200, credential.toString());
        } else if (path.equals("/me/drive") && method.equals("GET") && grant.user()) {
            reply(exchange, 200, MAPPER.createObjectNode().put("id", "drive-" + grant.subject()).toString());
        } else if (path.equals("/sites/root/drive") && method.equals("GET")) {
            reply(exchange, 200, MAPPER.createObjectNode().put("id", "drive-root").toString());
        } else if (parts.length == 5 && parts[0].equals("drives") && parts[4].equals("createUploadSession")) {
            String item = URLDecoder.decode(parts[3], StandardCharsets.UTF_8);
            if (!item.startsWith("root:/") || !item.endsWith(":")) {
                reply(exchange, 400, graphError("invalidRequest", "Item path must be root:/{path}:"));
                return;
            }
            String session = UUID.randomUUID().toString();
            uploads.put(session, new Upload(id + ":" + item.substring(6, item.length() - 1), new ByteArrayOutputStream()));
            reply(exchange, 200, MAPPER.createObjectNode().put("uploadUrl", baseUrl() + "/upload/" + session)
                    .put("expirationDateTime", OffsetDateTime.now().plusHours(1).toString())
                    .set("nextExpectedRanges", MAPPER.createArrayNode().add("0-")).toString());
        } else {
            reply(exchange, 400, graphError("BadRequest", "Unsupported " + method + " " + path));
        }
    }

    /** One byte range (Content-Range: bytes from-to/total) of an upload session, in order. */
    private void upload(HttpExchange exchange, String session, byte[] body) throws IOException {
        Upload upload = uploads.get(session);
        String range = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range"));
        if (upload == null || !range.matches("bytes \\d+-\\d+/\\d+")) {
            reply(exchange, 404, graphError("itemNotFound", "No upload session or no Content-Range"));
            return;
        }
        String[] numbers = range.substring(6).split("[-/]");
        long from = Long.parseLong(numbers[0]);
        long to = Long.parseLong(numbers[1]);
        long total = Long.parseLong(numbers[2]);
        if (from != upload.bytes().size() || to - from + 1 != body.length) {
            reply(exchange, 416, graphError("invalidRange", "Expected range starting at " + upload.bytes().size()));
            return;
        }
        upload.bytes().writeBytes(body);
        if (upload.bytes().size() < total) {
            reply(exchange, 202, MAPPER.createObjectNode()
                    .put("expirationDateTime", OffsetDateTime.now().plusHours(1).toString())
                    .set("nextExpectedRanges", MAPPER.createArrayNode().add(upload.bytes().size() + "-")).toString());
            return;
        }
        uploads.remove(session);
        files.put(upload.fileKey(), upload.bytes().toByteArray());
        String name = upload.fileKey().substring(upload.fileKey().lastIndexOf('/') + 1);
        reply(exchange, 201, MAPPER.createObjectNode().put("id", UUID.randomUUID().toString())
                .put("name", name.substring(name.indexOf(':') + 1)).put("size", total).toString());
    }

    private static String issue(Map<String, Grant> tokens, Grant grant) {
        String token = UUID.randomUUID() + "." + UUID.randomUUID();
        tokens.put(token, grant);
        return token;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String base64(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        for (String pair : String.valueOf(encoded).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String error(String code, String description) {
        return MAPPER.createObjectNode().put("error", code).put("error_description", description)
                .put("correlation_id", UUID.randomUUID().toString()).toString();
    }

    private static String graphError(String code, String message) {
        ObjectNode answer = MAPPER.createObjectNode();
        answer.putObject("error").put("code", code).put("message", message);
        return answer.toString();
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }
}
