// Stand-in for the dispatch server, which cannot be reached from here: a small HTTP server on the
// loopback address that answers the app's three requests from a JSON data file,
// {"<user id>": [<dispatch>, ...], ...}, read again for every request. The customer is the token
// after "Basic " in the Authorization header; an unknown one gets 401.
package taxi.cloudcab.dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DispatchServer {
    private final File trips;
    private final HttpServer server;

    public DispatchServer(File trips) throws IOException {
        this.trips = trips;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    // What the app's aircab.server setting is to hold
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void answer(HttpExchange exchange) throws IOException {
        int code = 200;
        String body;
        try {
            JSONObject customers = new JSONObject(
                    new String(Files.readAllBytes(trips.toPath()), StandardCharsets.UTF_8));
            String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
            JSONArray dispatches = auth.startsWith("Basic ")
                    ? customers.optJSONArray(auth.substring("Basic ".length())) : null;
            String path = exchange.getRequestURI().getPath();
            JSONObject dispatch = find(dispatches, parameter(exchange, "guid"));
            if (dispatches == null) {
                code = 401;
                body = "unknown customer";
            } else if (path.equals("/customer_app_get_customer_hist")) {
                body = dispatches.toString();
            } else if (path.equals("/customer_app_get_customer_booking")) {
                body = (dispatch == null ? new JSONArray() : new JSONArray().put(dispatch)).toString();
            } else if (path.equals("/customer_app_cancel_customer_booking") && dispatch != null) {
                dispatch.put("status", "deleted");
                Files.write(trips.toPath(), customers.toString(2).getBytes(StandardCharsets.UTF_8));
                body = new JSONArray().put(dispatch).toString();
            } else {
                code = 404;
                body = "no such request or dispatch";
            }
        } catch (JSONException e) {
            code = 500;
            body = e.toString();
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String parameter(HttpExchange exchange, String name) {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JSONObject find(JSONArray dispatches, String guid) throws JSONException {
        for (int i = 0; dispatches != null && i < dispatches.length(); i++) {
            if (dispatches.getJSONObject(i).getString("guid").equals(guid)) {
                return dispatches.getJSONObject(i);
            }
        }
        return null;
    }
}
