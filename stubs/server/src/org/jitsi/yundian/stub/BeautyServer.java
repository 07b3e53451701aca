// A stand-in for the shop backend that the app calls (POST http://HOST:5050/beauty/NAME.html),
// for local runs and tests. It keeps its state in memory, seeded from stubs/server/data.json;
// BeautyStore holds that state and answers the calls, this class is the HTTP side.
package org.jitsi.yundian.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * The server: {@code start(port)} binds 127.0.0.1 (port 0 picks a free one) and answers
 * {@code /beauty/NAME.html} (form fields in, JSON or a web page out) and {@code /img/NAME.png}.
 * System properties: {@code beauty.port} (for {@link #main}, default 5050) and
 * {@code beauty.data} (the data file; else ./stubs/server/data.json, ./data.json, or the
 * classpath resource /data.json).
 */
public final class BeautyServer {
    private final HttpServer http;
    private final BeautyStore store;

    private BeautyServer(HttpServer http, BeautyStore store) {
        this.http = http;
        this.store = store;
    }

    public static BeautyServer start(int port) {
        try {
            JsonObject data = loadData();
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BeautyStore store = new BeautyStore(data, "http://127.0.0.1:" + http.getAddress().getPort());
            BeautyServer server = new BeautyServer(http, store);
            http.createContext("/beauty/", server::call);
            http.createContext("/img/", server::image);
            http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The last verification code sent to this phone (by register or forgetPassword), or null. */
    public String lastCode(String phone) {
        return store.lastCode(phone);
    }

    public static void main(String[] args) {
        BeautyServer server = start(Integer.getInteger("beauty.port", 5050));
        System.out.println("BeautyServer: http://127.0.0.1:" + server.port() + "/beauty/");
    }

    static JsonObject loadData() throws IOException {
        String prop = System.getProperty("beauty.data");
        for (Path p : new Path[] {prop == null ? null : Path.of(prop), Path.of("stubs/server/data.json"), Path.of("data.json")}) {
            if (p != null && Files.isRegularFile(p)) {
                try (Reader r = Files.newBufferedReader(p, StandardCharsets.UTF_8)) {
                    return JsonParser.parseReader(r).getAsJsonObject();
                }
            }
        }
        try (InputStream in = BeautyServer.class.getResourceAsStream("/data.json")) {
            if (in == null) {
                throw new IOException("data.json not found (set -Dbeauty.data=PATH)");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private void call(HttpExchange ex) throws IOException {
        try {
            String name = ex.getRequestURI().getPath().substring("/beauty/".length()).replaceFirst("\\.html$", "");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = form(ex.getRequestURI().getRawQuery(), new HashMap<>());
            if (store.isWebPage(name)) {
                if (body.startsWith("token=") || body.contains("&token=")) {
                    fields.putAll(token(body));
                } else {
                    form(body, fields);
                }
                send(ex, 200, "text/html; charset=utf-8", store.webPage(name, fields).getBytes(StandardCharsets.UTF_8));
                return;
            }
            JsonObject answer = store.call(name, form(body, fields));
            int code = answer == null ? 404 : 200;
            if (answer == null) {
                answer = BeautyStore.refusal("接口不存在：" + name);
            }
            send(ex, code, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    BeautyStore.refusal("服务器错误").toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private void image(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/img/".length()).replaceFirst("\\.png$", "");
        byte[] bytes = name.matches("[A-Za-z0-9_]+") ? store.image(name) : null;
        if (bytes == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            boolean jpeg = bytes.length > 1 && bytes[0] == (byte) 0xFF && bytes[1] == (byte) 0xD8;
            send(ex, 200, jpeg ? "image/jpeg" : "image/png", bytes);
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
        ex.close();
    }

    /** Adds the fields of an x-www-form-urlencoded string (UTF-8) to {@code into}. */
    static Map<String, String> form(String s, Map<String, String> into) {
        if (s != null && !s.isEmpty()) {
            for (String pair : s.split("&")) {
                int i = pair.indexOf('=');
                into.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
            }
        }
        return into;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The fields of a web page post: {@code token=<url-encoded JSON>}. */
    static Map<String, String> token(String body) {
        Map<String, String> fields = new HashMap<>();
        JsonObject o = null;
        try {
            o = JsonParser.parseString(form(body, new HashMap<>()).get("token")).getAsJsonObject();
        } catch (RuntimeException e) {
            // not a JSON object: no fields
        }
        if (o != null) {
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                JsonElement v = e.getValue();
                fields.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.toString());
            }
        }
        return fields;
    }
}
