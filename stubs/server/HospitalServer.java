/*
 * Stand-in for the hospital's server, which can't be had here: a small HTTP server on this machine
 * that answers the app's requests from data kept in memory, seeded from stubs/server/data.json.
 * What a request writes stays for the requests after it. The app reaches it through
 * ApiUrls.baseHost (system property app.baseHost, this machine by default).
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalvirix.common.constants.ApiUrls;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HospitalServer {

    /** Answers one path from the request's parameters; returns the reply's "data". */
    public interface Route {
        JsonElement answer(Map<String, String> params) throws ServerError;
    }

    /** A refused request: its status and message go back in place of data. */
    public static class ServerError extends Exception {
        final String status;

        public ServerError(String status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * A route's answer holding this key is a whole envelope: its fields (data and others, such as
     * a total "count") go into the reply beside status and msg.
     */
    static final String ENVELOPE = "@envelope";

    private final Map<String, Route> routes = new HashMap<String, Route>();
    final JsonObject data;
    /** The message page HospitalMessageActivity shows, kept beside the data file. */
    private final byte[] messagePage;
    private HttpServer http;

    public HospitalServer(String dataFile) throws IOException {
        Reader reader = new InputStreamReader(Files.newInputStream(Paths.get(dataFile)), StandardCharsets.UTF_8);
        try {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
        messagePage = Files.readAllBytes(Paths.get(dataFile).resolveSibling("nywechat/index.html"));
        Routes.register(this);
    }

    /** Registers the route for an ApiUrls constant (matched by its path). */
    void route(String url, Route route) {
        routes.put(URI.create(url).getPath(), route);
    }

    /** Registers a route whose answer holds the reply's fields beside status and msg: its "data" and others the caller reads. */
    void routeEnvelope(String url, Route route) {
        route(url, params -> {
            JsonObject answer = new JsonObject();
            answer.add(ENVELOPE, route.answer(params));
            return answer;
        });
    }

    /** The route registered so far for an ApiUrls constant, or null. */
    Route routeOf(String url) {
        return routes.get(URI.create(url).getPath());
    }

    public HospitalServer start() throws IOException {
        URI base = URI.create(ApiUrls.baseHost);
        http = HttpServer.create(new InetSocketAddress(base.getHost(), base.getPort()), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) {
            http.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ("/nywechat/index.html".equals(exchange.getRequestURI().getPath())) {
            send(exchange, 200, "text/html; charset=utf-8", messagePage);
            return;
        }
        Map<String, String> params = new HashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = readAll(exchange.getRequestBody());
        if (type == null || !type.startsWith("multipart/")) {
            parseForm(new String(body, StandardCharsets.UTF_8), params);
        } else {
            parseMultipart(type, body, params);
        }
        JsonObject reply = new JsonObject();
        int code = 200;
        Route route = routes.get(exchange.getRequestURI().getPath());
        if (route == null) {
            code = 404;
            reply.addProperty("status", "404");
            reply.addProperty("msg", "no such path");
        } else {
            try {
                JsonElement result;
                synchronized (data) {
                    result = route.answer(params);
                }
                reply.addProperty("status", "0");
                reply.addProperty("msg", "成功");
                if (result != null && result.isJsonObject() && result.getAsJsonObject().has(ENVELOPE)) {
                    for (Map.Entry<String, JsonElement> field : result.getAsJsonObject().getAsJsonObject(ENVELOPE).entrySet()) {
                        reply.add(field.getKey(), field.getValue());
                    }
                } else {
                    reply.add("data", result);
                }
            } catch (ServerError e) {
                reply.addProperty("status", e.status);
                reply.addProperty("msg", e.getMessage());
            }
        }
        send(exchange, code, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] out) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, out.length);
        OutputStream os = exchange.getResponseBody();
        os.write(out);
        os.close();
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    /** A multipart form's text fields; a file field gives its file name, and "<name>.size" its length in bytes. */
    private static void parseMultipart(String type, byte[] body, Map<String, String> params) {
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return;
        }
        String boundary = "--" + type.substring(at + 9).replace("\"", "");
        Pattern name = Pattern.compile("(?<!file)name=\"([^\"]*)\"");
        Pattern file = Pattern.compile("filename=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher n = head < 0 ? null : name.matcher(part.substring(0, head));
            if (n == null || !n.find()) {
                continue;
            }
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            Matcher f = file.matcher(part.substring(0, head));
            if (f.find()) {
                params.put(n.group(1), f.group(1));
                params.put(n.group(1) + ".size", String.valueOf(value.length()));
            } else {
                params.put(n.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    JsonArray table(String name) {
        return data.getAsJsonArray(name);
    }

    /** Starts the stand-in on its own: java ... server.HospitalServer [data file]. */
    public static void main(String[] args) throws Exception {
        HospitalServer server = new HospitalServer(args.length > 0 ? args[0] : "stubs/server/data.json").start();
        System.out.println("hospital server stand-in listening at " + ApiUrls.baseHost);
    }
}
