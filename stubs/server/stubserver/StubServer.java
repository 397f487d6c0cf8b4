// Stand-in for the app's backend, its config host, image hosts and OSS bucket (none can be had): a JDK HttpServer on 127.0.0.1 reached through the JVM's proxy setting.
package stubserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every request arrives here with its full address (the proxy setting sends it): the host tells
 * the config file, an image, an OSS object or the JSON API apart.
 */
public class StubServer implements HttpHandler {
    /** the base address formalServer.txt hands out; the proxy brings its requests back here */
    public static final String BASE_URL = "http://api.dental.example";

    public final Store store;
    /** OSS objects by key (bucket youyichi) */
    public final Map<String, byte[]> ossObjects = new ConcurrentHashMap<String, byte[]>();
    private final HttpServer httpServer;

    private StubServer(Store store) throws IOException {
        this.store = store;
        // the bucket already holds every picture the seed data names
        Matcher name = Pattern.compile("[\\w-]+\\.(jpg|png)").matcher(store.data.toString());
        while (name.find()) {
            ossObjects.put(name.group(), Store.placeholderPng());
        }
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        httpServer.createContext("/", this);
        httpServer.start();
    }

    /** starts a server on a free port and points the JVM's http proxy at it */
    public static StubServer start() throws IOException, JSONException {
        StubServer server = new StubServer(Store.seeded());
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        System.setProperty("http.nonProxyHosts", "");
        return server;
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public void stop() {
        httpServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "");
            String path = uri.getPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (host.startsWith("youyichi.")) {
                oss(exchange, path.substring(1), body);
            } else if (path.endsWith("/formalServer.txt")) {
                send(exchange, 200, "text/plain; charset=utf-8", BASE_URL.getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/userConfig.json")) {
                send(exchange, 200, "application/json; charset=utf-8", store.userConfig().toString().getBytes(StandardCharsets.UTF_8));
            } else if (host.startsWith("img") || host.startsWith("images") || host.startsWith("cdn")) {
                // the bucket's object of the path's file name, the size suffix after @ dropped
                byte[] image = ossObjects.get(path.substring(path.lastIndexOf('/') + 1).replaceAll("@.*$", ""));
                send(exchange, image == null ? 404 : 200, "application/octet-stream", image == null ? new byte[0] : image);
            } else if ("POST".equals(exchange.getRequestMethod()) && uri.getHost() != null && host.equals(URI.create(BASE_URL).getHost())) {
                JSONObject params = body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8));
                JSONObject reply = store.api(path, params, exchange.getRequestHeaders().getFirst("token"));
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // the web pages the screens open (share links, rules, intros)
                send(exchange, 200, "text/html; charset=utf-8", ("<html><body>" + host + path + "</body></html>").getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** the OSS bucket: PUT stores, GET returns, HEAD gives the length, POST ?append appends */
    private void oss(HttpExchange exchange, String key, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        byte[] object = ossObjects.get(key);
        if ("PUT".equals(method)) {
            ossObjects.put(key, body);
            send(exchange, 200, "text/plain", new byte[0]);
        } else if ("POST".equals(method)) {
            byte[] old = object == null ? new byte[0] : object;
            byte[] joined = new byte[old.length + body.length];
            System.arraycopy(old, 0, joined, 0, old.length);
            System.arraycopy(body, 0, joined, old.length, body.length);
            ossObjects.put(key, joined);
            exchange.getResponseHeaders().add("x-oss-next-append-position", String.valueOf(joined.length));
            send(exchange, 200, "text/plain", new byte[0]);
        } else if (object == null) {
            byte[] error = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>NoSuchKey</Code><Message>not found</Message><RequestId>0</RequestId><HostId>youyichi</HostId></Error>").getBytes(StandardCharsets.UTF_8);
            if ("HEAD".equals(method)) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            } else {
                send(exchange, 404, "application/xml", error);
            }
        } else if ("HEAD".equals(method)) {
            // the OSS SDK reads the length under the exact name Content-Length, which Headers
            // would write as Content-length
            headersMap(exchange).put("Content-Length", Collections.singletonList(String.valueOf(object.length)));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else {
            send(exchange, 200, "application/octet-stream", object);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, List<String>> headersMap(HttpExchange exchange) throws IOException {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            return (Map<String, List<String>>) map.get(exchange.getResponseHeaders());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
