/*
 * Drives one banner slot that shows either a Unity banner, with a house creative as fallback, or a
 * house creative alone, according to the placement config for a page. apply builds a state key
 * from page, provider, format and, for Unity, the banner settings signature; a changed key clears
 * whatever was shown before the new provider is applied. active, fallback and usingHouse record
 * what the slot currently holds, and clear resets all three.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.widget.FrameLayout;

import org.json.JSONObject;

final class AdPanel {
    private final Activity host;
    private final String position;
    private final Ads.HomeBanner unity;
    private final HouseCreative.Banner house;

    /**
     * Empty means nothing is shown; clear returns early in that case.
     */
    private String active = "";
    private JSONObject fallback;
    private boolean usingHouse;

    AdPanel(Activity host, FrameLayout slot, String position, Runnable changed) {
        this.host = host;
        this.position = position;
        unity = new Ads.HomeBanner(slot, changed, position);
        house = new HouseCreative.Banner(host, slot, changed);
    }

    boolean apply(JSONObject ads, Runnable restore) {
        return apply(ads, position, restore);
    }

    boolean apply(JSONObject ads, String pageName, Runnable restore) {
        JSONObject placement = AdPlacements.slot(ads, pageName);
        String provider = placement.optString("provider", "OFF");
        BannerFormat format = BannerFormat.forPlacement(pageName, placement.optString("bannerSize"));
        JSONObject settings = Ads.settings(ads);
        // For example "home/HOUSE/" followed by the format; for UNITY the settings signature is
        // appended, so a settings change also forces a clear.
        String state = pageName + "/" + provider + "/" + format;
        if ("UNITY".equals(provider)) {
            state += "/" + UnitySettings.signature(settings, "banner");
        }
        if (!state.equals(active)) {
            clear();
        }
        switch (provider) {
            case "UNITY" -> {
                // With Unity banners disabled or no connection, the slot is cleared and true is
                // returned without showing anything.
                if (!Ads.enabled(settings, "banner") || !AdPlacements.connected(host)) {
                    clear();
                    return true;
                }
                active = state;
                fallback = placement.optJSONObject("fallbackCampaign");
                // When run, it clears usingHouse and then calls restore; it is handed to
                // house.show as its last argument.
                Runnable showFallback = () -> {
                    usingHouse = false;
                    restore.run();
                };
                // A house fallback already showing is shown again with the current fallback
                // campaign, and its result decides whether usingHouse stays true.
                if (usingHouse) {
                    usingHouse = house.show(fallback, pageName, false, format, showFallback);
                }
                return unity.apply(
                        host,
                        settings,
                        format,
                        "AUTO".equals(placement.optString("bannerSize", "AUTO")),
                        () -> {
                            if (usingHouse) {
                                house.clear();
                            }
                            usingHouse = false;
                        }, () -> {
                            usingHouse = house.show(fallback, pageName, false, format, showFallback);
                            restore.run();
                        });
            }
            case "HOUSE" -> {
                active = state;
                usingHouse = true;
                // Pages whose name starts with offline_ pass true as the third show argument.
                house.show(placement.optJSONObject("campaign"), pageName, pageName.startsWith("offline_"), format, restore);
                return true;
            }
            default -> {
                // OFF, a missing provider or any unknown value clears the slot and returns true.
                clear();
                return true;
            }
        }
    }

    void clear() {
        if (active.isEmpty()) {
            return;
        }
        // unity.clear runs whenever anything is active, while house.clear runs only if the house
        // creative was in use.
        unity.clear();
        if (usingHouse) {
            house.clear();
        }
        active = "";
        fallback = null;
        usingHouse = false;
    }
}
