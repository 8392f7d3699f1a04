/*
 * Stand-in for the app's backend: a small local HTTP/1.1 server on plain java.net.ServerSocket that
 * answers the endpoints the app calls, each answer computed by Catalog from the shipped data set
 * (catalog.json). JSON answers come in the BaseDto envelope {code, msg, data}, except under /api/v1
 * (com.sellania.mobile.Api), which reads bare objects and errors as HTTP 400 {detail}. All
 * endpoints stand in the one route table, routes(); later parts add theirs there.
 * Run: java -cp target/classes:<gson.jar> com.sellania.stubserver.StubServer [port] [catalog.json]
 */
package com.sellania.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer implements Closeable {
    public static final String DATA = "stubs/com/sellania/stubserver/catalog.json";
    static final String BFF = "/wefeed-mobile-bff/", API = "/api/v1/";

    /** Answers one request: a JsonElement (sent as BaseDto data) or byte[] (sent as a PNG). */
    public interface Route { Object answer(Request request) throws Exception; }

    /** Thrown by a route under /api/v1 to answer with this HTTP status and {detail}. */
    public static final class Status extends Exception {
        final int code;
        public Status(int code, String detail) { super(detail); this.code = code; }
    }

    /** A whole answer: status, content type, extra header lines ("Name: value\r\n" each) and body. */
    public static final class Raw {
        final int status; final String type, headers; final byte[] body;
        public Raw(int status, String type, String headers, byte[] body) { this.status = status; this.type = type; this.headers = headers; this.body = body; }
    }

    public static final class Request {
        public final String method, path, body, host;
        public final Map<String, String> query = new LinkedHashMap<>(), headers = new LinkedHashMap<>();
        /** The bearer token the client sent ("" without one). */
        public String bearer = "";
        Request(String method, String target, String body, String host) {
            this.method = method; this.body = body; this.host = host;
            int q = target.indexOf('?');
            path = target.substring(0, q < 0 ? target.length() : q);
            if (q >= 0) for (String pair : target.substring(q + 1).split("&")) {
                int e = pair.indexOf('=');
                if (e > 0) query.put(decode(pair.substring(0, e)), decode(pair.substring(e + 1)));
            }
        }
        public String q(String key, String fallback) { String v = query.get(key); return v == null || v.isEmpty() ? fallback : v; }
        public int qi(String key, int fallback) { try { return Integer.parseInt(q(key, "")); } catch (NumberFormatException e) { return fallback; } }
        public JsonObject json() { return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(); }
        /** Root URL of this server as the client reached it, for links in answers. */
        public String base() { return "http://" + host; }
        private static String decode(String s) { try { return URLDecoder.decode(s, "UTF-8"); } catch (java.io.UnsupportedEncodingException e) { throw new IllegalStateException(e); } }
    }

    private final Map<String, Route> routes = new LinkedHashMap<>();
    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; });
    public final Catalog catalog;
    /** "METHOD path" of every request served, in order. */
    public final java.util.List<String> served = new java.util.concurrent.CopyOnWriteArrayList<>();

    private StubServer(int port, Catalog catalog) throws IOException {
        this.catalog = catalog;
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        routes(catalog);
        pool.execute(this::acceptLoop);
    }

    /** The route table: "METHOD path", a trailing * matches any rest of the path. */
    private void routes(Catalog c) {
        route("GET " + BFF + "subject-api/bottom-tab", r -> c.bottomTabs());
        route("GET " + BFF + "tab-operating", r -> c.tabOperating(r.qi("tabId", 0), r.qi("page", 1)));
        route("POST " + BFF + "subject-api/list", r -> c.subjectList(r.json()));
        route("POST " + BFF + "subject-api/search/v2", r -> c.search(r.json()));
        route("GET " + BFF + "tab/ranking-list", r -> c.rankingList(r.q("rankingListId", ""), r.q("categoryType", null),
                r.qi("page", 1), r.qi("perPage", 12)));
        route("GET " + API + "catalog/layout", r -> c.homeLayout());
        route("GET /img/*", r -> Catalog.png(r.path.substring(5)));
        route("GET " + BFF + "tab-operating", r -> c.data.has("sport") && r.qi("tabId", 0) == c.data.getAsJsonObject("sport").get("tabId").getAsInt() ? c.sportTab() : c.tabOperating(r.qi("tabId", 0), r.qi("page", 1)));
        route("GET " + BFF + "sport/match-detail", r -> c.matchDetail(r.q("matchId", null)));
        route("GET " + BFF + "post/get", r -> c.postGet(r.q("postId", null)));
        route("GET " + BFF + "subject-api/get", r -> c.detail(r.q("subjectId", "")));
        route("GET " + BFF + "subject-api/season-info", r -> c.seasonInfo(r.q("subjectId", "")));
        route("GET " + BFF + "subject-api/resource", r -> c.resource(r.q("subjectId", ""), r.qi("se", 0)));
        route("GET " + BFF + "subject-api/play-info", r -> c.playInfo(r.q("subjectId", ""), r.qi("se", 0), r.qi("ep", 0)));
        route("GET " + BFF + "subject-api/play-info/v2", r -> c.playInfo(r.q("subjectId", ""), r.qi("se", 0), r.qi("ep", 0)));
        route("GET " + BFF + "ugc/video/first-by-subject", r -> c.firstBySubject(r.q("subjectId", "")));
        route("GET " + BFF + "ugc/collection/download-list", r -> c.collectionPage(r.q("collectionId", ""), r.qi("page", 1), r.qi("perPage", 20)));
        RewardsRoutes.add(this, c);
        PlayerRoutes.add(this, c);
        AdRoutes.add(this, c);
        UpdateRoutes.add(this, c); SupportRoutes.add(this, c);
        HostRoutes.add(this, c);
        DownloadRoutes.add(this, c);
        AccountRoutes.add(this, c);
    }

    public void route(String key, Route route) { routes.put(key, route); }

    /** The route registered under this key so far (null if none), for a part that extends another's answer. */
    public Route routeFor(String key) { return routes.get(key); }

    public static StubServer start(int port, String dataFile) throws IOException {
        return new StubServer(port, Catalog.load(dataFile));
    }

    public int port() { return socket.getLocalPort(); }

    /** The value for the app's setting -Dsellania.backend. */
    public String url() { return "http://127.0.0.1:" + port(); }

    @Override public void close() throws IOException { socket.close(); pool.shutdownNow(); }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                pool.execute(() -> serve(client));
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        try (Socket s = client) {
            s.setSoTimeout(10_000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] start = line(in).split(" ");
            if (start.length < 2) return;
            int length = 0;
            Map<String, String> headers = new LinkedHashMap<>();
            String bearer = "";
            String host = "127.0.0.1:" + port();
            for (String h = line(in); !h.isEmpty(); h = line(in)) {
                int colon = h.indexOf(':');
                if (colon < 0) continue;
                String name = h.substring(0, colon).trim().toLowerCase(Locale.ROOT), value = h.substring(colon + 1).trim();
                if (name.equals("content-length")) length = Integer.parseInt(value);
                if (name.equals("host")) host = value;
                headers.put(name, value);
                if (name.equals("authorization") && value.startsWith("Bearer ")) bearer = value.substring(7);
            }
            byte[] body = new byte[length];
            new java.io.DataInputStream(in).readFully(body);
            Request request = new Request(start[0], start[1], new String(body, StandardCharsets.UTF_8), host);
            request.headers.putAll(headers);
            request.bearer = bearer;
            served.add(request.method + " " + request.path);
            Route route = find(request.method + " " + request.path);
            int status = 200;
            Object answer;
            JsonObject envelope = new JsonObject();
            try {
                if (route == null) { status = 404; envelope.addProperty("code", "404"); envelope.addProperty("msg", "No route " + request.path); answer = envelope; }
                else answer = route.answer(request);
            } catch (Exception e) {
                boolean plain = request.path.startsWith(API);
                if (plain) status = e instanceof Status ? ((Status) e).code : 400;
                envelope.addProperty(plain ? "detail" : "code", plain ? String.valueOf(e.getMessage()) : "400");
                if (!plain) envelope.addProperty("msg", String.valueOf(e.getMessage()));
                answer = envelope;
            }
            if (answer instanceof JsonElement && answer != envelope && !request.path.startsWith(API)) {
                envelope.addProperty("code", "0");
                envelope.addProperty("msg", "ok");
                envelope.add("data", (JsonElement) answer);
                answer = envelope;
            }
            Raw raw = answer instanceof Raw ? (Raw) answer : null;
            if (raw != null) { status = raw.status; answer = raw.body; }
            boolean png = answer instanceof byte[];
            byte[] out = png ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream o = s.getOutputStream();
            o.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 400 ? " Bad Request" : status == 404 ? " Not Found" : " Status") + "\r\nContent-Type: "
                    + (raw != null ? raw.type + (raw.headers.trim().isEmpty() ? "" : "\r\n" + raw.headers.trim()) : png ? "image/png" : "application/json; charset=utf-8") + "\r\nContent-Length: " + out.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            o.write(out);
            o.flush();
        } catch (IOException | RuntimeException ignored) {
            // A broken connection ends only that exchange.
        }
    }

    private Route find(String key) {
        Route exact = routes.get(key);
        if (exact != null) return exact;
        for (Map.Entry<String, Route> e : routes.entrySet()) {
            String k = e.getKey();
            if (k.endsWith("*") && key.startsWith(k.substring(0, k.length() - 1))) return e.getValue();
        }
        return null;
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') b.write(c);
        return new String(b.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : DATA);
        System.out.println("Stand-in backend on " + server.url() + "  (start the app with -Dsellania.backend=" + server.url() + ")");
        Thread.currentThread().join();
    }
}
