// Stand-in for the REST services and the OAuth token service that the filters post to: answers
// the token path with a fresh token, takes JSON posts on every other path and prints them.
package org.norsator.standin;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestServer {

    public static final String TOKEN_PATH = "/oauth2/token";

    /** One JSON post that the server took. */
    public record Request(String path, Headers headers, JsonElement body) {
    }

    /** The JSON posts taken, in the order they arrived. */
    public final List<Request> requests = new CopyOnWriteArrayList<Request>();

    private final Set<String> issuedTokens = ConcurrentHashMap.newKeySet();

    private final HttpServer server;

    public RestServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(TOKEN_PATH, this::token);
        server.createContext("/", this::post);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** A form POST with grant_type client_credentials gets a fresh token, anything else 400. */
    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String field : read(exchange).split("&")) {
            String[] nameValue = field.split("=", 2);
            form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        // Only the method and grant_type are checked here. client_id is just printed and no client
        // secret is verified, whereas an OAuth token service authenticates the client before
        // issuing a token.
        if (!"POST".equals(exchange.getRequestMethod()) || !"client_credentials".equals(form.get("grant_type"))) {
            respond(exchange, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        issuedTokens.add(token);
        JsonObject answer = new JsonObject();
        answer.addProperty("token_type", "Bearer");
        // Every token is announced with a fixed lifetime, but nothing here ever expires one,
        // unlike an OAuth service, which stops accepting a token once it expires.
        answer.addProperty("expires_in", 86400);
        answer.addProperty("access_token", token);
        System.out.println("Issued a token to client_id " + form.get("client_id"));
        respond(exchange, 200, answer.toString());
    }

    /** 400 for a body that is not a JSON object or array, 401 for a token not issued here, else 200. */
    private void post(HttpExchange exchange) throws IOException {
        JsonElement body;
        try {
            JsonReader reader = new JsonReader(new StringReader(read(exchange)));
            reader.setStrictness(Strictness.STRICT);
            body = JsonParser.parseReader(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT || !(body.isJsonObject() || body.isJsonArray())) {
                throw new JsonParseException("not one JSON object or array");
            }
        } catch (JsonParseException | IOException e) {
            respond(exchange, 400, "{\"error\":\"body is not JSON\"}");
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("TokenAuthorization");
        if (token != null && !issuedTokens.contains(token)) {
            respond(exchange, 401, "{\"error\":\"unknown token\"}");
            return;
        }
        Request request = new Request(exchange.getRequestURI().getPath(), exchange.getRequestHeaders(), body);
        requests.add(request);
        print(request);
        respond(exchange, 200, "");
    }

    private static synchronized void print(Request request) {
        StringBuilder text = new StringBuilder("POST ").append(request.path()).append('\n');
        request.headers().forEach((name, values) -> text.append("  ").append(name).append(": ").append(String.join(", ", values)).append('\n'));
        text.append(new GsonBuilder().setPrettyPrinting().create().toJson(request.body()));
        System.out.println(text);
    }

    private static String read(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Usage: RestServer port */
    public static void main(String[] args) throws IOException {
        RestServer server = new RestServer(Integer.parseInt(args[0]));
        System.out.println("REST stand-in listening on http://localhost:" + server.getPort() + ", token path " + TOKEN_PATH);
    }
}
