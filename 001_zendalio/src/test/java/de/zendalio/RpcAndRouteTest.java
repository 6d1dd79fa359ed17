/*
 * Runs the host's web parts in an embedded Tomcat on a random loopback port, started fresh before
 * each test and destroyed after it. The RPC servlet serves /xml-rpc, and a default servlet answers
 * everything else. One test starts a real module from a built backend jar and waits until its
 * endpoint appears in the JVM-wide RPC registry. It then calls the endpoint over XML-RPC with a
 * base64 JSON envelope carrying a token, and checks that deactivation removes the endpoint. The
 * other test installs an HttpRoute through a Spring context bound to Tomcat's servlet context and
 * probes it over HTTP.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.starface.com.rpc.server.RpcObjectRegistry;
import de.starface.com.rpc.server.RpcServlet;
import de.starface.core.component.security.jwt.JwtVerifierComponent;
import de.vertico.starface.host.ExampleHost;
import de.vertico.starface.module.core.model.Module;
import de.vertico.starface.module.core.model.ModuleInstance;

import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.apache.catalina.Context;
import org.apache.catalina.servlets.DefaultServlet;
import org.apache.catalina.startup.Tomcat;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.context.support.GenericWebApplicationContext;

/** The host's web container (embedded Tomcat on 127.0.0.1): the XML-RPC endpoint and a module's HTTP route. */
class RpcAndRouteTest {

    /**
     * Used as Tomcat's base directory and document base, and as the place where the backend jar is
     * built.
     */
    @TempDir
    Path base;

    /**
     * JUnit's default lifecycle makes a new test object per method, so each test gets its own
     * host, "Core" module and enabled "Main" instance.
     */
    private final ModulesHost host = new ModulesHost();
    private final Module own = host.module("Core", 7);
    private final ModuleInstance instance = host.instance(own, "Main", true);
    private Tomcat tomcat;
    private Context web;
    private String baseUrl;

    @BeforeEach
    void startContainer() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(base.toString());
        // Port 0 lets the OS choose a free port; the real port can only be read after start.
        tomcat.setPort(0);
        // Binds the connector to loopback only.
        tomcat.getConnector().setProperty("address", "127.0.0.1");
        web = tomcat.addContext("", base.toString());
        Tomcat.addServlet(web, "xmlrpc", new RpcServlet());
        web.addServletMappingDecoded("/xml-rpc", "xmlrpc");
        Tomcat.addServlet(web, "default", new DefaultServlet());
        // "/" is the default mapping, so any path not served elsewhere, including a removed route,
        // gets the default servlet's 404.
        web.addServletMappingDecoded("/", "default");
        tomcat.start();
        baseUrl = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    @AfterEach
    void stopContainer() throws Exception {
        tomcat.stop();
        // destroy after stop releases the connector and its port before the next test starts a new
        // container.
        tomcat.destroy();
    }

    @Test
    void moduleDirectoryOverXmlRpc() throws Exception {
        // The endpoint is one per JVM: a module started by an earlier test may still hold it.
        RpcObjectRegistry.DEFAULT_REGISTRY.unregisterRpcMethod(ModuleDirectoryEndpoint.endpointName);
        // The first 8 characters of this id identify the module both in the request and in the
        // expected instance id, as in "1234abcd-instance-1".
        String moduleId = UUID.randomUUID().toString();
        ExampleHost example = new ExampleHost(BackendJars.build(base.resolve("backend.jar").toFile()), moduleId, 0);
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(baseUrl + "/xml-rpc"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        try {
            // The module's licence check task registers the endpoint on its first run, right after the start.
            example.start();
            // Polls every 100 ms, up to 100 times (about 10 seconds), and stops as soon as the
            // endpoint is registered; if it never appears, the call below fails.
            for (int i = 0; i < 100 && RpcObjectRegistry.DEFAULT_REGISTRY.lookupRpcMethod(ModuleDirectoryEndpoint.endpointName) == null; i++) {
                Thread.sleep(100);
            }
            // The token comes from the example host's own verifier, which the endpoint uses to
            // check it.
            JwtVerifierComponent jwt = example.getHostContext().getBean(JwtVerifierComponent.class);
            // The envelope is JSON whose data field is itself a JSON string, hence the escaped
            // quotes: with id "1234abcd-..." the data reads {"sfmId8":"1234abcd"}.
            String listed = call(client, "{\"accessToken\":\"" + jwt.issue(17) + "\",\"data\":\"{\\\"sfmId8\\\":\\\""
                    + moduleId.substring(0, 8) + "\\\"}\"}");
            assertTrue(listed.contains("\"instanceId\":\"" + moduleId.substring(0, 8) + "-instance-1\""), listed);
            assertTrue(listed.contains("\"instanceName\":\"zendalio\"") && listed.contains("\"moduleVersion\":1"), listed);
            // A bad token comes back as an error in the response body, not as an XML-RPC fault.
            assertTrue(call(client, "{\"accessToken\":\"forged\"}").contains("error"));

            // The module's stop path takes the endpoint away with it.
            example.fire(InstanceLifecycleHandler.ON_DEACTIVATE);
            assertNull(RpcObjectRegistry.DEFAULT_REGISTRY.lookupRpcMethod(ModuleDirectoryEndpoint.endpointName));
        } finally {
            // Both steps sit in finally so the host is closed and the module's repository entry
            // cleaned even when an assertion fails.
            example.close();
            BackendJars.cleanRepo(moduleId);
        }
    }

    private static String call(XmlRpcClient client, String request) throws Exception {
        // The request is encoded as UTF-8, then base64, and sent as the only parameter under
        // API_REQUEST; the reply's API_RESPONSE value is decoded the same way in reverse.
        Map<?, ?> response = (Map<?, ?>) client.execute(ModuleDirectoryEndpoint.endpointName, new Object[]{
                Map.of("API_REQUEST", Base64.getEncoder().encodeToString(request.getBytes(StandardCharsets.UTF_8)))});
        return new String(Base64.getDecoder().decode((String) response.get("API_RESPONSE")), StandardCharsets.UTF_8);
    }

    @Test
    void routeInstalledInTheWebContext() throws Exception {
        // Binding the Spring context to Tomcat's servlet context lets the installer reach the
        // running web container; with the host context as parent, the host's beans are visible
        // from it.
        GenericWebApplicationContext spring = new GenericWebApplicationContext(web.getServletContext());
        spring.setParent(host.context);
        spring.refresh();
        ModuleEnvironment env = host.env(instance, spring);
        // The prefix must end with a slash, and bodies over 16 bytes are rejected.
        HttpRoute route = HttpRoute.builder(own.getId(), "/fp/echo/").log(env.getLogger()).maxBodyBytes(16)
                .handler(req -> {
                    if (req.subPath.equals("fail")) {
                        throw new IllegalStateException("handler failed");
                    }
                    // Echoes the request so the test can see how it was split: POST
                    // /fp/echo/a/b?x=1 with body "hi" gives subPath "a/b", query printed as the
                    // map {x=1}, and the reply "POST a/b {x=1} hi".
                    return HttpRoute.RouteResponse.text(200, req.method + " " + req.subPath + " " + req.query + " " + req.body);
                }).build();
        // The same handler under a prefix without a trailing slash makes build throw.
        assertThrows(IllegalArgumentException.class, () -> HttpRoute.builder(own.getId(), "/fp/echo").log(env.getLogger())
                .handler(route.getHandler()).build());

        assertTrue(HttpRouteInstaller.install(env.getRuntimeEnvironment(), route));
        HttpResponse<String> ok = post("/fp/echo/a/b?x=1", "hi");
        assertEquals(200, ok.statusCode());
        assertEquals("POST a/b {x=1} hi", ok.body());
        // 17 bytes is one over the 16-byte limit, so the request is answered 413 with a JSON
        // error.
        HttpResponse<String> tooLarge = post("/fp/echo/a", "x".repeat(17));
        assertEquals(413, tooLarge.statusCode());
        assertEquals("{\"ok\":false,\"error\":\"body-too-large\"}", tooLarge.body());
        // A handler exception becomes a 500 JSON reply of exactly {"ok":false}, without the
        // exception message.
        HttpResponse<String> failed = post("/fp/echo/fail", "");
        assertEquals(500, failed.statusCode());
        assertTrue(failed.headers().firstValue("Content-Type").orElse("").startsWith("application/json"));
        assertEquals("{\"ok\":false}", failed.body());

        HttpRouteInstaller.uninstall(env.getRuntimeEnvironment(), route);
        // Once uninstalled, the path falls through to the default servlet and returns 404.
        assertEquals(404, post("/fp/echo/a", "").statusCode());
    }

    private HttpResponse<String> post(String path, String body) throws Exception {
        // Each call builds a new HttpClient and sends a POST with the given string body.
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(baseUrl + path))
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
