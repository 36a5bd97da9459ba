/*
 * Serves a small JSON API over HTTP on a loopback port. The constructor reads an accounts array
 * from a data file and starts the server; handle parses each request body as a JSON object and
 * routes on the path after /wp-json/rest/ while holding the server's lock. Each answer goes out
 * with status 200 and carries success, message, data and action. Login issues a fresh random token
 * per account, and every other call needs the matching id and authToken. Coordinate merges
 * checkpoint times per account and event, and it drops the event once as many checkpoints are
 * recorded as the event lists.
 */
package restserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Stand-in for the app's REST server, which can't be had here. It serves login, events,
 * coordinate and cancel under /wp-json/rest/ on a loopback port, from the accounts and events of
 * a JSON data file (stubs/data.json), and answers as Sender reads it:
 * {"success", "message", "data", "action"}, with data [] when empty.
 *
 * Start it alone: mvn -q compile exec:java -Dexec.args="PORT stubs/data.json"
 */
public class RestServer {

    private static final String PATH = "/wp-json/rest/";

    private final HttpServer server;
    private final JsonArray accounts;
    /** The current auth token of each account id; a new login replaces it. */
    private final Map<Integer, String> tokens = new HashMap<>();
    /** For each "account:event", the recorded checkpoints' datetimes by number. */
    private final Map<String, Map<Integer, String>> recorded = new HashMap<>();

    public RestServer(int port, Path data) throws IOException {
        accounts = JsonParser.parseString(new String(Files.readAllBytes(data), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonArray("accounts");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RestServer server = new RestServer(Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("REST server on http://127.0.0.1:" + server.getPort() + PATH);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject answer;
        synchronized (this) {
            answer = answer(exchange.getRequestURI().getPath().substring(PATH.length()), request);
        }
        byte[] body = new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JsonObject answer(String api, JsonObject request) {
        if (api.equals("login")) {
            return login(request);
        }
        JsonObject account = find(accounts, "id", request.get("id").getAsInt());
        if (account == null || !request.get("authToken").getAsString().equals(tokens.get(account.get("id").getAsInt()))) {
            return reply(false, "Lejárt a munkamenet, jelentkezz be újra!", null, "re_auth");
        }
        JsonArray events = account.getAsJsonArray("events");
        JsonObject data = new JsonObject();
        if (api.equals("events")) {
            data.add("events", events);
            return reply(true, "", data, "");
        }
        JsonObject event = find(events, "id", request.get("eventId").getAsInt());
        if (event == null) {
            return reply(false, "Ismeretlen kihívás!", null, "");
        }
        switch (api) {
            case "cancel":
                events.remove(event);
                return reply(true, "A kihívás törölve.", null, "");
            case "coordinate":
                Map<Integer, String> times = recorded.computeIfAbsent(
                        account.get("id") + ":" + event.get("id"), key -> new TreeMap<>());
                for (JsonElement checkpoint : request.getAsJsonArray("checkpoints")) {
                    times.put(checkpoint.getAsJsonObject().get("number").getAsInt(),
                            checkpoint.getAsJsonObject().get("datetime").getAsString());
                }
                if (times.size() >= event.getAsJsonArray("checkpoints").size()) {
                    events.remove(event);
                }
                data.addProperty("time", duration(times));
                return reply(true, "", data, "");
            default:
                return reply(false, "Ismeretlen kérés!", null, "");
        }
    }

    private JsonObject login(JsonObject request) {
        for (JsonElement element : accounts) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("email").getAsString().equals(request.get("username").getAsString())
                    && account.get("password").getAsString().equals(request.get("password").getAsString())) {
                String token = UUID.randomUUID().toString();
                tokens.put(account.get("id").getAsInt(), token);
                JsonObject data = new JsonObject();
                data.addProperty("id", account.get("id").getAsString());
                data.add("name", account.get("name"));
                data.addProperty("auth_token", token);
                data.add("events", account.getAsJsonArray("events"));
                return reply(true, "", data, "");
            }
        }
        return reply(false, "Hibás e-mail cím vagy jelszó!", null, "");
    }

    /** The time from the earliest to the latest recorded checkpoint, as "HH:mm:ss". */
    private static String duration(Map<Integer, String> times) {
        LocalDateTime first = null;
        LocalDateTime last = null;
        for (String time : times.values()) {
            LocalDateTime at = LocalDateTime.parse(time);
            first = first == null || at.isBefore(first) ? at : first;
            last = last == null || at.isAfter(last) ? at : last;
        }
        long seconds = Duration.between(first, last).getSeconds();
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    private static JsonObject find(JsonArray array, String key, int value) {
        for (JsonElement element : array) {
            if (element.getAsJsonObject().get(key).getAsInt() == value) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject reply(boolean success, String message, JsonObject data, String action) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", success);
        reply.addProperty("message", message);
        reply.add("data", data == null ? new JsonArray() : data);
        reply.addProperty("action", action);
        return reply;
    }
}
