/*
 * Stand-in routes for the app host (com.sellania.mobile.Api, bare JSON under /api/v1): the client
 * policy with its kill switch and UI config, guest registration, bootstrap features, membership
 * state for the TV premium gate, usage
 * insights, device state, web-title links and the TV device-code sign-in. Data: catalog.json "host".
 * State kept here: guest tokens, insight reports and device states per install, sign-in challenges.
 */
package com.sellania.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class HostRoutes {
    /** Reports received, in order: {kind: install|event|presence, body}. */
    public final JsonArray insights = new JsonArray();
    /** Latest device state per installId. */
    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    /** Sign-in challenges by id: {secret, status, expires}. */
    final Map<String, JsonObject> challenges = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();

    private static final Map<StubServer, HostRoutes> STATE = java.util.Collections.synchronizedMap(new java.util.WeakHashMap<>());

    private HostRoutes() {}

    /** This part's kept state on a running server. */
    public static HostRoutes of(StubServer s) { return STATE.get(s); }

    static void add(StubServer s, Catalog c) {
        HostRoutes h = new HostRoutes();
        STATE.put(s, h);
        String api = StubServer.API;
        s.route("GET " + api + "onstream-client/android-config", r -> host(c).getAsJsonObject("policy").deepCopy());
        s.route("GET " + api + "app/bootstrap", r -> {
            JsonObject o = new JsonObject();
            o.add("features", host(c).getAsJsonObject("features").deepCopy());
            return o;
        });
        s.route("POST " + api + "app/register", r -> {
            JsonObject o = new JsonObject();
            o.addProperty("token", "guest-" + h.counter.incrementAndGet() + "-" + r.json().get("installId").getAsString());
            o.addProperty("status", "GUEST_READY");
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
        // Membership state: premium off by default (all qualities); tvNeedsPremium gates the TV edition.
        s.route("GET " + api + "onstream-client/premium", r -> {
            JsonObject p = host(c).getAsJsonObject("premium").deepCopy();
            p.addProperty("premiumActive", false);
            p.addProperty("allQualities", !p.get("premiumEnabled").getAsBoolean());
            return p;
        });
        // TV sign-in: the TV asks for a challenge and polls it; the phone's web page approves it.
        s.route("POST " + api + "onstream-client/account-link", r -> {
            JsonObject link = host(c).getAsJsonObject("signIn"), ch = new JsonObject(), o = new JsonObject();
            String id = "ch" + h.counter.incrementAndGet();
            ch.addProperty("secret", "s" + Long.toHexString(System.nanoTime()));
            ch.addProperty("status", "PENDING");
            ch.addProperty("expires", System.currentTimeMillis() + link.get("expiresIn").getAsLong() * 1000);
            h.challenges.put(id, ch);
            o.addProperty("challengeId", id);
            o.add("pollSecret", ch.get("secret"));
            o.add("expiresIn", link.get("expiresIn"));
            o.addProperty("verificationUrl", link.get("verificationUrl").getAsString() + "?challenge=" + id);
            return o;
        });
        s.route("POST " + api + "auth/device-code/approve", r -> {
            challenge(h, r.json().get("challengeId").getAsString(), null).addProperty("status", "SIGNED_IN");
            return ok("approved", true);
        });
        s.route("POST " + api + "auth/device-code/poll", r -> {
            JsonObject body = r.json(), ch = challenge(h, body.get("challengeId").getAsString(), body.get("secret").getAsString());
            String status = ch.get("expires").getAsLong() < System.currentTimeMillis() ? "EXPIRED" : ch.get("status").getAsString();
            JsonObject o = new JsonObject();
            o.addProperty("status", status);
            if (status.equals("SIGNED_IN")) {
                String id = body.get("challengeId").getAsString();
                h.challenges.remove(id);
                o.addProperty("accessToken", "access-" + id);
                o.addProperty("refreshToken", "refresh-" + id);
            }
            return o;
        });
        s.route("POST " + api + "auth/device-code/cancel", r -> { h.challenges.remove(r.json().get("challengeId").getAsString()); return ok("cancelled", true); });
    }

    private static JsonObject challenge(HostRoutes h, String id, String secret) {
        JsonObject ch = h.challenges.get(id);
        if (ch == null || (secret != null && !secret.equals(ch.get("secret").getAsString()))) throw new IllegalArgumentException("Unknown sign-in code");
        return ch;
    }

    static JsonObject host(Catalog c) { return c.data.getAsJsonObject("host"); }

    private static JsonObject ok(String key, Object value) {
        JsonObject o = new JsonObject();
        o.addProperty("ok", true);
        if (value instanceof Number) o.addProperty(key, (Number) value); else o.addProperty(key, (Boolean) value);
        return o;
    }
}
