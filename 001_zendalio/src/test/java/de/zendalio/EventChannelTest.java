/*
 * Starts an embedded Tomcat on a random loopback port with the host's login servlet, mounts the
 * websocket event route on that context, and drives the route through a JDK websocket client. The
 * host, Tomcat, context and route are static and shared by every test, and the route is mounted
 * only after tomcat.start(). Login returns a token in its JSON body and a cookie in its headers:
 * the cookie authenticates the websocket handshake and the token authenticates each rpc. A ticket
 * from TicketStore, passed as a query parameter, is the other way in. The unmount test mounts a
 * new route before it returns so the shared field stays usable.
 */
package de.zendalio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.websocket.CloseReason.CloseCodes;

import de.vertico.starface.servlets.LoginServlet;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.websocket.server.WsSci;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The event channel served by embedded Tomcat, with the host's login, reached by a websocket client. */
class EventChannelTest {

    private static DispatchHost host;
    private static Tomcat tomcat;
    private static Context web;
    private static WsEventRoute route;
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        host = new DispatchHost();
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("dispatch-tomcat").toString());
        tomcat.setHostname("127.0.0.1");
        // Port 0 lets the OS choose a free port; base() reads the real port back from the
        // connector.
        tomcat.setPort(0);
        // Embedded Tomcat creates its default connector on this call, so without it nothing would
        // listen.
        tomcat.getConnector();
        web = tomcat.addContext("", null);
        // WsSci runs at start and installs the websocket server container into this context, which
        // is why the route is mounted after tomcat.start().
        web.addServletContainerInitializer(new WsSci(), null);
        Tomcat.addServlet(web, "login", new LoginServlet(host.jwt, host.directory));
        web.addServletMappingDecoded(LoginServlet.MAPPING, "login");
        tomcat.start();
        route = WsEventRoute.mount(host.context, web);
    }

    @AfterAll
    static void stop() throws Exception {
        // The route is unmounted before Tomcat stops, and the host context is closed last.
        route.unmount();
        tomcat.stop();
        tomcat.destroy();
        host.context.close();
    }

    @Test
    void signedInAccountGetsWelcomeEventsAndRpcResults() throws Exception {
        HttpResponse<String> login = HTTP.send(HttpRequest.newBuilder(URI.create(base("http") + "/login?account="
                + host.user)).build(), HttpResponse.BodyHandlers.ofString());
        String token = (String) JsonUtils.fromJson(login.body(), Map.class).get("accessToken");
        // Keeps only the "name=value" part of the cookie and drops attributes such as Path, so it
        // can be sent back as a Cookie header.
        String cookie = login.headers().firstValue("Set-Cookie").orElseThrow().split(";")[0];
        Client client = Client.connect(route.getPath(), cookie);

        // Comparing the whole map also proves the welcome frame has no other keys.
        assertEquals(Map.of("t", "welcome", "protocol", "1", "moduleVersion", "3"), client.next());
        // A hello that reports version 2 is answered with a reload frame.
        client.send(Map.of("t", "hello", "version", "2"));
        assertEquals("reload", client.next().get("t"));

        // SUM is an async command: answered later, under its id
        client.send(Map.of("t", "subscribe", "topics", List.of("calls")));
        // The id is sent as the number 7 but comes back as the string "7".
        client.send(rpc(7, "SUM", "[1,2]", token));
        Map<String, Object> result = client.next();
        // Only t and id are compared here because the result frame also carries a response map.
        assertEquals(Map.of("t", "rpc-result", "id", "7"), Map.of("t", result.get("t"), "id", result.get("id")));
        assertEquals(3, ((Map<?, ?>) result.get("response")).get("data"));

        // The subscribed "calls" topic delivers this publish as an event frame with seq 1.
        EventHub.getInstance().publish("calls", Map.of("n", 1));
        assertEquals(Map.of("t", "event", "topic", "calls", "seq", 1, "payload", Map.of("n", 1)), client.next());

        // An empty token still produces an rpc result; the failure sits in response.error as the
        // AUTHENTICATION code.
        client.send(rpc(8, "PING", null, ""));
        assertEquals(ErrorCode.AUTHENTICATION.getCode(), ((Map<?, ?>) client.next().get("response")).get("error"));
        client.send(rpc(9, "NO_SUCH_ACTION", null, token));
        assertEquals(ErrorCode.GENERAL.getCode(), ((Map<?, ?>) client.next().get("response")).get("error"));
        // Unlike rpc(), which puts the request in as a JSON string, this frame sends it as an
        // object, and the channel answers with rpc-error instead of an rpc result.
        client.send(Map.of("t", "rpc", "id", 10, "request", Map.of("actionName", "PING")));
        assertEquals(Map.of("t", "rpc-error", "id", "10", "msg", "invalid request"), client.next());
    }

    @Test
    void unauthenticatedConnectionIsClosedAndTicketsServeOnce() throws Exception {
        // With neither cookie nor ticket the server closes the socket with VIOLATED_POLICY.
        assertEquals(CloseCodes.VIOLATED_POLICY.getCode(), Client.connect(route.getPath(), null).closeCode());

        // The ticket is taken straight from TicketStore, without login; the second connect with
        // the same ticket is refused, so each ticket works once.
        String ticket = TicketStore.getInstance().issue(new Principal(host.user, Set.of(), false));
        assertEquals("welcome", Client.connect(route.getPath() + "?ticket=" + ticket, null).next().get("t"));
        assertEquals(CloseCodes.VIOLATED_POLICY.getCode(),
                Client.connect(route.getPath() + "?ticket=" + ticket, null).closeCode());
    }

    @Test
    void unmountClosesConnectionsAndRemovesTheEndpoint() throws Exception {
        String ticket = TicketStore.getInstance().issue(new Principal(host.admin, Set.of(), true));
        Client client = Client.connect(route.getPath() + "?ticket=" + ticket, null);
        client.next();
        // Unmounting closes the open connection with GOING_AWAY, and a new handshake on the same
        // path fails: the join() in connect throws.
        route.unmount();
        try {
            assertEquals(CloseCodes.GOING_AWAY.getCode(), client.closeCode());
            assertThrows(Exception.class, () -> Client.connect(route.getPath(), null));
        } finally {
            // Mounted again in finally so tests that run later, in any order, still find a route.
            route = WsEventRoute.mount(host.context, web);
        }
    }

    /**
     * The LinkedHashMap keeps the keys in the order t, id, request; the request is the JSON text
     * of DispatchHost.request.
     */
    private static Map<String, Object> rpc(int id, String action, String data, String token) throws Exception {
        Map<String, Object> frame = new LinkedHashMap<>();
        frame.put("t", "rpc");
        frame.put("id", id);
        frame.put("request", JsonUtils.toJson(DispatchHost.request(action, data, token)));
        return frame;
    }

    private static String base(String scheme) {
        // Used with "http" for login and "ws" for the websocket client.
        return scheme + "://127.0.0.1:" + tomcat.getConnector().getLocalPort();
    }

    /**
     * Collects complete text messages in a queue and the close code in a future, so tests can wait
     * on them with a timeout.
     */
    private static final class Client implements WebSocket.Listener {
        private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        private final CompletableFuture<Integer> closed = new CompletableFuture<>();
        /**
         * Collects the fragments of one message until onText reports the last one.
         */
        private StringBuilder partial = new StringBuilder();
        private WebSocket socket;

        static Client connect(String path, String cookie) {
            Client client = new Client();
            WebSocket.Builder builder = HTTP.newWebSocketBuilder();
            if (cookie != null) {
                builder.header("Cookie", cookie);
            }
            // join() blocks until the handshake completes; a refused handshake surfaces here as an
            // exception.
            client.socket = builder.buildAsync(URI.create(base("ws") + path), client).join();
            return client;
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                frames.add(partial.toString());
                partial = new StringBuilder();
            }
            // The JDK WebSocket delivers a message only after it is requested, so without this
            // call no further frames would arrive.
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed.complete(statusCode);
            return null;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> next() throws Exception {
            // Waits up to 10 seconds; a null means nothing arrived and the test fails with "no
            // frame".
            String frame = frames.poll(10, TimeUnit.SECONDS);
            assertNotNull(frame, "no frame");
            return JsonUtils.fromJson(frame, Map.class);
        }

        void send(Map<String, ?> frame) throws Exception {
            socket.sendText(JsonUtils.toJson(frame), true).join();
        }

        int closeCode() throws Exception {
            // Throws TimeoutException if the server does not close within 10 seconds.
            return closed.get(10, TimeUnit.SECONDS);
        }
    }
}
