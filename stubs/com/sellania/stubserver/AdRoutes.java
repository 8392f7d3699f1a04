/*
 * Stand-in backend routes for the app's own ad logic, computed from catalog.json's "ads" key: the
 * ad-placement settings (slots with their house campaigns resolved), the config that carries the
 * Unity block, campaign popups with their SHOW / CLICK events (a popup stops being listed once it
 * was shown maxShows times), reward tickets, and the house creative images.
 */
package com.sellania.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class AdRoutes {
    private static final String CDN = "https://api.streamly.example/house/";

    private AdRoutes() {}

    static void add(StubServer s, Catalog c) {
        Map<String, AtomicInteger> events = new ConcurrentHashMap<>(); // "popupId:ACTION" → events received
        AtomicInteger tickets = new AtomicInteger();
        JsonObject ads = c.data.getAsJsonObject("ads");
        String api = "/api/v1";
        s.route("GET " + api + "/onstream-client/ad-placements", r -> placements(ads));
        s.route("GET " + api + "/onstream-client/config", r -> config(ads));
        s.route("GET " + api + "/app/popups", r -> popups(ads, events));
        s.route("POST " + api + "/app/popups/*", r -> event(ads, events, r));
        s.route("POST " + api + "/onstream-client/unity/reward-ticket", r -> ticket(ads, tickets, "ONSTREAM"));
        s.route("POST " + api + "/app/android-settings/unity/ticket", r -> ticket(ads, tickets, "ANDROID"));
        s.route("GET /house/*", r -> Catalog.png("house-" + r.path.substring(7)));
    }

    private static JsonObject unity(JsonObject ads) {
        JsonObject unity = ads.getAsJsonObject("unity").deepCopy();
        unity.addProperty("source", "ONSTREAM");
        return unity;
    }

    private static JsonObject campaign(JsonObject ads, String id) {
        for (JsonElement e : ads.getAsJsonArray("campaigns")) {
            JsonObject o = e.getAsJsonObject().deepCopy();
            if (!id.equals(o.get("id").getAsString())) continue;
            o.addProperty("imageUrl", CDN + id + ".png");
            return o;
        }
        throw new IllegalArgumentException("No campaign " + id);
    }

    /** {adsEnabled, unity, slots:{name:{provider, delaySeconds, ..., campaign, fallbackCampaign}}}. */
    static JsonObject placements(JsonObject ads) {
        JsonObject slots = new JsonObject();
        for (Map.Entry<String, JsonElement> e : ads.getAsJsonObject("slots").entrySet()) {
            JsonObject slot = e.getValue().getAsJsonObject().deepCopy();
            for (String key : new String[]{"campaign", "fallbackCampaign"}) {
                if (slot.has(key)) slot.add(key, campaign(ads, slot.get(key).getAsString()));
            }
            slots.add(e.getKey(), slot);
        }
        JsonObject out = new JsonObject();
        out.add("adsEnabled", ads.get("adsEnabled"));
        out.add("unity", unity(ads));
        out.add("slots", slots);
        return out;
    }

    static JsonObject config(JsonObject ads) {
        JsonObject out = new JsonObject();
        out.addProperty("appEnabled", true);
        out.add("notificationsEnabled", ads.get("notificationsEnabled"));
        out.add("unity", ads.getAsJsonObject("unity").deepCopy());
        return out;
    }

    private static int shows(Map<String, AtomicInteger> events, long id) {
        AtomicInteger n = events.get(id + ":SHOW");
        return n == null ? 0 : n.get();
    }

    /** Popups still under their maxShows, with their card image: {items:[...]}. */
    static JsonObject popups(JsonObject ads, Map<String, AtomicInteger> events) {
        JsonArray items = new JsonArray();
        for (JsonElement e : ads.getAsJsonArray("popups")) {
            JsonObject p = e.getAsJsonObject().deepCopy();
            long id = p.get("id").getAsLong();
            if (p.has("maxShows") && shows(events, id) >= p.get("maxShows").getAsInt()) continue;
            p.addProperty("imageUrl", CDN + "popup-" + id + ".png");
            items.add(p);
        }
        JsonObject out = new JsonObject();
        out.add("items", items);
        return out;
    }

    /** POST /app/popups/{id}/event {action: SHOW|CLICK}: counts it and answers the new count. */
    static JsonObject event(JsonObject ads, Map<String, AtomicInteger> events, StubServer.Request r) {
        String[] parts = r.path.split("/");
        long id = Long.parseLong(parts[parts.length - 2]);
        String action = r.json().get("action").getAsString();
        boolean known = false;
        for (JsonElement e : ads.getAsJsonArray("popups")) known |= e.getAsJsonObject().get("id").getAsLong() == id;
        if (!known || !r.path.endsWith("/event") || !(action.equals("SHOW") || action.equals("CLICK"))) {
            throw new IllegalArgumentException("Unknown popup event");
        }
        JsonObject out = new JsonObject();
        out.addProperty("id", id);
        out.addProperty("action", action);
        out.addProperty("count", events.computeIfAbsent(id + ":" + action, k -> new AtomicInteger()).incrementAndGet());
        return out;
    }

    /** A reward ticket from the named source, refused while reward verification is off. */
    static JsonObject ticket(JsonObject ads, AtomicInteger tickets, String source) {
        JsonObject unity = ads.getAsJsonObject("unity");
        if (!unity.get("rewardVerificationReady").getAsBoolean()) throw new IllegalStateException("Reward verification is off.");
        JsonObject out = new JsonObject();
        out.addProperty("sid", source.toLowerCase() + "-" + unity.get("gameId").getAsString() + "-" + tickets.incrementAndGet());
        out.addProperty("coins", unity.get("rewardedCoins").getAsInt());
        return out;
    }
}
