/*
 * Stand-in inbox, push registration and Help & Support desk. The inbox lists the data set's
 * appHub.inbox with read marks kept here; push registrations are recorded; support requests live
 * in this server: a new request gets the desk's first reply (appHub.support.firstReply) from staff,
 * opening a request reads its replies, messages reopen it, close and rating change it. Also the
 * Firebase Installations REST calls Push makes.
 */
package com.sellania.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

final class SupportRoutes {
    private final Catalog c;
    private final Set<Long> read = new HashSet<>();
    /** Push registrations received, newest last. */
    final List<JsonObject> pushes = new ArrayList<>();
    private final Map<Long, JsonObject> tickets = new LinkedHashMap<>();
    private final Map<Long, JsonObject> attachments = new LinkedHashMap<>();
    private long nextId = 1, guests;

    private SupportRoutes(Catalog c) { this.c = c; }

    static void add(StubServer s, Catalog c) {
        SupportRoutes d = new SupportRoutes(c);
        String api = StubServer.API, inbox = api + "onstream-client/notifications", desk = api + "onstream-client/support/";
        s.route("GET " + inbox, r -> d.inbox(r.qi("limit", 30), Long.parseLong(r.q("beforeId", "0")),
                Long.parseLong(r.q("noticeId", "0")), "true".equals(r.q("unreadOnly", "false"))));
        s.route("POST " + inbox + "/*", r -> d.markRead(Long.parseLong(r.path.substring(inbox.length() + 1).split("/")[0])));
        s.route("POST " + api + "onstream-client/push/register", r -> d.push(r.json()));
        // Firebase Installations (the app calls its REST API directly); raw JSON, not the API envelope.
        s.route("POST /v1/projects/*", r -> d.installation(r.path, r.json()).toString());
        s.route("GET " + desk + "tickets", r -> d.list());
        s.route("POST " + desk + "tickets", r -> d.create(r.json()));
        s.route("GET " + desk + "tickets/*", r -> d.open(Long.parseLong(r.path.substring((desk + "tickets/").length()))));
        s.route("POST " + desk + "tickets/*", r -> d.act(r.path.substring((desk + "tickets/").length()).split("/"), r.json()));
        s.route("GET " + desk + "attachments/*", r -> d.attachment(Long.parseLong(r.path.substring((desk + "attachments/").length()))));
        s.route("GET " + desk + "summary", r -> d.summary());
    }

    private JsonObject hub(String key) { return c.data.getAsJsonObject("appHub").getAsJsonObject(key); }

    // --- Inbox ---

    private synchronized JsonElement inbox(int limit, long beforeId, long noticeId, boolean unreadOnly) {
        JsonArray items = new JsonArray();
        int unread = 0;
        List<JsonObject> all = new ArrayList<>();
        for (JsonElement e : c.data.getAsJsonObject("appHub").getAsJsonArray("inbox")) all.add(e.getAsJsonObject());
        all.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        for (JsonObject item : all) {
            long id = item.get("id").getAsLong();
            boolean seen = read.contains(id);
            if (!seen) unread++;
            if (items.size() >= limit || (beforeId > 0 && id >= beforeId) || (noticeId > 0 && id != noticeId)
                    || (unreadOnly && seen)) continue;
            JsonObject copy = item.deepCopy();
            copy.addProperty("read", seen);
            items.add(copy);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        out.addProperty("unreadCount", unread);
        out.addProperty("phoneEnabled", true);
        return out;
    }

    private synchronized JsonElement markRead(long id) {
        read.add(id);
        JsonObject out = inbox(0, 0, 0, false).getAsJsonObject();
        out.remove("items");
        return out;
    }

    private synchronized JsonElement push(JsonObject body) {
        if (!body.has("token") || body.get("token").getAsString().isEmpty()) throw new IllegalArgumentException("token is required");
        pushes.add(body);
        JsonObject out = new JsonObject();
        out.addProperty("registered", true);
        return out;
    }

    /** Creates an installation (fid, refresh and auth token) or renews its auth token. */
    private synchronized JsonObject installation(String path, JsonObject body) {
        JsonObject auth = new JsonObject();
        // The fid comes from the path for a token renewal and from the body for a create. Unlike
        // the Firebase Installations service, this stub ignores the x-goog-api-key header, the
        // project named in the path and, on :generate, the "FIS_v2" refresh token in the
        // Authorization header, so any request is accepted.
        String fid = path.contains("/installations/") ? path.replaceAll(".*/installations/([^/]+)/.*", "$1") : body.get("fid").getAsString();
        // The auth token is a plain string numbered by a counter shared across all installations,
        // not the signed JWT that the real service issues.
        auth.addProperty("token", "fis-auth-" + fid + "-" + (++guests));
        auth.addProperty("expiresIn", "604800s");
        if (path.endsWith(":generate")) return auth;
        // The create answer has only fid, refreshToken and authToken. The real service also
        // returns the installation's resource "name", so a client that reads that field gets
        // nothing from this stub.
        JsonObject out = new JsonObject();
        out.addProperty("fid", fid);
        out.addProperty("refreshToken", "fis-refresh-" + fid);
        out.add("authToken", auth);
        return out;
    }

    // --- Support desk ---

    private static String now() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    private String label(String key) {
        for (JsonElement e : hub("support").getAsJsonArray("categories"))
            if (key.equals(e.getAsJsonObject().get("key").getAsString())) return e.getAsJsonObject().get("label").getAsString();
        throw new IllegalArgumentException("Unknown category " + key);
    }

    private JsonObject message(JsonObject ticket, String sender, String body, JsonObject attachment) {
        JsonObject m = new JsonObject();
        m.addProperty("id", nextId++);
        m.addProperty("sender", sender);
        m.addProperty("body", body);
        m.addProperty("createdAt", now());
        m.addProperty("seen", !"STAFF".equals(sender));
        if (attachment != null) {
            long id = nextId++;
            attachments.put(id, attachment);
            JsonObject ref = new JsonObject();
            ref.addProperty("id", id);
            m.add("attachment", ref);
        }
        ticket.getAsJsonArray("messages").add(m);
        ticket.addProperty("updatedAt", m.get("createdAt").getAsString());
        return m;
    }

    /** A request as the list shows it: no message list, its unread staff replies and its last message. */
    private static JsonObject row(JsonObject t) {
        JsonObject row = t.deepCopy();
        JsonArray messages = row.getAsJsonArray("messages");
        row.remove("messages");
        int unread = 0;
        for (JsonElement m : messages) if (!m.getAsJsonObject().get("seen").getAsBoolean()) unread++;
        row.addProperty("unread", unread);
        if (messages.size() > 0) row.add("lastMessage", messages.get(messages.size() - 1));
        return row;
    }

    private int unread() {
        int n = 0;
        for (JsonObject t : tickets.values()) n += row(t).get("unread").getAsInt();
        return n;
    }

    private synchronized JsonElement list() {
        JsonObject out = new JsonObject();
        JsonArray rows = new JsonArray();
        List<JsonObject> all = new ArrayList<>(tickets.values());
        for (int i = all.size() - 1; i >= 0; i--) rows.add(row(all.get(i)));
        out.add("tickets", rows);
        out.add("categories", hub("support").get("categories"));
        out.add("enabled", hub("support").get("enabled"));
        out.addProperty("unread", unread());
        return out;
    }

    private synchronized JsonElement create(JsonObject body) {
        if (!hub("support").get("enabled").getAsBoolean()) throw new IllegalStateException("New requests are paused.");
        String subject = body.has("subject") ? body.get("subject").getAsString().trim() : "";
        String text = body.has("message") ? body.get("message").getAsString().trim() : "";
        if (subject.length() < 3 || text.isEmpty()) throw new IllegalArgumentException("Add a subject and a message.");
        JsonObject t = new JsonObject();
        long id = nextId++;
        t.addProperty("id", id);
        t.addProperty("subject", subject);
        t.addProperty("category", body.get("category").getAsString());
        t.addProperty("categoryLabel", label(body.get("category").getAsString()));
        t.add("rating", null);
        t.add("messages", new JsonArray());
        message(t, "USER", text, body.has("attachment") ? body.getAsJsonObject("attachment") : null);
        message(t, "STAFF", hub("support").get("firstReply").getAsString(), null);
        t.addProperty("status", "ANSWERED");
        tickets.put(id, t);
        return thread(t);
    }

    private JsonObject ticket(long id) {
        JsonObject t = tickets.get(id);
        if (t == null) throw new IllegalArgumentException("No request " + id);
        return t;
    }

    private JsonObject thread(JsonObject t) {
        JsonObject out = new JsonObject(), ticket = t.deepCopy();
        out.add("messages", ticket.remove("messages"));
        out.add("ticket", ticket);
        out.add("enabled", hub("support").get("enabled"));
        return out;
    }

    /** Opening a request reads its staff replies. */
    private synchronized JsonElement open(long id) {
        JsonObject t = ticket(id);
        JsonObject out = thread(t);
        for (JsonElement m : t.getAsJsonArray("messages")) m.getAsJsonObject().addProperty("seen", true);
        return out;
    }

    private synchronized JsonElement act(String[] path, JsonObject body) {
        JsonObject t = ticket(Long.parseLong(path[0]));
        String action = path.length > 1 ? path[1] : "";
        if (action.equals("messages")) {
            String text = body.has("message") ? body.get("message").getAsString().trim() : "";
            JsonObject image = body.has("attachment") ? body.getAsJsonObject("attachment") : null;
            if (text.isEmpty() && image == null) throw new IllegalArgumentException("Write a message.");
            message(t, "USER", text, image);
            t.addProperty("status", "OPEN");
        } else if (action.equals("close")) {
            message(t, "SYSTEM", "You closed this request.", null);
            t.addProperty("status", "CLOSED");
        } else if (action.equals("rating")) {
            int rating = body.get("rating").getAsInt();
            if (rating < 1 || rating > 5) throw new IllegalArgumentException("Rating must be 1 to 5.");
            t.addProperty("rating", rating);
        } else throw new IllegalArgumentException("Unknown action " + action);
        return thread(t);
    }

    private synchronized JsonElement attachment(long id) {
        JsonObject a = attachments.get(id);
        if (a == null) throw new IllegalArgumentException("No attachment " + id);
        return a;
    }

    /** Unread staff replies and the newest one, which the app turns into a notification. */
    private synchronized JsonElement summary() {
        JsonObject out = new JsonObject();
        out.addProperty("unread", unread());
        JsonObject latest = null;
        for (JsonObject t : tickets.values())
            for (JsonElement e : t.getAsJsonArray("messages")) {
                JsonObject m = e.getAsJsonObject();
                if (!"STAFF".equals(m.get("sender").getAsString()) || (latest != null && latest.get("messageId").getAsLong() > m.get("id").getAsLong())) continue;
                latest = new JsonObject();
                latest.add("messageId", m.get("id"));
                latest.add("ticketId", t.get("id"));
                latest.add("subject", t.get("subject"));
                latest.add("body", m.get("body"));
            }
        if (latest != null) out.add("latest", latest);
        return out;
    }
}
