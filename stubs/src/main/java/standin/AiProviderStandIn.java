/*
 * Stand-in for outside LLM providers (not part of the PBX host): a plain HTTP server on 127.0.0.1
 * speaking the OpenAI-compatible protocol (POST {base}/chat/completions, GET {base}/models under
 * /v1) and Ollama's (POST /api/chat, GET /api/tags). It answers from the request: it echoes the
 * last user message, or, when the request offers tools, calls the first tool with the last user
 * message as every argument. A Bearer key other than the accepted one gets 401.
 */
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AiProviderStandIn implements AutoCloseable {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final String acceptedKey;
    private final List<String> models;
    /** Every request body received, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** @param acceptedKey the only API key accepted on the OpenAI-compatible paths */
    public AiProviderStandIn(String acceptedKey, List<String> models) throws IOException {
        this.acceptedKey = acceptedKey;
        this.models = models;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/chat/completions", ex -> handle(ex, true, true));
        server.createContext("/v1/models", ex -> handle(ex, true, false));
        server.createContext("/api/chat", ex -> handle(ex, false, true));
        server.createContext("/api/tags", ex -> handle(ex, false, false));
        server.start();
    }

    public String openAiBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1";
    }

    public String ollamaBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange, boolean openAi, boolean chat) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(body);
        if (openAi && !("Bearer " + acceptedKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            reply(exchange, 401, "{\"error\":{\"message\":\"Incorrect API key provided\","
                    + "\"type\":\"invalid_request_error\",\"code\":\"invalid_api_key\"}}");
            return;
        }
        ObjectNode answer = MAPPER.createObjectNode();
        if (!chat) {
            ArrayNode list = answer.putArray(openAi ? "data" : "models");
            models.forEach(model -> list.addObject().put(openAi ? "id" : "name", model));
        } else {
            JsonNode request = MAPPER.readTree(body);
            ObjectNode message = MAPPER.createObjectNode().put("role", "assistant");
            String lastUser = "";
            for (JsonNode m : request.path("messages")) {
                if ("user".equals(m.path("role").asText())) {
                    lastUser = m.path("content").asText();
                }
            }
            JsonNode tool = request.path("tools").path(0).path("function");
            if (!tool.isMissingNode()) {
                ObjectNode arguments = MAPPER.createObjectNode();
                for (var names = tool.path("parameters").path("properties").fieldNames(); names.hasNext(); ) {
                    arguments.put(names.next(), lastUser);
                }
                ObjectNode call = message.putArray("tool_calls").addObject();
                call.put("id", "call_" + requests.size()).put("type", "function");
                ObjectNode function = call.putObject("function").put("name", tool.path("name").asText());
                // OpenAI sends the arguments as a JSON string, Ollama as an object.
                if (openAi) {
                    function.put("arguments", arguments.toString());
                } else {
                    function.set("arguments", arguments);
                }
                message.put("content", "");
            } else if (request.has("response_format") || "json".equals(request.path("format").asText())) {
                message.put("content", MAPPER.createObjectNode().put("echo", lastUser).toString());
            } else {
                message.put("content", "You said: " + lastUser);
            }
            answer.put("model", request.path("model").asText());
            if (openAi) {
                answer.putArray("choices").addObject().put("index", 0).put("finish_reason",
                        message.has("tool_calls") ? "tool_calls" : "stop").set("message", message);
            } else {
                answer.set("message", message);
                answer.put("done", true);
            }
        }
        reply(exchange, 200, answer.toString());
    }

    static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
