/*
 * Stand-in for the SensorThings Observations endpoint that SensorUp posts to; the real server
 * can't be reached here. Listens on 127.0.0.1 at the port given as the first argument, on the
 * JDK's own HTTP server, with org.json from the android-all jar on the class path.
 * A POST needs a Basic Authorization header (else 401) and the stateless SensorThings message,
 * an object with "common" and an "Observations" array (else 400). Each observation gets an id and
 * is kept; the reply is 201 with the created observations.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SensorThingsServer {
    private static final List<JSONObject> observations = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", SensorThingsServer::handle);
        server.start();
        System.out.println("SensorThings stand-in on http://127.0.0.1:" + args[0] + "/Observations/");
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (!"POST".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, "{\"error\": \"POST only\"}");
        } else if (auth == null || !auth.startsWith("Basic ")) {
            reply(exchange, 401, "{\"error\": \"Basic authorization required\"}");
        } else {
            try {
                JSONObject message = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                String thing = message.getJSONObject("common").getJSONObject("Datastream").getString("Thing");
                JSONArray posted = message.getJSONArray("Observations");
                JSONArray created = new JSONArray();
                for (int i = 0; i < posted.length(); i++) {
                    JSONObject observation = posted.getJSONObject(i);
                    JSONObject stored = new JSONObject()
                            .put("@iot.id", observations.size() + 1)
                            .put("ObservedProperty", observation.getJSONObject("Datastream").getString("ObservedProperty"))
                            .put("result", observation.get("result"))
                            .put("Thing", thing);
                    observations.add(stored);
                    created.put(stored);
                }
                reply(exchange, 201, new JSONObject().put("Observations", created).toString(2));
            } catch (JSONException e) {
                reply(exchange, 400, JSONObject.quote(e.getMessage()));
            }
        }
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
