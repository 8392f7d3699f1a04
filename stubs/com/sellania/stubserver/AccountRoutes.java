/*
 * Stand-in server routes for the account session of com.sellania.mobile.Api: guest registration,
 * Google and website (device-code) sign-in, token refresh, sign-out, guest-data carry, the profile,
 * the client policy, and the release the Settings update check reads. Tokens are issued here and
 * checked on every call; all state lives in this instance for the server's lifetime. Settings come
 * from catalog.json "account". The website's approval step is POST /login/device?code=… {idToken}.
 */
package com.sellania.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class AccountRoutes {
    private static final class Session { String email, name, access; long accessUntil; }
    private static final class Link { String secret, code; String[] who; long until, lastPoll; }

    private final JsonObject conf;
    private final Map<String, String> guests = new ConcurrentHashMap<>(); // guest token -> install id
    private final Map<String, Session> sessions = new ConcurrentHashMap<>(); // refresh token -> session
    private final Map<String, Link> links = new ConcurrentHashMap<>(); // challenge id -> link

    private AccountRoutes(Catalog c) { conf = c.data.getAsJsonObject("account"); }

    static void add(StubServer s, Catalog c) {
        AccountRoutes a = new AccountRoutes(c);
        String api = StubServer.API;
        s.route("POST " + api + "app/register", a::register);
        s.route("POST " + api + "auth/google", r -> a.signIn(a.identity(r.json().get("idToken"))));
        s.route("POST " + api + "auth/refresh", a::refresh);
        s.route("POST " + api + "auth/logout", r -> { a.sessions.remove(str(r.json(), "refreshToken")); return new JsonObject(); });
        s.route("POST " + api + "onstream-client/account-link", a::link);
        s.route("POST /login/device", a::approve);
        s.route("POST " + api + "auth/device-code/poll", a::poll);
        s.route("POST " + api + "auth/device-code/cancel", r -> { a.challenge(r); a.links.remove(str(r.json(), "challengeId")); return new JsonObject(); });
        s.route("POST " + api + "onstream-client/guest-carry", a::carry);
        s.route("GET " + api + "app/me", a::me);
        s.route("GET " + api + "onstream-client/android-config", r -> { a.caller(r); return a.policy(c); });
        s.route("GET " + api + "app/latest.json", r -> a.conf.get("release"));
    }

    private static String str(JsonObject o, String key) { JsonElement e = o.get(key); return e == null || e.isJsonNull() ? "" : e.getAsString(); }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] instanceof JsonElement ? (JsonElement) kv[i + 1]
                : kv[i + 1] instanceof Number ? new JsonPrimitive((Number) kv[i + 1]) : kv[i + 1] instanceof Boolean
                ? new JsonPrimitive((Boolean) kv[i + 1]) : new JsonPrimitive(String.valueOf(kv[i + 1])));
        return o;
    }

    private static String token(String kind) { return kind + "-" + UUID.randomUUID(); }

    /** The account a bearer access token belongs to; null for a guest token or none. Unknown or expired tokens: 401. */
    private Session caller(StubServer.Request r) throws StubServer.Status {
        String auth = r.headers.getOrDefault("authorization", "");
        if (!auth.startsWith("Bearer ")) return null;
        String t = auth.substring(7);
        if (guests.containsKey(t)) return null;
        for (Session s : sessions.values()) if (t.equals(s.access) && System.currentTimeMillis() < s.accessUntil) return s;
        throw new StubServer.Status(401, "");
    }

    private JsonElement register(StubServer.Request r) throws StubServer.Status {
        String install = str(r.json(), "installId");
        if (install.isEmpty()) throw new StubServer.Status(400, "installId is required");
        guests.values().remove(install);
        String t = token("gst");
        guests.put(t, install);
        return obj("token", t, "status", "GUEST_READY");
    }

    /** The Google identity in an ID token (a JWT whose payload carries email and name); 401 if unreadable. */
    private String[] identity(JsonElement idToken) throws StubServer.Status {
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(idToken.getAsString().split("\\.")[1]),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            if (!str(claims, "email").isEmpty()) return new String[]{str(claims, "email"), str(claims, "name")};
        } catch (RuntimeException ignored) {}
        throw new StubServer.Status(401, "The Google sign-in could not be verified.");
    }

    private Session issue(Session s) {
        s.access = token("acc");
        s.accessUntil = System.currentTimeMillis() + conf.get("accessSeconds").getAsLong() * 1000;
        return s;
    }

    private JsonObject signIn(String[] who) {
        Session s = new Session();
        s.email = who[0];
        s.name = who[1].isEmpty() ? who[0] : who[1];
        String refresh = token("ref");
        sessions.put(refresh, issue(s));
        return obj("accessToken", s.access, "refreshToken", refresh, "user", profile(s));
    }

    private static JsonObject profile(Session s) { return obj("displayName", s.name, "email", s.email); }

    private JsonElement refresh(StubServer.Request r) throws StubServer.Status {
        Session s = sessions.get(str(r.json(), "refreshToken"));
        if (s == null) throw new StubServer.Status(401, "");
        return obj("accessToken", issue(s).access);
    }

    private JsonElement link(StubServer.Request r) {
        Link l = new Link();
        String id = token("chl");
        l.secret = token("sec");
        l.code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(java.util.Locale.ROOT);
        long seconds = conf.get("linkSeconds").getAsLong();
        l.until = System.currentTimeMillis() + seconds * 1000;
        links.put(id, l);
        return obj("challengeId", id, "pollSecret", l.secret, "expiresIn", seconds, "userCode", l.code,
                "verificationUrl", "https://signin.flickbox.example/login/device?code=" + l.code);
    }

    /** The website: a Google account approves the code shown on the device. */
    private JsonElement approve(StubServer.Request r) throws StubServer.Status {
        String[] who = identity(r.json().get("idToken"));
        for (Link l : links.values()) if (l.code.equals(r.q("code", "")) && System.currentTimeMillis() < l.until) { l.who = who; return obj("approved", l.code); }
        throw new StubServer.Status(404, "No such sign-in code.");
    }

    private Link challenge(StubServer.Request r) throws StubServer.Status {
        Link l = links.get(str(r.json(), "challengeId"));
        if (l == null) throw new StubServer.Status(404, "This sign-in request was not found. Start again.");
        if (!l.secret.equals(str(r.json(), "secret"))) throw new StubServer.Status(403, "This sign-in request belongs to another device.");
        return l;
    }

    private synchronized JsonElement poll(StubServer.Request r) throws StubServer.Status {
        Link l = challenge(r);
        long now = System.currentTimeMillis();
        if (now >= l.until) { links.values().remove(l); throw new StubServer.Status(410, ""); }
        if (now - l.lastPoll < conf.get("pollMillis").getAsLong()) throw new StubServer.Status(429, "");
        l.lastPoll = now;
        if (l.who == null) return obj("status", "PENDING");
        links.values().remove(l);
        JsonObject out = signIn(l.who);
        out.addProperty("status", "SIGNED_IN");
        return out;
    }

    private JsonElement carry(StubServer.Request r) throws StubServer.Status {
        if (caller(r) == null) throw new StubServer.Status(401, "");
        return obj("moved", guests.remove(str(r.json(), "guestToken")) != null);
    }

    private JsonElement me(StubServer.Request r) throws StubServer.Status {
        Session s = caller(r);
        if (s == null) throw new StubServer.Status(r.headers.containsKey("authorization") ? 403 : 401, "");
        return obj("user", profile(s));
    }

    /** Every part's "policy" object in the data set, merged. */
    private static JsonObject policy(Catalog c) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> part : c.data.entrySet())
            if (part.getValue().isJsonObject() && part.getValue().getAsJsonObject().has("policy"))
                for (Map.Entry<String, JsonElement> e : part.getValue().getAsJsonObject().getAsJsonObject("policy").entrySet()) out.add(e.getKey(), e.getValue());
        return out;
    }
}
