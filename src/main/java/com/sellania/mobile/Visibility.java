/* Feature-visibility flags from the latest server policy. */
package com.sellania.mobile;

import org.json.JSONObject;

final class Visibility {
    private static JSONObject flags = new JSONObject();

    private Visibility() {}

    /** A null policy (failed fetch) keeps the last known flags. */
    static synchronized void set(JSONObject policy) {
        if (policy != null) flags = policy;
    }
}
