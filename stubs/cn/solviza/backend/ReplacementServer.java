/*
 * Stand-in for the app's backend server (the "gateway", the "inn gateway", the web pages and the file host), which
 * can't be had here. A small in-memory server on the JDK's com.sun.net.httpserver, loopback only: it serves the
 * commands the app sends (form posts with `cmd=...`, replies {"ret":200,"data":{...}}), the pages its web views load
 * and the files whose URLs it hands out. State lives in memory and starts empty.
 */
package cn.solviza.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class ReplacementServer {

    /** One command of the gateways: answers the `data` of the reply, or throws Failure. */
    public interface Command {
        Object run(Request request) throws Exception;
    }

    /** A refused command: ret and the text the app shows (`data.value`), plus an optional `data.key`. */
    public static class Failure extends Exception {
        final int ret;
        final String key;

        public Failure(int ret, String key, String value) {
            super(value);
            this.ret = ret;
            this.key = key;
        }
    }

    public static class Request {
        public final Map<String, String> params = new HashMap<String, String>();
        public final Map<String, byte[]> files = new HashMap<String, byte[]>();
        public boolean inn;
        /** Every value of each param, in order (a repeated key such as `devices[]` keeps them all). */
        public final Map<String, List<String>> lists = new HashMap<String, List<String>>();

        void add(String name, String value) {
            params.put(name, value);
            lists.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
        }

        public List<String> all(String name) {
            List<String> values = lists.get(name);
            return values == null ? new ArrayList<String>() : values;
        }

        public String get(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }
    }

    private final HttpServer http;
    private final Map<String, Command> commands = new ConcurrentHashMap<String, Command>();
    private final Map<String, Command> innCommands = new ConcurrentHashMap<String, Command>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

    /** The Android release the server offers (version.getVersion). */
    public String androidVersion = "1.0";
    public String androidNote = "修复了一些问题";
    /** The file name of the app background (version.getAppBG). */
    public String appBackground = "app_bg.png";

    /** The commands received, in order. */
    public final List<String> received = new java.util.concurrent.CopyOnWriteArrayList<String>();
    /** The accounts, their sessions and SMS codes (the user.* commands). */
    public final Accounts accounts;
    /** The shop applications, withdrawals and micro-site styles. */
    public final Shop shop;
    /** Rooms, room groups and their per-day sell state. */
    public final Rooms rooms;
    /** Orders and customers. */
    public final Orders orders;
    /** Check-ins with their settlement, billing entries and ledger entries. */
    public final Checkins checkins;
    /** Posts with their photos, tags and ads. */
    public final Circle circle;
    /** Songs, nearby inns and the web pages. */
    public final Places places;
    /** The photo editor's catalogues (effects, label effects, animations, fonts) and uploaded images. */
    public final PhotoEditor photoEditor;

    public ReplacementServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        files.put(appBackground, backgroundImage());
        command("version.getVersion", r -> new JSONObject().put("android", new JSONObject()
                .put("version", androidVersion).put("content", androidNote)
                .put("download_url", filesUrl() + "inn.apk")));
        command("version.getAppBG", r -> filesUrl() + appBackground);
        accounts = new Accounts(this);
        shop = new Shop(this);
        rooms = new Rooms(this);
        orders = new Orders(this);
        checkins = new Checkins(this);
        circle = new Circle(this);
        places = new Places(this);
        photoEditor = new PhotoEditor(this);
    }

    public static ReplacementServer start(int port) throws IOException {
        ReplacementServer server = new ReplacementServer(port);
        server.http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
    }

    /** The base address the app's `server_url` setting points at. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Adds a command to both gateways. */
    public void command(String name, Command command) {
        commands.put(name, command);
    }

    /** Adds a command that answers differently on the inn gateway. */
    public void innCommand(String name, Command command) {
        innCommands.put(name, command);
    }

    /** Stores the file and returns its address on the file host. */
    public String putFile(String name, byte[] content) {
        files.put(name, content);
        return filesUrl() + name;
    }

    /** The file host's base address (ends with a slash). */
    public String filesUrl() {
        return url() + "files/";
    }

    /** Turns one listed item into its reply row. */
    @FunctionalInterface
    interface Row<T> {
        Object of(T item) throws Exception;
    }

    /** Rows a listing page holds. */
    static final int PAGE_SIZE = 10;

    /** The rows of the requested page of PAGE_SIZE (page = max(1, the `page` parameter, 1 when absent)). */
    static <T> JSONArray pageItems(List<T> all, Request r, Row<T> row) throws Exception {
        int page = Math.max(1, parseInt(r.get("page"), 1));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(all.size(), page * PAGE_SIZE); i++) {
            items.put(row.of(all.get(i)));
        }
        return items;
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The number in `s` (surrounding whitespace ignored), or `fallback` when it is not one (also when empty). */
    static double parseDouble(String s, double fallback) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                byte[] content = files.get(path.substring("/files/".length()));
                send(exchange, content == null ? 404 : 200, content == null ? new byte[0] : content,
                        "application/octet-stream");
            } else if (path.equals("/index")) {
                places.page(exchange);
            } else if (path.equals("/gateway") || path.equals("/inn/gateway")) {
                Request request = parse(exchange);
                request.inn = path.startsWith("/inn/");
                send(exchange, 200, reply(request).toString().getBytes(StandardCharsets.UTF_8),
                        "application/json; charset=utf-8");
            } else {
                send(exchange, 404, new byte[0], "text/plain");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    JSONObject reply(Request request) throws IOException {
        String name = request.get("cmd");
        received.add(name);
        Command command = request.inn && innCommands.containsKey(name) ? innCommands.get(name) : commands.get(name);
        try {
            if (command == null) {
                throw new Failure(404, null, "未知命令 " + name);
            }
            return new JSONObject().put("ret", 200).put("time", System.currentTimeMillis() / 1000).put("data", command.run(request));
        } catch (Failure f) {
            try {
                JSONObject data = new JSONObject().put("code", 0).put("value", f.getMessage());
                return new JSONObject().put("ret", f.ret).put("data", f.key == null ? data : data.put("key", f.key));
            } catch (Exception e) {
                throw new IOException(e);
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static Request parse(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            form(query, request);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            multipart(body, type.substring(type.indexOf("boundary=") + 9), request);
        } else {
            form(new String(body, StandardCharsets.UTF_8), request);
        }
        return request;
    }

    private static void form(String text, Request into) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.add(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    /** multipart/form-data: text parts go to params, file parts (with a filename) to files. */
    private static void multipart(byte[] body, String boundary, Request request) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary.replace("\"", ""))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = attribute(headers, "name");
            if (name == null) {
                continue;
            }
            byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
            if (attribute(headers, "filename") != null) {
                request.files.put(name, bytes);
            } else {
                request.add(name, new String(bytes, StandardCharsets.UTF_8));
            }
        }
    }

    private static String attribute(String headers, String name) {
        int at = headers.indexOf(" " + name + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + name + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + name.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The app background: a soft blue-green gradient, drawn once. */
    private static byte[] backgroundImage() throws IOException {
        BufferedImage image = new BufferedImage(240, 400, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(0x3a7bd5), 240, 400, new Color(0x3ad59f)));
        g.fillRect(0, 0, 240, 400);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Runs the server on the loopback port given as the first argument (8080 by default) until stopped. */
    public static void main(String[] args) throws IOException {
        ReplacementServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server at " + server.url());
    }
}
