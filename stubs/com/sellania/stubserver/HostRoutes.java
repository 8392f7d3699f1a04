/*
 * Stand-in routes for the app host (com.sellania.mobile.Api, bare JSON under /api/v1): bootstrap
 * features, membership state for the TV premium gate, usage insights, device state and web-title
 * links. Data: catalog.json "host" (its "policy" joins the client policy AccountRoutes serves: the
 * appEnabled kill switch and the UI config). State kept here: insight reports and device states.
 */
package com.sellania.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HostRoutes {
    /** Reports received, in order: {kind: install|event|presence, body}. */
    public final JsonArray insights = new JsonArray();
    /** Latest device state per installId. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();

    private static final Map<StubServer, HostRoutes> STATE = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private HostRoutes() {}

    /** This part's kept state on a running server. */
    public static HostRoutes of(StubServer s) { return STATE.get(s); }

    static void add(StubServer s, Catalog c) {
        HostRoutes h = new HostRoutes();
        STATE.put(s, h);
        String api = StubServer.API;
        s.route("GET " + api + "app/bootstrap", r -> {
            JsonObject o = new JsonObject();
            o.add("features", host(c).getAsJsonObject("features").deepCopy());
            return o;
        });
        for (String kind : new String[]{"install", "event", "presence"})
            s.route("POST " + api + "app/insights/" + kind, r -> {
                JsonObject report = new JsonObject();
                report.addProperty("kind", kind);
                report.add("body", r.json());
                synchronized (h.insights) { h.insights.add(report); }
                return ok("received", h.insights.size());
            });
        s.route("POST " + api + "app/device-state", r -> {
            JsonObject body = r.json();
            h.devices.put(body.get("installId").getAsString(), body);
            return ok("devices", h.devices.size());
        });
        s.route("GET " + api + "onstream-client/web-title/*", r -> {
            JsonObject t = c.title(r.path.substring(r.path.lastIndexOf('/') + 1)), o = new JsonObject();
            o.add("subjectId", t.get("subjectId"));
            o.add("title", t.get("title"));
            o.addProperty("type", t.get("subjectType").getAsInt() == 2 ? "TV" : "MOVIE");
            o.addProperty("episode", 0);
            return o;
        });
        // Membership state (the rewards part keeps it per account); tvNeedsPremium gates the TV edition.
        StubServer.Route membership = s.routeFor("GET " + api + "onstream-client/premium");
        s.route("GET " + api + "onstream-client/premium", r -> {
            JsonObject p = r.bearer.isEmpty() ? host(c).getAsJsonObject("premium").deepCopy() : (JsonObject) membership.answer(r);
            if (r.bearer.isEmpty()) { p.addProperty("premiumActive", false); p.addProperty("allQualities", !p.get("premiumEnabled").getAsBoolean()); }
            p.add("tvNeedsPremium", host(c).getAsJsonObject("premium").get("tvNeedsPremium"));
            return p;
        });
    }

    static JsonObject host(Catalog c) { return c.data.getAsJsonObject("host"); }

    private static JsonObject ok(String key, int value) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        o.addProperty(key, value);
        return o;
    }
}
