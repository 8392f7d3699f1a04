/*
 * Stand-in server routes for wallet, rewards, reward feed, premium, coin plans, invites and the host's check-in
 * (under /api/v1: bare JSON, errors as HTTP 400 {detail}). State is kept per session token: guest tokens (from
 * the account part's /app/register) start "guest-", any other bearer is a signed-in account. Each account holds
 * its coins, Premium end and plan, invite code, friends, claimed tiers, redeemed invite, held sign-in Premium
 * days, its unread reward-feed notices, and from check-in its last open day and install. Terms come from
 * catalog.json "rewards". Plans paid with money are never bought here: billing answers unpaid.
 */
package com.sellania.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class RewardsRoutes {
    private static final String API = StubServer.API, INV = API + "onstream-client/invites";
    private final JsonObject data;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> giftedDevices = new HashSet<>();
    private int codes, notices;

    private static final class Account {
        boolean guest;
        String code;
        int coins, usedFriends, daysEarned, heldDays;
        Instant premiumUntil = Instant.EPOCH;
        long planId;
        String planName = "";
        JsonArray friends = new JsonArray(), feed = new JsonArray();
        final Set<Integer> claimed = new HashSet<>(), announced = new HashSet<>();
        JsonObject redeemed, asFriend;
        Account inviter;
        String joinedDay, openedDay, installId;
    }

    private RewardsRoutes(JsonObject data) { this.data = data; }

    static void add(StubServer s, Catalog c) {
        RewardsRoutes r = new RewardsRoutes(c.data.getAsJsonObject("rewards"));
        s.route("GET " + API + "app/wallet", q -> r.locked(() -> obj("balance", r.account(q).coins)));
        s.route("GET " + API + "onstream-client/rewards", q -> r.locked(() -> r.snapshot(r.account(q))));
        s.route("GET " + API + "onstream-client/rewards/feed", q -> r.locked(() -> r.feed(r.account(q))));
        s.route("GET " + API + "onstream-client/premium", q -> r.locked(() -> r.membership(r.account(q))));
        s.route("GET " + API + "onstream-client/premium/catalog", q -> r.locked(() -> r.catalog(r.account(q))));
        s.route("GET " + API + "app/premium/plans", q -> obj("plans", r.data.get("plans")));
        s.route("POST " + API + "app/premium/plans/*", q -> r.locked(() -> r.activate(r.account(q), q.path)));
        s.route("GET " + INV, q -> r.locked(() -> r.invites(r.account(q))));
        s.route("GET " + INV + "/banner", q -> r.invite().getAsJsonObject("banner"));
        s.route("POST " + INV + "/redeem", q -> r.locked(() -> r.redeem(r.account(q), q.json())));
        s.route("POST " + INV + "/claim", q -> r.locked(() -> r.claim(r.account(q), q.json().get("friends").getAsInt())));
        s.route("POST " + INV + "/activity", q -> r.locked(() -> r.activity(r.account(q), q.json())));
        s.route("POST " + API + "onstream-client/guest-carry", q -> r.locked(() -> r.carry(r.account(q), q.json().get("guestToken").getAsString())));
        s.route("POST " + API + "app/open", q -> r.locked(() -> obj("day", r.account(q).openedDay = today())));
        s.route("POST " + API + "app/reward-session", q -> r.locked(() -> r.session(r.account(q), q.json())));
    }

    private interface Answer { JsonElement get(); }

    private synchronized JsonElement locked(Answer a) { return a.get(); }

    private JsonObject invite() { return data.getAsJsonObject("invite"); }

    private static String today() { return LocalDate.now(ZoneOffset.UTC).toString(); }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : v == null ? JsonNull.INSTANCE
                    : v instanceof Boolean ? new com.google.gson.JsonPrimitive((Boolean) v)
                    : v instanceof Number ? new com.google.gson.JsonPrimitive((Number) v) : new com.google.gson.JsonPrimitive(v.toString()));
        }
        return o;
    }

    private Account account(StubServer.Request q) {
        if (q.bearer.isEmpty()) throw new IllegalStateException("Please sign in to Streamly again.");
        return account(q.bearer);
    }

    /** A token seen for the first time opens its account: start coins, an invite code, the data set's friends. */
    private Account account(String token) {
        Account a = accounts.get(token);
        if (a != null) return a;
        a = new Account();
        a.guest = token.startsWith("guest-");
        a.code = String.format("INV%04d", ++codes);
        a.coins = data.get("startCoins").getAsInt();
        accounts.put(token, a);
        for (JsonElement f : invite().getAsJsonArray("friends")) joined(a, f.getAsJsonObject().deepCopy());
        return a;
    }

    /** A friend joined with the account's code: listed, and noticed; a counted friend pays the inviter. */
    private void joined(Account a, JsonObject friend) {
        a.friends.add(friend);
        int coins = "VERIFIED".equals(friend.get("status").getAsString()) ? invite().get("inviterCoins").getAsInt() : 0;
        a.coins += coins;
        notice(a, "friend_joined", friend.get("name").getAsString() + " joined with your invite", coins, 0);
        tiersReady(a);
    }

    private void notice(Account a, String kind, String title, int coins, int days) {
        a.feed.add(obj("id", ++notices, "kind", kind, "title", title, "body", coins > 0 ? "+" + coins + " coins for you." : "See your invite progress.",
                "coins", coins, "days", days));
    }

    private int verified(Account a) {
        int n = 0;
        for (JsonElement f : a.friends) if ("VERIFIED".equals(f.getAsJsonObject().get("status").getAsString())) n++;
        return n;
    }

    private void tiersReady(Account a) {
        for (JsonElement t : invite().getAsJsonArray("tiers")) {
            int friends = t.getAsJsonObject().get("friends").getAsInt(), days = t.getAsJsonObject().get("days").getAsInt();
            if (!a.claimed.contains(friends) && verified(a) - a.usedFriends >= friends && a.announced.add(friends))
                notice(a, "tier_ready", label(days) + " of Premium is ready to claim", 0, days);
        }
    }

    private JsonObject membership(Account a) {
        boolean active = a.premiumUntil.isAfter(Instant.now());
        return obj("premiumEnabled", true, "offersOpen", true, "premiumActive", active, "allQualities", active,
                "tvNeedsPremium", false, "expiresAt", active ? a.premiumUntil.truncatedTo(ChronoUnit.SECONDS).toString() : null,
                "planId", active ? a.planId : 0, "planName", active ? a.planName : null);
    }

    private void extend(Account a, int days, long planId, String planName) {
        Instant from = a.premiumUntil.isAfter(Instant.now()) ? a.premiumUntil : Instant.now();
        a.premiumUntil = from.plus(days, ChronoUnit.DAYS);
        a.planId = planId;
        a.planName = planName;
    }

    private JsonObject catalog(Account a) { return obj("membership", membership(a), "plans", data.get("plans")); }

    /** Coins for a plan's Premium: signed-in only, coin plans only, with enough coins. */
    private JsonObject activate(Account a, String path) {
        String[] parts = path.split("/");
        if (!path.endsWith("/redeem-coins")) throw new IllegalArgumentException("No route " + path);
        JsonObject plan = null;
        for (JsonElement p : data.getAsJsonArray("plans"))
            if (p.getAsJsonObject().get("id").getAsString().equals(parts[parts.length - 2])) plan = p.getAsJsonObject();
        if (a.guest) throw new IllegalStateException("Sign in to use coins for Premium.");
        if (plan == null || !plan.has("allowCoinPurchase") || !plan.get("allowCoinPurchase").getAsBoolean())
            throw new IllegalArgumentException("This plan can't be bought with coins.");
        int price = plan.get("coinPrice").getAsInt();
        if (a.coins < price) throw new IllegalStateException("Your wallet has too few coins.");
        a.coins -= price;
        extend(a, plan.get("durationDays").getAsInt(), plan.get("id").getAsLong(), plan.get("name").getAsString());
        JsonObject out = membership(a);
        out.addProperty("balance", a.coins);
        return out;
    }

    private JsonObject snapshot(Account a) {
        String day = today();
        JsonArray tasks = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("tasks")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            String key = t.get("key").getAsString();
            boolean done = key.equals("signin_account") ? !a.guest : key.equals("invite_friend") && !a.friends.isEmpty();
            t.addProperty("completed", done);
            t.addProperty("status", done ? "CREDITED" : "AVAILABLE");
            t.addProperty("eligible", !done && !(t.has("requiresSignIn") && a.guest));
            tasks.add(t);
        }
        return obj("signedIn", !a.guest, "balance", a.coins, "tasks", tasks,
                "weekly", obj("enabled", true, "eligible", !a.guest, "claimedToday", false, "day", day),
                "accountOffer", a.guest ? data.get("accountOffer") : null);
    }

    /** Unread reward notices, each delivered once. */
    private JsonObject feed(Account a) {
        JsonArray out = a.feed;
        a.feed = new JsonArray();
        return obj("notices", out, "notify", true);
    }

    private JsonObject invites(Account a) {
        JsonObject inv = invite();
        int available = verified(a) - a.usedFriends, pending = 0;
        for (JsonElement f : a.friends) if ("PENDING".equals(f.getAsJsonObject().get("status").getAsString())) pending++;
        JsonArray tiers = new JsonArray();
        boolean next = true;
        for (JsonElement e : inv.getAsJsonArray("tiers")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            int friends = t.get("friends").getAsInt();
            String status = a.claimed.contains(friends) ? "UNLOCKED" : available >= friends ? "CLAIMABLE" : next ? "IN_PROGRESS" : "LOCKED";
            if (status.equals("IN_PROGRESS")) next = false;
            t.addProperty("status", status);
            t.addProperty("progress", a.claimed.contains(friends) ? friends : Math.max(0, available));
            tiers.add(t);
        }
        String link = inv.get("linkBase").getAsString() + a.code;
        JsonObject out = obj("enabled", true, "code", a.code, "link", link, "shareMessage", "Watch with me on Movies SellaNia: " + link,
                "campaign", inv.get("campaign"), "highlights", inv.get("highlights"), "friendGift", inv.get("friendGift"),
                "invited", a.friends.size(), "pending", pending, "premiumDaysEarned", a.daysEarned, "claimMode", "claim",
                "available", available, "usedFriends", a.usedFriends, "signedIn", !a.guest, "premiumOffersOpen", true,
                "claimPaused", a.guest ? "Sign in to claim your invite rewards." : null, "heldPremiumDays", 0,
                "signInPremiumDays", a.heldDays, "tiers", tiers, "features", data.get("features"), "downloadRules", data.get("downloadRules"),
                "friends", a.friends, "requireSecondDay", inv.get("requireSecondDay"), "redeemWindowDays", inv.get("redeemWindowDays"),
                "canRedeem", a.redeemed == null, "membership", membership(a));
        if (a.redeemed != null) out.add("redeemed", a.redeemed);
        return out;
    }

    /** A friend's code: gift coins now and Premium days (held until sign-in for a guest); one gift per phone. */
    private JsonObject redeem(Account a, JsonObject body) {
        String code = body.get("code").getAsString().trim(), device = body.has("deviceKey") ? body.get("deviceKey").getAsString() : "";
        if (a.redeemed != null) {
            JsonObject again = a.redeemed.deepCopy();
            again.addProperty("alreadyRedeemed", true);
            return again;
        }
        if (code.equalsIgnoreCase(a.code)) throw new IllegalArgumentException("This is your own invite code.");
        Account inviter = null;
        String name = null;
        for (Account o : accounts.values()) if (o.code.equalsIgnoreCase(code)) { inviter = o; name = "A friend"; }
        for (JsonElement e : invite().getAsJsonArray("inviters"))
            if (e.getAsJsonObject().get("code").getAsString().equalsIgnoreCase(code)) name = e.getAsJsonObject().get("name").getAsString();
        if (name == null) throw new IllegalArgumentException("This invite code doesn't exist.");
        if (!giftedDevices.add(device)) throw new IllegalArgumentException("This phone already used an invite gift.");
        JsonObject gift = invite().getAsJsonObject("friendGift");
        int days = gift.get("premiumDays").getAsInt(), coins = gift.get("coins").getAsInt();
        a.coins += coins;
        if (a.guest) a.heldDays += days; else extend(a, days, 0, "Invite Premium");
        a.joinedDay = today();
        a.inviter = inviter;
        a.asFriend = obj("name", a.guest ? "Guest" : "Friend", "status", "PENDING");
        if (inviter != null) joined(inviter, a.asFriend);
        a.redeemed = obj("status", "PENDING", "inviterName", name, "coins", coins, "premiumDays", days, "premiumNeedsSignIn", a.guest && days > 0,
                "verifyMinutes", invite().get("verifyMinutes"), "message", "Invite applied.", "alreadyRedeemed", false);
        return a.redeemed;
    }

    /** Claims a tier with counted friends not used before; Premium goes to signed-in accounts. */
    private JsonObject claim(Account a, int friends) {
        JsonObject tier = null;
        for (JsonElement e : invite().getAsJsonArray("tiers")) if (e.getAsJsonObject().get("friends").getAsInt() == friends) tier = e.getAsJsonObject();
        if (tier == null || a.claimed.contains(friends)) throw new IllegalArgumentException("This reward is already claimed.");
        if (a.guest) throw new IllegalStateException("Sign in with Google to claim Premium.");
        int missing = friends - (verified(a) - a.usedFriends);
        if (missing > 0) throw new IllegalStateException("Invite " + missing + " more " + (missing == 1 ? "friend" : "friends") + " to claim this reward.");
        int days = tier.get("days").getAsInt();
        a.claimed.add(friends);
        a.usedFriends += friends;
        a.daysEarned += days;
        extend(a, days, 0, "Invite Premium");
        return obj("days", days, "message", label(days) + " of Premium unlocked!", "membership", membership(a));
    }

    /** Daily activity: an invited phone counts for its inviter after enough use on a later day. */
    private JsonObject activity(Account a, JsonObject body) {
        int minutes = invite().get("verifyMinutes").getAsInt();
        long used = body.has("usedSeconds") ? body.get("usedSeconds").getAsLong() : 0;
        boolean laterDay = !invite().get("requireSecondDay").getAsBoolean() || !today().equals(a.joinedDay);
        if (a.asFriend != null && "PENDING".equals(a.asFriend.get("status").getAsString()) && laterDay && used >= minutes * 60L) {
            a.asFriend.addProperty("status", "VERIFIED");
            if (a.inviter != null) { a.inviter.coins += invite().get("inviterCoins").getAsInt(); tiersReady(a.inviter); }
        }
        return obj("invite", a.asFriend == null ? null : a.asFriend.get("status"), "verifyMinutes", minutes);
    }

    /** Sign-in carries the guest's coins and invite into the account; held Premium days start. */
    private JsonObject carry(Account a, String guestToken) {
        Account g = accounts.remove(guestToken);
        if (g == null || a.guest) return obj("moved", false);
        a.coins += g.coins;
        if (a.redeemed == null) { a.redeemed = g.redeemed; a.asFriend = g.asFriend; a.inviter = g.inviter; a.joinedDay = g.joinedDay; }
        if (g.heldDays > 0) extend(a, g.heldDays, 0, "Invite Premium");
        a.feed.addAll(g.feed);
        return obj("moved", true);
    }

    /** The check-in's reward session for this install (no acquisition gift is asked for). */
    private JsonObject session(Account a, JsonObject body) {
        a.installId = body.get("installId").getAsString();
        return obj("installId", a.installId, "openedToday", today().equals(a.openedDay), "balance", a.coins);
    }

    private static String label(int days) { return days % 7 == 0 ? days / 7 + (days == 7 ? " week" : " weeks") : days + (days == 1 ? " day" : " days"); }
}
