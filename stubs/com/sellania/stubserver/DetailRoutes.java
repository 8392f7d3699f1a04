/*
 * Stand-in backend, title-page part: the guest sign-up that com.sellania.mobile.Api makes before the
 * session calls of the title page (ResourcePage's audio versions), added only when no other part
 * answers it. Each sign-up gets a fresh guest token.
 */
package com.sellania.stubserver;

import com.google.gson.JsonObject;

import java.util.UUID;

final class DetailRoutes {
    static void add(StubServer s, Catalog c) {
        String register = "POST " + StubServer.API + "app/register";
        if (!s.has(register)) s.route(register, r -> {
            if (!r.json().has("installId")) throw new IllegalArgumentException("installId is required");
            JsonObject o = new JsonObject();
            o.addProperty("token", "guest-" + UUID.randomUUID());
            o.addProperty("status", "GUEST_READY");
            return o;
        });
    }
}
