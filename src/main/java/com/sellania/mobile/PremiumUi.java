/*
 * Builds the shared premium visuals and text: gradient drawables sized in dp, the locked-download
 * dialog, download labels, expiry strings and benefit rows. labelDownload reads only the cached
 * policy and entitlement. It prefers coin prices when quality pricing and coin charging are both
 * on, and otherwise adds a premium badge for heights above PremiumAccess.FREE_MAX_HEIGHT.
 * priceHeight maps any height to the tier key used for prices and daily-free limits.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Shared Premium presentation helpers. */
final class PremiumUi {
    private PremiumUi() {
    }

    static GradientDrawable background(final Context context) {
        // Diagonal two-color gradient with 16 dp corners and a 1 dp outline; silver uses the same
        // shape with other colors.
        final GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF42331B, 0xFF211B17});
        background.setCornerRadius(ViralUi.dp(context, 16));
        background.setStroke(ViralUi.dp(context, 1), 0xFF695330);
        return background;
    }

    static GradientDrawable silver(final Context context) {
        final GradientDrawable background = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR,
                new int[]{0xFF3A3F47, 0xFF1C1F24});
        background.setCornerRadius(ViralUi.dp(context, 16));
        background.setStroke(ViralUi.dp(context, 1), 0xFF8D96A3);
        return background;
    }

    static GradientDrawable goldPill(final Context context) {
        // Horizontal two-color gradient rounded by 18 dp, with no outline.
        final GradientDrawable pill = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFFFFE08A, 0xFFD9A03C});
        pill.setCornerRadius(ViralUi.dp(context, 18));
        return pill;
    }

    static void lockedDownload(final Activity activity, final String item) {
        // The primary action opens PremiumActivity with null; the close action does nothing beyond
        // dismissing.
        ViralUi.confirm(activity, "♛  Premium download", item
                        + " is included with Premium. Members can download HD videos without spending coins.",
                "360p and 480p are available to free accounts when offered for the title. Invite friends to get Premium free.",
                "Get Premium", "Close",
                () -> PremiumActivity.open(activity, null), () -> {});
    }

    /**
     * Maps a rendition height to the quality tier used for download prices; unknown heights count
     * as 480p.
     */
    static int priceHeight(final int renditionHeight) {
        // Examples: 0 maps to 480, 300 to 360, 481 to 720 and 2160 to 1080.
        if (renditionHeight <= 0) {
            return 480;
        }
        if (renditionHeight <= 360) {
            return 360;
        }
        if (renditionHeight <= 480) {
            return 480;
        }
        if (renditionHeight <= 720) {
            return 720;
        }
        return 1080;
    }

    /**
     * Adds the download price or Premium status from the cached policy and entitlement. Nothing is
     * requested here.
     */
    static void labelDownload(final TextView view, final CharSequence base, final int height) {
        final Api api = Api.get(view.getContext());
        final JSONObject policy = api.cachedPolicy();
        final JSONObject prices = policy == null ? null
                : policy.optJSONObject("downloadPrices");
        // Both flags and a downloadPrices object are needed; otherwise the entitlement path below
        // runs.
        if (prices != null && policy.optBoolean("qualityPricing")
                && policy.optBoolean("coinChargingEnabled")) {
            // Prices are keyed by the tier as a string, so height 700 looks up "720"; a missing
            // key gives 0, shown as Free.
            final int price = prices.optInt(String.valueOf(priceHeight(height)));
            final JSONObject daily = policy.optJSONObject("dailyFree");
            // Daily free wins over the price only with left above zero and the tier within
            // maxHeight, which defaults to the free cap, so with the default a 720 download still
            // shows its price.
            final boolean freeToday = daily != null && daily.optBoolean("enabled")
                    && daily.optInt("left") > 0
                    && priceHeight(height) <= daily.optInt("maxHeight", PremiumAccess.FREE_MAX_HEIGHT);
            final String suffix = freeToday ? "  · Free today"
                    : (price > 0 ? "  · " + price + " coins" : "  · Free");
            final CharSequence text = base + suffix;
            final SpannableString label = new SpannableString(text.toString());
            // The span starts at base.length(), so only the added suffix is colored.
            label.setSpan(new ForegroundColorSpan(0xFFFFCD60), base.length(),
                    label.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(label);
            return;
        }
        final JSONObject premium = api.cachedPremium();
        // Heights within the free cap, an unknown entitlement or premiumEnabled false all show the
        // base text alone.
        if (height <= PremiumAccess.FREE_MAX_HEIGHT || premium == null
                || !premium.optBoolean("premiumEnabled")) {
            view.setText(base);
            return;
        }
        final CharSequence text = base + "  ♛ Premium";
        final SpannableString label = new SpannableString(text.toString());
        label.setSpan(new ForegroundColorSpan(0xFFFFCD60), base.length(), label.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(label);
    }

    static String expiry(final String raw) {
        if (raw == null || raw.isEmpty() || "null".equals(raw)) {
            return "";
        }
        // Removes a fractional-seconds part only when it is followed by Z, a numeric offset or the
        // end of the string.
        String safe = raw.replaceFirst(
                "\\.\\d+(?=Z|[+-]\\d{2}:?\\d{2}|$)", "");
        // Nineteen characters means date and time with no zone, so Z is appended to read the value
        // as UTC.
        if (safe.length() == 19) {
            safe = safe + "Z";
        }
        final SimpleDateFormat input = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        // Strict parsing makes out-of-range fields fall into the empty result instead of rolling
        // over.
        input.setLenient(false);
        input.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            final Date date = input.parse(safe);
            // The output uses the device's default locale and time zone.
            return date == null ? "" : DateFormat.getDateTimeInstance(
                    DateFormat.MEDIUM, DateFormat.SHORT).format(date);
        } catch (final ParseException badServerValue) {
            return "";
        }
    }

    static String duration(final int days) {
        // Example: 1 gives "1 day", 0 gives "0 days".
        return days == 1 ? "1 day" : days + " days";
    }

    static void benefit(final LinearLayout column, final String text) {
        ViralUi.add(column, ViralUi.text(column.getContext(), "✓  " + text, 14,
                0xFFFAFAFA, false), 9);
    }
}
