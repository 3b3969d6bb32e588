// Stand-in for the app's config server and picture CDN: answers the signed POST /config, the picture
// list and the picture SVGs from the data files in stubserver/data/ (loaded from the classpath).
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ConfigServer {
    private static final String CONFIG_PATH = "/config";
    private static final String PICTURE_CONFIG_PATH = "/resources/TelnoLor/picResource.json";
    private static final String PICTURES_PATH = "/resources/TelnoLor/pictures/";

    private final HttpServer server;

    private ConfigServer(HttpServer server) {
        this.server = server;
    }

    public static ConfigServer start(int port) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        final ConfigServer configServer = new ConfigServer(httpServer);
        httpServer.createContext("/", exchange -> {
            try {
                configServer.handle(exchange);
            } finally {
                exchange.close();
            }
        });
        httpServer.start();
        return configServer;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        System.out.println(start(port).url());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        if (method.equals("POST") && path.equals(CONFIG_PATH)) {
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            Map<String, String> form = parseForm(
                    new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (accessKey(form).equals(query.get("accesskey"))) {
                send(exchange, 200, "application/json; charset=utf-8", readData("app_config.json"));
            } else {
                send(exchange, 403, "text/plain; charset=utf-8", "forbidden: bad accesskey".getBytes(StandardCharsets.UTF_8));
            }
        } else if (method.equals("GET") && path.equals(PICTURE_CONFIG_PATH)) {
            String json = new String(readData("picResource.json"), StandardCharsets.UTF_8).replace("{server}", url());
            send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        } else if (method.equals("GET") && path.startsWith(PICTURES_PATH) && path.endsWith(".svg")
                && path.indexOf('/', PICTURES_PATH.length()) < 0) {
            byte[] svg = readData("pictures/" + path.substring(PICTURES_PATH.length()));
            if (svg != null) {
                send(exchange, 200, "image/svg+xml", svg);
            } else {
                notFound(exchange);
            }
        } else {
            notFound(exchange);
        }
    }

    // The same key ConfigRepository.signParams computes: md5(json of the four params + md5(salt)).
    private static String accessKey(Map<String, String> form) {
        Map<String, String> signInput = new LinkedHashMap<>();
        signInput.put("client_name", form.get("client_name"));
        signInput.put("client_version", form.get("client_version"));
        signInput.put("timestamp", form.get("timestamp"));
        signInput.put("category", form.get("category"));
        return md5(new Gson().toJson(signInput) + md5("YOUR_SIGN_SALT"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> parseForm(String text) throws UnsupportedEncodingException {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            values.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return values;
    }

    private static byte[] readData(String name) throws IOException {
        InputStream in = ConfigServer.class.getResourceAsStream("/stubserver/data/" + name);
        if (in == null) {
            return null;
        }
        try {
            return readAll(in);
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        send(exchange, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
