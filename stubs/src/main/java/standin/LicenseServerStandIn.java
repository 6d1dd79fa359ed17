/* Stand-in for the module's online licence server: on 127.0.0.1 it refuses every request with HTTP 403 and never serves a licence, a service plan or a key. */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LicenseServerStandIn implements AutoCloseable {

    /** Setting the module reads for the licence server's base URL. */
    public static final String LICENSE_URL_PROPERTY = "de.zendalio.license.url";

    private final HttpServer server;
    private final List<String> requests = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1 at the given port (0: any free port). */
    public LicenseServerStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::refuse);
        server.start();
    }

    /** Base URL ending in '/', e.g. http://127.0.0.1:41234/ */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Requests as "METHOD /path", oldest first. */
    public List<String> requests() {
        return requests;
    }

    private void refuse(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
        try (exchange) {
            exchange.sendResponseHeaders(403, -1);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
