/*
 * Builds the Premium screen entirely in code. Each render fetches the invite status and the coin
 * plan catalog through Api, then stacks cards into one scrolling column: membership, invite
 * rewards and tiers, coin plans, comparison tables, code redemption and friends. Every refresh
 * discards the old view tree and rebuilds it. A render counter makes sure only the newest fetch
 * paints. Claim, coin activation and code redemption share one busy flag, and each re-renders on
 * success. An invite code that arrives by intent is acted on once per code, and that once-only
 * flag survives saved state.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/// Premium membership and invite rewards on their own page.
public final class PremiumActivity extends Activity
{
    /**
     * Intent extra key that carries an invite code. open writes it only when a code is given;
     * onCreate and onNewIntent read it.
     */
    static final String EXTRA_CODE = "sellania_invite_code";

    /**
     * Opaque ARGB colours used across the page. PAGE also tints the status and navigation bars,
     * CARD backs every section, LINE fills neutral tracks and badges, and LOCKED greys out locked
     * tiers, empty cells and footnotes.
     */
    private static final int PAGE = 0xFF0D0E10;
    private static final int CARD = 0xFF1B1C1F;
    private static final int LINE = 0xFF2C2D31;
    private static final int LOCKED = 0xFF8B8D93;

    private Api api;
    private LinearLayout content;
    /**
     * Loading and error line at the top of content. It is hidden once data arrives and reused for
     * the error text when loading fails.
     */
    private TextView status;
    private ScrollView scroller;
    /**
     * Scroll anchors for the two tiles built in twoWays. render resets them to null, and hero and
     * plans set them only if their sections are actually built, so scrollTo does nothing when a
     * section is absent.
     */
    private View plansTarget;
    private View inviteTarget;
    /**
     * Invite code from the launching or latest intent, which handleLink acts on after the fetch
     * completes.
     */
    private String linkCode;
    /**
     * Set once the link code has been processed so later resumes and re-renders do not redeem it
     * again. It is kept in the saved state bundle and cleared only when onNewIntent brings a new
     * code.
     */
    private boolean linkHandled;
    /**
     * Single in-flight guard shared by claim, activate and redeem, so only one of those server
     * calls runs at a time. Each callback clears it first, before checking whether the activity is
     * still alive.
     */
    private boolean busy;
    /**
     * Incremented by each render. A fetch callback paints only if its captured id still matches,
     * so a slower, older fetch cannot overwrite a newer page.
     */
    private int renderId;
    /**
     * Position of the next revealed view within the current render, used to stagger entry
     * animations. It is reset to zero at the start of every render.
     */
    private int sectionIndex;

    /**
     * Starts this screen, optionally with an invite code. Android requires FLAG_ACTIVITY_NEW_TASK
     * when an activity is started from a context that is not an Activity, such as the application,
     * so the flag is added only in that case.
     */
    static void open(Context context, String inviteCode)
    {
        var intent = new Intent(context, PremiumActivity.class);
        if (inviteCode != null)
            intent.putExtra(EXTRA_CODE, inviteCode);
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Only prepares state; the first render happens in onResume, which always follows onCreate.
     * linkHandled is restored from the bundle so a rotation or restore does not redeem the same
     * link twice, while linkCode is re-read from the intent each time.
     */
    @Override
    protected void onCreate(final Bundle saved)
    {
        super.onCreate(saved);
        api = Api.get(this);
        getWindow().setStatusBarColor(PAGE);
        getWindow().setNavigationBarColor(PAGE);
        linkCode = getIntent().getStringExtra(EXTRA_CODE);
        if (saved != null)
            linkHandled = saved.getBoolean("linkHandled");
    }

    /**
     * Handles a relaunch while the activity already exists. An intent without a code is ignored
     * and leaves the page as it is. A new code clears linkHandled, so handleLink acts on it once
     * this render's fetch completes.
     */
    @Override
    protected void onNewIntent(final Intent intent)
    {
        super.onNewIntent(intent);
        var code = intent.getStringExtra(EXTRA_CODE);
        if (code == null)
            return;
        linkCode = code;
        linkHandled = false;
        render();
    }

    @Override
    protected void onSaveInstanceState(final Bundle out)
    {
        super.onSaveInstanceState(out);
        out.putBoolean("linkHandled", linkHandled);
    }

    /**
     * Rebuilds the page on every resume, so membership changes made on other screens, such as
     * signing in, show up on return.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        render();
    }

    private boolean alive()
    {
        return !isFinishing() && !isDestroyed();
    }

    /**
     * Replaces the whole content view and starts a fresh fetch. Old views, scroll position and
     * anchors are discarded, so anything that must survive a refresh has to live in fields or on
     * the server.
     */
    private void render()
    {
        if (!alive())
            return;
        // Captured by the callback below; any render started after this one makes this id stale.
        var id = ++renderId;
        sectionIndex = 0;

        var root = ViralUi.column(this);
        root.setBackgroundColor(PAGE);

        var header = ViralUi.row(this);
        header.setPadding(dp(this, 12), dp(this, 8), dp(this, 16), dp(this, 4));
        var back = new ImageView(this);
        back.setImageResource(ViralUi.drawable(this, "ic_back"));
        back.setContentDescription("Back");
        var backPad = dp(this, 13);
        back.setPadding(backPad, backPad, backPad, backPad);
        back.setOnClickListener(view -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(dp(this, 48), dp(this, 48)));
        header.addView(ViralUi.text(this, "Premium", 22, 0xFFFAFAFA, true), new LinearLayout.LayoutParams(0, -2, 1f));
        header.addView(ViralUi.text(this, "♛", 24, 0xFFFFCD60, true));
        root.addView(header);

        // The previous tree's anchors must not survive, so they are nulled before any new section
        // can set them again.
        scroller = new ScrollView(this);
        plansTarget = null;
        inviteTarget = null;
        scroller.setFillViewport(true);
        content = ViralUi.column(this);
        content.setPadding(dp(this, 16), 0, dp(this, 16), dp(this, 28));
        scroller.addView(content);
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));

        status = ViralUi.text(this, "Loading Premium…", 14, 0xFFB8B8BA, false);
        status.setLineSpacing(dp(this, 3), 1f);
        ViralUi.add(content, status, 10);
        setContentView(root);

        // The first lambda does the loading and returns the combined data. The second lambda
        // receives either that data or an error message and builds the page.
        api.read(() -> {
            if (!api.signedIn())
                api.registerGuest();
            Object invites = JSONObject.NULL;
            try
            {
                // Invites load first and are required. A 404 leaves invites as JSON null so the
                // page renders without invite sections, while any other HTTP error is rethrown and
                // aborts the whole load.
                invites = api.call("/onstream-client/invites", null);
            }
            catch (final Api.HttpError e)
            {
                if (e.status != 404)
                    throw e;
            }
            Object catalog = JSONObject.NULL;
            try
            {
                // Any failure loading the catalog is swallowed and leaves it as JSON null, so
                // invite content can still show without coin plans.
                catalog = api.premiumCatalog();
            }
            catch (final Exception ignored)
            {
            }
            // Both parts are packed under fixed keys. In the callback, optJSONObject turns a JSON
            // null back into a Java null, which show treats as a missing payload.
            return Api.data("invites", invites, "catalog", catalog);
        }, (data, error) -> {
            // Drops results for a finishing or destroyed activity, and for a fetch superseded by a
            // newer render.
            if (!alive() || id != renderId)
                return;
            // With no data, the status line shows the error or a fallback text, plus a retry
            // button that calls render again to rebuild the page from scratch.
            if (data == null)
            {
                status.setText(error != null ? error : "Premium is unavailable right now.");
                var retry = ViralUi.button(this, "Try again", true, this::render);
                ViralUi.add(content, retry, 14);
                return;
            }
            status.setText("");
            status.setVisibility(View.GONE);
            show(data.optJSONObject("invites"), data.optJSONObject("catalog"));
        });
    }

    /**
     * Lays out sections in a fixed top-to-bottom order, because section and reveal append as they
     * go. Membership comes from invites when present, otherwise from the catalog; with neither,
     * the membership card shows Basic. When invites is null, every invite-dependent section is
     * skipped and a coming-soon note is shown instead.
     */
    private void show(final JSONObject invites, final JSONObject catalog)
    {
        var membership = invites != null ? invites.optJSONObject("membership") : catalog != null ? catalog.optJSONObject("membership") : null;
        if (invites != null)
            campaignBar(invites);
        var signInDays = invites == null ? 0 : invites.optInt("signInPremiumDays");
        if (signInDays > 0)
        {
            var privilege = Invites.signInCard(this, signInDays);
            ViralUi.add(content, privilege, 14);
            reveal(privilege);
        }
        membershipCard(membership);
        // offersOpen prefers an explicit offersOpen flag, then premiumEnabled, then defaults to
        // true; with no membership at all, offers are shown. For example, a membership of
        // {premiumEnabled:false} without offersOpen hides both the two-ways tiles and the coin
        // plans.
        var offersOpen = membership == null || membership.optBoolean("offersOpen", membership.optBoolean("premiumEnabled", true));
        if (offersOpen)
            twoWays(invites, catalog);
        if (invites != null)
        {
            // With invites disabled, the hero, claim status and tier list are replaced by one
            // card. That card says the campaign ended only when campaign.ended is true, and
            // otherwise that rewards are paused.
            if (invites.optBoolean("enabled"))
            {
                hero(invites);
                claimStatus(invites);
                tiers(invites);
            }
            else
            {
                var empty = section();
                ViralUi.add(empty, ViralUi.text(this, "Invite rewards", 19, 0xFFFAFAFA, true), 0);
                var campaignData = invites.optJSONObject("campaign");
                var ended = campaignData != null && campaignData.optBoolean("ended");
                ViralUi.add(empty, ViralUi.text(this,
                    ended
                        ? "This invite campaign has ended. Watch for the next one!"
                        : "Invite rewards are paused right now. Please check back soon.",
                    14, 0xFFB8B8BA, false), 8);
            }
        }
        if (catalog != null && offersOpen)
            plans(catalog);
        if (invites != null)
            features(invites.optJSONArray("features"));
        if (invites != null)
            downloads(invites.optJSONArray("downloadRules"));
        if (invites != null)
            redeemCard(invites);
        if (invites != null)
            friends(invites);
        if (invites != null)
            howItWorks(invites);
        if (invites == null)
        {
            var fallback = section();
            ViralUi.add(fallback, ViralUi.text(this, "Invite rewards are coming soon.", 15, 0xFFB8B8BA, false), 0);
        }
        // Runs last, after the page is built. Any redemption it starts re-renders the page itself
        // on success.
        handleLink(invites);
    }

    /**
     * Creates a rounded card, appends it to content immediately and starts its entry animation,
     * then returns it for the caller to fill. The order of calls therefore fixes the visual order.
     */
    private LinearLayout section()
    {
        var box = ViralUi.column(this);
        box.setBackground(ViralUi.shape(this, CARD, 20));
        var pad = dp(this, 18);
        box.setPadding(pad, pad, pad, pad);
        ViralUi.add(content, box, 14);
        reveal(box);
        return box;
    }

    /// Each section rises into place as it joins the page, staggered in order, so the screen
    /// builds itself rather than appearing all at once. The delay caps so a long page never waits
    /// on its own tail.
    private void reveal(final View view)
    {
        // Example: the first revealed view starts at once, and the tenth has index 9, so it waits
        // min(9, 8) × 60 = 480 ms, the same as the ninth.
        var index = sectionIndex++;
        view.setAlpha(0f);
        view.setTranslationY(dp(this, 22));
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setStartDelay(Math.min(index, 8) * 60L)
            .setDuration(380)
            .setInterpolator(new DecelerateInterpolator(1.6f))
            .start();
    }

    /// A glowing strip with the live campaign's title and the days it has left.
    private void campaignBar(final JSONObject invites)
    {
        // Shows nothing unless a campaign object exists, invites are enabled and the trimmed title
        // is non-empty.
        var event = invites.optJSONObject("campaign");
        if (event == null || !invites.optBoolean("enabled"))
            return;
        var title = event.optString("title").trim();
        if (title.isEmpty())
            return;
        var strip = ViralUi.row(this);
        strip.setPadding(dp(this, 14), dp(this, 10), dp(this, 14), dp(this, 10));
        new Shine(Shine.DARK_GOLD, dp(this, 22), 0xFF8A6A2C, dp(this, 1), 64, 3600).attach(strip);
        strip.addView(ViralUi.text(this, "🎁", 18, 0xFFFFCD60, false));
        var label = ViralUi.text(this, title, 14, 0xFFFFCD60, true);
        var labelParams = new LinearLayout.LayoutParams(0, -2, 1f);
        labelParams.setMarginStart(dp(this, 10));
        strip.addView(label, labelParams);
        // isNull is true both for a missing key and for an explicit JSON null, so the countdown
        // appears only when daysLeft is present. A value of 1 reads "1 day left" and 5 reads "5
        // days left".
        if (!event.isNull("daysLeft"))
        {
            var left = event.optInt("daysLeft");
            var countdown = left == 1 ? "1 day left" : left + " days left";
            strip.addView(ViralUi.text(this, countdown, 12, 0xFFFAFAFA, true));
        }
        ViralUi.add(content, strip, 12);
        reveal(strip);
    }

    /**
     * Always adds one section. When premiumEnabled is false (a missing value counts as true), only
     * an unavailable notice is shown. Otherwise the badge and title follow premiumActive, which
     * counts as false whenever membership is null.
     */
    private void membershipCard(final JSONObject membership)
    {
        var box = section();
        var premium = membership != null && membership.optBoolean("premiumActive");
        if (membership != null && !membership.optBoolean("premiumEnabled", true))
        {
            ViralUi.add(box, ViralUi.text(this, "Premium memberships are currently unavailable.", 15, 0xFFB8B8BA, false), 0);
            return;
        }
        var head = ViralUi.row(this);
        var badge = ViralUi.text(this, premium ? "♛  PREMIUM" : "BASIC", 12, premium ? 0xFF2B1A02 : 0xFFFAFAFA, true);
        badge.setLetterSpacing(0.12f);
        badge.setPadding(dp(this, 10), dp(this, 5), dp(this, 10), dp(this, 5));
        if (premium)
            new Shine(Shine.GOLD, dp(this, 12), 0, 0f, 112, 3000).attach(badge);
        else
            badge.setBackground(ViralUi.shape(this, LINE, 12));
        head.addView(badge);
        ViralUi.add(box, head, 0);
        if (premium)
        {
            var name = membership.optString("planName", "").trim();
            // optString renders a JSON null as the text "null", so that text is treated like an
            // empty plan name and the generic title is used.
            var title = name.isEmpty() || "null".equals(name) ? "Premium is active" : name + " is active";
            ViralUi.add(box, ViralUi.text(this, title, 20, 0xFFFAFAFA, true), 12);
            // The Until line appears only when PremiumUi.expiry returns a non-empty string for
            // expiresAt.
            var expiry = PremiumUi.expiry(membership.optString("expiresAt"));
            if (!expiry.isEmpty())
                ViralUi.add(box, ViralUi.text(this, "Until " + expiry, 14, 0xFFFFCD60, false), 6);
        }
        else
        {
            ViralUi.add(box, ViralUi.text(this, "You're on Basic", 20, 0xFFFAFAFA, true), 12);
            var sub = ViralUi.text(this, "Invite friends to get Premium free, or use your coins.", 14, 0xFFB8B8BA, false);
            sub.setLineSpacing(dp(this, 3), 1f);
            ViralUi.add(box, sub, 6);
        }
    }

    /**
     * Builds the gold invite card and stores it as inviteTarget, the anchor the invite tile
     * scrolls to. Its content runs down from the headline through highlights, the copyable code,
     * two counters, a pending-friends line, share and copy buttons, and the friend gift promise.
     */
    private void hero(final JSONObject invites)
    {
        var card = ViralUi.column(this);
        var pad = dp(this, 20);
        card.setPadding(pad, pad, pad, pad);
        new Shine(Shine.DARK_GOLD, dp(this, 22), 0xFF9A7A35, dp(this, 1.5f), 48, 4200).attach(card);
        ViralUi.add(content, card, 14);
        inviteTarget = card;
        reveal(card);

        ViralUi.add(card, ViralUi.text(this, "Invite Friends,", 25, 0xFFFAFAFA, true), 0);
        ViralUi.add(card, ViralUi.text(this, "Get Premium Free", 25, 0xFFFFCD60, true), 4);
        int index = 0;
        var highlights = invites.optJSONArray("highlights");
        // Blank highlights are skipped, but index still advances. The 14dp top margin belongs to
        // array position 0, so if that entry is blank, the first line shown gets 7dp.
        while (highlights != null && index < highlights.length())
        {
            var line = highlights.optString(index).trim();
            if (!line.isEmpty())
            {
                var highlight = ViralUi.text(this, "✓  " + line, 14, 0xFFE9DFC7, false);
                ViralUi.add(card, highlight, index == 0 ? 14 : 7);
            }
            index++;
        }
        var code = invites.optString("code");
        var label = ViralUi.text(this, "YOUR INVITE CODE", 11, 0xFFCDB98A, true);
        label.setLetterSpacing(0.16f);
        ViralUi.add(card, label, 18);

        var box = ViralUi.row(this);
        var slot = new GradientDrawable();
        slot.setColor(0x33000000);
        slot.setCornerRadius(dp(this, 14));
        slot.setStroke(dp(this, 1.5f), 0xFFD9A03C, dp(this, 6), dp(this, 4));
        box.setBackground(slot);
        box.setPadding(dp(this, 16), dp(this, 12), dp(this, 12), dp(this, 12));
        var codeText = ViralUi.text(this, code, 26, 0xFFFFCD60, true);
        codeText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        codeText.setLetterSpacing(0.14f);
        box.addView(codeText, new LinearLayout.LayoutParams(0, -2, 1f));
        box.addView(ViralUi.text(this, "Copy", 14, 0xFFFAFAFA, true));
        // The listener sits on the whole dashed box, so tapping the code itself also copies it,
        // not only the Copy label.
        box.setOnClickListener(view -> copy("Invite code", code, "Invite code copied"));
        ViralUi.add(card, box, 8);

        var stats = ViralUi.row(this);
        stats.addView(stat("INVITED", String.valueOf(invites.optInt("invited"))), new LinearLayout.LayoutParams(0, -2, 1f));
        var second = new LinearLayout.LayoutParams(0, -2, 1f);
        second.setMarginStart(dp(this, 10));
        stats.addView(stat("PREMIUM DAYS", String.valueOf(invites.optInt("premiumDaysEarned"))), second);
        ViralUi.add(card, stats, 14);
        // A count of 1 reads "1 friend joined" and 3 reads "3 friends joined". Nothing is shown at
        // zero.
        var joined = invites.optInt("pending");
        if (joined > 0)
            ViralUi.add(card, ViralUi.text(this, (joined == 1 ? "1 friend joined" : joined + " friends joined") + " · counts after they open the app on another day", 12, 0xFFCDB98A, false), 8);

        var link = invites.optString("link");
        // When shareMessage is absent, the bare link is shared instead.
        var share = invites.optString("shareMessage", link);
        var shareButton = ViralUi.button(this, "Share invite link", true, () -> AccountActivity.share(this, share, "Invite friends"));
        new Shine(Shine.GOLD, dp(this, 24), 0, 0f, 144, 2800).attach(shareButton);
        shareButton.setTextColor(0xFF2B1A02);
        ViralUi.add(card, shareButton, 16);
        var copyButton = ViralUi.button(this, "Copy invite link", false, () -> copy("Invite link", link, "Invite link copied"));
        copyButton.setTextColor(0xFFFFCD60);
        ViralUi.add(card, copyButton, 8);

        // The promise line appears only when the friend gift has positive premium days or coins.
        var reward = giftText(invites.optJSONObject("friendGift"));
        if (!reward.isEmpty())
        {
            var promise = ViralUi.text(this, "Your friends get " + reward + " when they install with your link.", 13, 0xFFE9DFC7, false);
            promise.setGravity(Gravity.CENTER);
            promise.setLineSpacing(dp(this, 3), 1f);
            ViralUi.add(card, promise, 12);
        }
    }

    /**
     * A null gift object yields an empty string, the same result as a gift worth nothing.
     */
    private static String giftText(final JSONObject gift)
    {
        return gift == null ? "" : giftText(gift.optInt("premiumDays"), gift.optInt("coins"));
    }

    /**
     * Joins the positive parts of a gift; zero or negative parts are dropped. For example, 7 days
     * and 50 coins give PremiumUi.duration(7) + " of Premium + 50 coins", 0 days and 50 coins give
     * "50 coins", and both zero give an empty string, which callers use to omit gift text.
     */
    private static String giftText(final int days, final int coins)
    {
        var premiumGift = days > 0 ? PremiumUi.duration(days) + " of Premium" : "";
        var coinGift = coins > 0 ? coins + " coins" : "";
        if (premiumGift.isEmpty())
            return coinGift;
        return coinGift.isEmpty() ? premiumGift : premiumGift + " + " + coinGift;
    }

    /**
     * One boxed counter with a large value over a small spaced caption, both centred. hero places
     * two of these side by side with equal weight.
     */
    private View stat(final String label, final String value)
    {
        var box = ViralUi.column(this);
        box.setGravity(Gravity.CENTER);
        box.setBackground(ViralUi.shape(this, 0x40000000, 14));
        box.setPadding(dp(this, 10), dp(this, 12), dp(this, 10), dp(this, 12));
        var number = ViralUi.text(this, value, 26, 0xFFFAFAFA, true);
        number.setGravity(Gravity.CENTER);
        box.addView(number);
        var name = ViralUi.text(this, label, 11, 0xFFCDB98A, true);
        name.setLetterSpacing(0.14f);
        name.setGravity(Gravity.CENTER);
        var params = new LinearLayout.LayoutParams(-2, -2);
        params.topMargin = dp(this, 5);
        box.addView(name, params);
        return box;
    }

    /**
     * Adds a heading, then one card per tier in array order, skipping entries that are not
     * objects. Nothing appears when the array is missing or empty. The heading and cards go
     * straight into content rather than into a section box.
     */
    private void tiers(final JSONObject invites)
    {
        var all = invites.optJSONArray("tiers");
        if (all == null || all.length() == 0)
            return;
        var title = ViralUi.row(this);
        title.addView(ViralUi.text(this, "Invite rewards", 20, 0xFFFAFAFA, true), new LinearLayout.LayoutParams(0, -2, 1f));
        ViralUi.add(content, title, 22);
        reveal(title);
        int index = 0;
        while (index < all.length())
        {
            var tier = all.optJSONObject(index);
            if (tier != null)
                tierCard(tier);
            index++;
        }
    }

    /**
     * Shown only when claimMode is exactly "claim". It gives the number of counted friends free to
     * spend on a claim, plus any pause notice, premium days held back and friends already used.
     */
    private void claimStatus(final JSONObject invites)
    {
        if (!"claim".equals(invites.optString("claimMode")))
            return;
        var box = section();
        var top = ViralUi.row(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(ViralUi.text(this, String.valueOf(invites.optInt("available")), 30, 0xFFFFCD60, true));
        var text = ViralUi.column(this);
        text.addView(ViralUi.text(this, "friends available", 16, 0xFFFAFAFA, true));
        text.addView(ViralUi.text(this, "Claim a reward now, or keep inviting for a bigger one. Friends used for a claim don't count twice.", 13, 0xFFB8B8BA, false));
        var params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.setMarginStart(dp(this, 14));
        top.addView(text, params);
        box.addView(top);

        var notice = invites.optString("claimPaused", "");
        // A missing notice comes back as empty, and a JSON null as the text "null"; both mean no
        // notice.
        if (!notice.isEmpty() && !"null".equals(notice))
        {
            ViralUi.add(box, ViralUi.text(this, notice, 14, 0xFF8FD8FF, true), 12);
            // The sign-in button appears only together with a pause notice. A missing signedIn
            // flag defaults to true and hides the button, while a missing premiumOffersOpen
            // defaults to true and allows it.
            if (!invites.optBoolean("signedIn", true) && invites.optBoolean("premiumOffersOpen", true))
            {
                var account = ViralUi.button(this, "Sign in with Google", true, () -> MeChrome.open(this, "account"));
                ViralUi.add(box, account, 10);
            }
        }

        var held = invites.optInt("heldPremiumDays");
        // Held days are shown through PremiumUi.duration, only when positive.
        if (held > 0)
            ViralUi.add(box, ViralUi.text(this, "⏳ " + PremiumUi.duration(held) + " of Premium is saved for you and starts when Premium is back.", 13, 0xFFFFCD60, false), 10);
        if (invites.optInt("usedFriends") > 0)
            ViralUi.add(box, ViralUi.text(this, invites.optInt("usedFriends") + " friends already used for earlier rewards.", 12, 0xFFB8B8BA, false), 8);
    }

    /**
     * Claims a tier by sending its friend threshold. The shared busy flag drops the tap while
     * another server action runs. On success, the premium and ad caches are invalidated, a
     * celebration shows, and the page re-renders with updated tiers.
     */
    private void claim(final JSONObject tier, final Button button)
    {
        if (busy)
            return;
        busy = true;
        button.setEnabled(false);
        var friends = tier.optInt("friends");
        api.run(() -> api.call("/onstream-client/invites/claim", Api.data("friends", friends)), (data, error) -> {
            // busy is cleared before the alive check so a finished activity cannot leave it set;
            // the button is re-enabled only while the activity is alive.
            busy = false;
            if (!alive())
                return;
            button.setEnabled(true);
            if (data == null)
            {
                var message = error != null ? error : "This reward could not be claimed. Try again.";
                // Lower-casing with Locale.US keeps the "sign in" match independent of the device
                // language. Such messages go to the sign-in flow; any other failure shows a
                // dialog.
                if (message.toLowerCase(Locale.US).contains("sign in"))
                    Invites.signInForPremium(this, message);
                else
                    FancyDialog.with(this).blue().icon("⏳").title("Not yet").body(message).primary("OK", null).show();
                return;
            }
            api.invalidatePremium();
            // AdPlacements.invalidate is posted to Api.MAIN rather than called inline.
            Api.MAIN.post(AdPlacements::invalidate);
            var membership = data.optJSONObject("membership");
            var expiry = membership == null ? "" : PremiumUi.expiry(membership.optString("expiresAt"));
            // The days, message and expiry come from the claim response. The body text switches to
            // an expiry sentence only when the returned membership has a formatted expiry.
            Celebrate.premium(
                this,
                data.optInt("days"),
                data.optString("message", "Premium unlocked!"),
                expiry.isEmpty() ? "Enjoy HD streaming, free downloads and no ads." : "Premium is active until " + expiry + "."
            );
            render();
        });
    }

    /**
     * The status string drives the look. CLAIMABLE counts as unlocked and gets a Claim button,
     * UNLOCKED gets a green chip, IN_PROGRESS gets a gold outline and chip, and any other value is
     * locked and grey.
     */
    private void tierCard(final JSONObject tier)
    {
        var status = tier.optString("status");
        var claimable = "CLAIMABLE".equals(status);
        var unlocked = "UNLOCKED".equals(status) || claimable;
        var active = "IN_PROGRESS".equals(status);
        // target is at least 1, so the ratio below never divides by zero; a tier with friends 0
        // shows as a 1-friend tier.
        var target = Math.max(1, tier.optInt("friends"));
        var progress = tier.optInt("progress");

        var card = ViralUi.row(this);
        card.setBackground(unlocked ? PremiumUi.background(this) : ViralUi.shape(this, CARD, 18));
        // For an in-progress tier, the gold-outlined card background replaces the one set just
        // above.
        if (active)
        {
            var accent = ViralUi.shape(this, CARD, 18);
            accent.setStroke(dp(this, 1.5f), 0xFFD9A03C);
            card.setBackground(accent);
        }
        card.setPadding(dp(this, 14), dp(this, 14), dp(this, 14), dp(this, 14));

        var medal = ViralUi.column(this);
        medal.setGravity(Gravity.CENTER);
        var shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        if (unlocked || active)
        {
            shape.setColors(new int[]{0xFFFFE08A, 0xFFD9A03C});
            shape.setOrientation(GradientDrawable.Orientation.TL_BR);
        }
        else
        {
            shape.setColor(LINE);
        }
        medal.setBackground(shape);
        var medalColor = unlocked || active ? 0xFF2B1A02 : LOCKED;
        var number = ViralUi.text(this, String.valueOf(target), 20, medalColor, true);
        number.setGravity(Gravity.CENTER);
        medal.addView(number);
        var caption = ViralUi.text(this, "friends", 10, medalColor, true);
        caption.setGravity(Gravity.CENTER);
        medal.addView(caption);
        card.addView(medal, new LinearLayout.LayoutParams(dp(this, 58), dp(this, 58)));

        var body = ViralUi.column(this);
        var title = tier.optString("label", tier.optInt("days") + " days") + " Premium";
        body.addView(ViralUi.text(this, title, 17, unlocked || active ? 0xFFFAFAFA : 0xFFB8B8BA, true));
        var meter = new FrameLayout(this);
        meter.setBackground(ViralUi.shape(this, LINE, 4));
        var fill = new View(this);
        var bar = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            unlocked ? new int[]{0xFF1CE096, 0xFF4FF0B4} : new int[]{0xFFFFD56E, 0xFFD9A03C});
        bar.setCornerRadius(dp(this, 4));
        fill.setBackground(bar);
        meter.addView(fill, new FrameLayout.LayoutParams(-1, -1));
        var track = new LinearLayout.LayoutParams(-1, dp(this, 7));
        track.topMargin = dp(this, 9);
        body.addView(meter, track);
        // Example: progress 7 with target 5 gives 1.4, capped to 1, and the text reads "5 / 5
        // friends"; progress 2 gives a 0.4 fill and "2 / 5 friends".
        var ratio = Math.min(1f, progress / (float)target);
        // With the pivot on the left edge, the scale animation grows the fill rightward from empty
        // to the ratio after a short delay.
        fill.setPivotX(0f);
        fill.setScaleX(0f);
        fill.animate().scaleX(ratio).setStartDelay(250).setDuration(900).setInterpolator(new DecelerateInterpolator(1.8f)).start();
        var progressText = ViralUi.text(this, Math.min(progress, target) + " / " + target + " friends", 12, 0xFFB8B8BA, false);
        var progressParams = new LinearLayout.LayoutParams(-2, -2);
        progressParams.topMargin = dp(this, 6);
        body.addView(progressText, progressParams);
        var params = new LinearLayout.LayoutParams(0, -2, 1f);
        params.setMarginStart(dp(this, 14));
        params.setMarginEnd(dp(this, 10));
        card.addView(body, params);

        if (claimable)
        {
            // ViralUi.button takes an action up front, so an empty one is passed. It is then
            // replaced by a listener that can refer to the button itself, which claim disables
            // while the request runs.
            var claim = ViralUi.button(this, "Claim", true, () -> {
            });
            claim.setAllCaps(false);
            claim.setTextColor(0xFF2B1A02);
            claim.setBackground(PremiumUi.goldPill(this));
            claim.setOnClickListener(view -> claim(tier, claim));
            card.addView(claim, new LinearLayout.LayoutParams(-2, dp(this, 40)));
            ViralUi.add(content, card, 10);
            reveal(card);
            // Claimable cards return here, so they carry the Claim button instead of a status
            // chip.
            return;
        }
        var chip = ViralUi.text(this, unlocked ? "Unlocked ✓" : active ? "In progress" : "🔒 Locked", 12, unlocked ? 0xFF07140F : active ? 0xFF2B1A02 : LOCKED, true);
        chip.setPadding(dp(this, 10), dp(this, 6), dp(this, 10), dp(this, 6));
        chip.setBackground(ViralUi.shape(this, unlocked ? 0xFF1CE096 : active ? 0xFFFFD56E : LINE, 14));
        card.addView(chip);
        ViralUi.add(content, card, 10);
        reveal(card);
    }

    /**
     * Adds the coin plan heading, stores it as plansTarget, then one card per plan that is enabled
     * (default true) and allows coin purchase (default false). The heading appears whenever the
     * list is non-empty, even if no plan passes the filter. The membership used here comes from
     * the catalog.
     */
    private void plans(final JSONObject catalog)
    {
        var list = catalog.optJSONArray("plans");
        var membership = catalog.optJSONObject("membership");
        if (list == null || list.length() == 0)
            return;
        var title = ViralUi.text(this, "Get Premium with coins", 20, 0xFFFAFAFA, true);
        ViralUi.add(content, title, 22);
        reveal(title);
        plansTarget = title;
        int index = 0;
        while (index < list.length())
        {
            var plan = list.optJSONObject(index);
            if (plan != null && plan.optBoolean("enabled", true) && plan.optBoolean("allowCoinPurchase"))
                plan(plan, membership);
            index++;
        }
    }

    /**
     * Shows the name, duration and price; a price of zero reads "Free". Plans with a non-positive
     * id show their details only. Otherwise the card either marks itself as the active plan or
     * gets an action button.
     */
    private void plan(final JSONObject plan, final JSONObject membership)
    {
        var planId = plan.optLong("id");
        var name = plan.optString("name", "Premium");
        var duration = PremiumUi.duration(plan.optInt("durationDays"));
        var coins = plan.optInt("coinPrice");
        var price = coins == 0 ? "Free" : coins + " coins";
        var box = section();
        if (plan.optBoolean("featured"))
            box.setBackground(PremiumUi.background(this));

        var row = ViralUi.row(this);
        var details = ViralUi.column(this);
        details.addView(ViralUi.text(this, name, 18, 0xFFFAFAFA, true));
        var detail = ViralUi.text(this, duration, 13, 0xFFB8B8BA, false);
        var detailParams = new LinearLayout.LayoutParams(-2, -2);
        detailParams.topMargin = dp(this, 5);
        details.addView(detail, detailParams);
        row.addView(details, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(ViralUi.text(this, "🪙 " + price, 17, 0xFFFFCD60, true));
        ViralUi.add(box, row, 0);
        var description = plan.optString("description", "").trim();
        if (!description.isEmpty() && !"null".equals(description))
            ViralUi.add(box, ViralUi.text(this, description, 13, 0xFFB8B8BA, false), 9);
        if (planId <= 0)
            return;

        var active = membership != null && membership.optBoolean("premiumActive");
        var activePlanId = membership == null ? 0L : membership.optLong("planId");
        var currentPlanName = membership == null ? "" : membership.optString("planName", "").trim();
        // The active plan is matched by id when the membership has a positive planId, and
        // otherwise by case-insensitive trimmed name, ignoring empty or "null" names. For example,
        // an active membership with planId 0 and planName "gold" matches a plan named "Gold ".
        var currentPlan = active && (activePlanId > 0
            ? activePlanId == planId
            : !currentPlanName.isEmpty() && !"null".equals(currentPlanName) && currentPlanName.equalsIgnoreCase(name.trim()));
        if (currentPlan)
        {
            var current = ViralUi.shape(this, CARD, 20);
            current.setStroke(dp(this, 1.5f), 0xFF1CE096);
            box.setBackground(current);
            var badge = ViralUi.text(this, "✓  This plan is active", 14, 0xFF07140F, true);
            badge.setPadding(dp(this, 12), dp(this, 7), dp(this, 12), dp(this, 7));
            badge.setBackground(ViralUi.shape(this, 0xFF1CE096, 14));
            var badgeRow = ViralUi.row(this);
            badgeRow.addView(badge);
            ViralUi.add(box, badgeRow, 12);
            var expiry = PremiumUi.expiry(membership.optString("expiresAt"));
            if (!expiry.isEmpty())
                ViralUi.add(box, ViralUi.text(this, "Until " + expiry + ". Choose a bigger plan below to upgrade.", 13, 0xFFB8B8BA, false), 8);
            return;
        }

        // The label is fixed when the page is built. The tap handler rechecks signedIn, so a
        // signed-out tap always goes to the account page instead of the confirmation.
        var action = !api.signedIn() ? "Sign in to activate" : active ? "Upgrade with coins" : "Activate with coins";
        var upgrading = active;
        var activate = ViralUi.button(this, action, true, () -> {
            if (!api.signedIn())
            {
                // Signed-out users go to the account page first.
                MeChrome.open(this, "account");
                return;
            }
            // The confirmation runs activate on accept and does nothing on cancel. coins > 0 is
            // passed as the final flag, so Free plans pass false.
            ViralUi.confirm(
                this,
                (upgrading ? "Upgrade to " : "Activate ") + name,
                duration + " of Premium",
                price,
                upgrading ? "Upgrade" : "Activate",
                "Cancel",
                () -> activate(planId),
                () -> {
                },
                coins > 0
            );
        });
        ViralUi.add(box, activate, 12);
    }

    /**
     * Redeems coins for a plan, guarded by the shared busy flag. Premium caches are invalidated
     * inside the work lambda, right after a successful call and before the callback; if the call
     * throws, that step is skipped. Success shows a toast and re-renders; failure toasts the
     * error.
     */
    private void activate(final long planId)
    {
        if (busy)
        {
            return;
        }
        busy = true;
        api.run(() -> {
            var result = api.call("/app/premium/plans/" + planId + "/redeem-coins", Api.data());
            api.invalidatePremium();
            Api.MAIN.post(AdPlacements::invalidate);
            return result;
        }, (premiumData, error) -> {
            busy = false;
            if (!alive())
                return;
            Toast.makeText(this, premiumData != null ? "Premium activated. Enjoy!" : error, Toast.LENGTH_LONG).show();
            if (premiumData != null)
                render();
        });
    }

    /**
     * Shows the invite and coin tiles only when invites are enabled and at least one plan is
     * purchasable with coins. cheapestCoins starts at -1 as a none-found marker. For prices [300,
     * 120, 500] it ends at 120, and a Free plan makes it 0, shown as "From 0 coins".
     */
    private void twoWays(final JSONObject invites, final JSONObject catalog)
    {
        var inviteAvailable = invites != null && invites.optBoolean("enabled");
        var availablePlans = catalog == null ? null : catalog.optJSONArray("plans");
        var cheapestCoins = -1;
        int index = 0;
        while (availablePlans != null && index < availablePlans.length())
        {
            var option = availablePlans.optJSONObject(index);
            if (option != null && option.optBoolean("enabled", true) && option.optBoolean("allowCoinPurchase"))
            {
                var price = option.optInt("coinPrice");
                if (cheapestCoins < 0 || price < cheapestCoins)
                    cheapestCoins = price;
            }
            index++;
        }
        if (!inviteAvailable || cheapestCoins < 0)
            return;
        var title = ViralUi.text(this, "Two ways to get Premium", 18, 0xFFFAFAFA, true);
        ViralUi.add(content, title, 20);
        reveal(title);
        var row = ViralUi.row(this);
        row.setGravity(Gravity.TOP);
        var gift = invites.optJSONObject("friendGift");
        var giftText = giftText(gift);
        // These lambdas read inviteTarget and plansTarget when tapped, not when built. By then,
        // hero and plans, which run later in show, have set them if their sections exist.
        var invite = tile("🎁", "Invite friends", "Free Premium for you" + (giftText.isEmpty() ? "" : " and a gift for them"), true, () -> scrollTo(inviteTarget));
        var buy = tile("🪙", "Use coins", "From " + cheapestCoins + " coins", false, () -> scrollTo(plansTarget));
        row.addView(invite, new LinearLayout.LayoutParams(0, -2, 1f));
        var coinParams = new LinearLayout.LayoutParams(0, -2, 1f);
        coinParams.setMarginStart(dp(this, 10));
        row.addView(buy, coinParams);
        ViralUi.add(content, row, 10);
        reveal(row);
    }

    /**
     * A tappable tile with icon, title and subtitle. The gold variant gets a Shine background and
     * dark text; the plain variant gets a card background with a thin outline and gold subtitle.
     */
    private View tile(final String icon, final String title, final String subtitle, final boolean gold, final Runnable action)
    {
        var card = ViralUi.column(this);
        card.setPadding(dp(this, 14), dp(this, 14), dp(this, 12), dp(this, 14));
        if (gold)
        {
            new Shine(Shine.GOLD, dp(this, 18), 0, 0, 128, 3400).attach(card);
        }
        else
        {
            var shape = ViralUi.shape(this, CARD, 18);
            shape.setStroke(dp(this, 1), 0xFF6B5525);
            card.setBackground(shape);
        }
        card.addView(ViralUi.text(this, icon, 22, 0xFFFFCD60, false));
        var titleText = ViralUi.text(this, title, 16, gold ? 0xFF2B1A02 : 0xFFFAFAFA, true);
        var titleParams = new LinearLayout.LayoutParams(-2, -2);
        titleParams.topMargin = dp(this, 8);
        card.addView(titleText, titleParams);
        var subtitleText = ViralUi.text(this, subtitle + "  ›", 12, gold ? 0xFF5A3E0C : 0xFFFFCD60, false);
        var subtitleParams = new LinearLayout.LayoutParams(-2, -2);
        subtitleParams.topMargin = dp(this, 4);
        card.addView(subtitleText, subtitleParams);
        card.setOnClickListener(view -> action.run());
        return card;
    }

    /**
     * Adds up each ancestor's top offset until reaching content, to get the target's y inside the
     * scrolled column, then scrolls there with a 12dp margin, never below zero. For example, a
     * card at top 40 inside a box at top 600 gives y = 640. The loop also stops at a parent that
     * is not a View.
     */
    private void scrollTo(final View target)
    {
        if (target == null || scroller == null)
            return;
        int y = 0;
        View walker = target;
        while (walker != null && walker != content)
        {
            y += walker.getTop();
            if (!(walker.getParent() instanceof View))
                break;
            walker = (View)walker.getParent();
        }
        scroller.smoothScrollTo(0, Math.max(0, y - dp(this, 12)));
    }

    /**
     * Renders the download comparison table: a header row, then one row per rule, then a fixed
     * footnote. Rows at even array positions are shaded; since the shade follows the array index,
     * skipped non-object entries shift the stripes.
     */
    private void downloads(final JSONArray rules)
    {
        if (rules == null || rules.length() == 0)
            return;
        var title = ViralUi.text(this, "Downloads", 20, 0xFFFAFAFA, true);
        ViralUi.add(content, title, 22);
        reveal(title);
        var box = ViralUi.column(this);
        box.setBackground(ViralUi.shape(this, CARD, 18));
        box.setPadding(0, dp(this, 4), 0, dp(this, 4));
        box.addView(featureRow("Download", "Basic", "♛ Premium", true, false));
        int index = 0;
        while (index < rules.length())
        {
            var rule = rules.optJSONObject(index);
            if (rule != null)
                box.addView(featureRow(rule.optString("name"), rule.optString("basic"), rule.optString("premium"), false, index % 2 == 0));
            index++;
        }
        ViralUi.add(content, box, 10);
        reveal(box);
        ViralUi.add(content, ViralUi.text(this, "Daily free downloads reset at midnight. Downloading the same title again does not use another one.", 12, LOCKED, false), 8);
    }

    /**
     * Same table layout as downloads, for features, without the footnote; nothing is added when
     * the array is missing or empty.
     */
    private void features(final JSONArray all)
    {
        if (all == null || all.length() == 0)
            return;
        var title = ViralUi.text(this, "Features & Benefits", 20, 0xFFFAFAFA, true);
        ViralUi.add(content, title, 22);
        reveal(title);
        var box = ViralUi.column(this);
        box.setBackground(ViralUi.shape(this, CARD, 18));
        box.setPadding(0, dp(this, 4), 0, dp(this, 4));
        box.addView(featureRow("Feature", "Basic", "♛ Premium", true, false));
        int index = 0;
        while (index < all.length())
        {
            var feature = all.optJSONObject(index);
            if (feature != null)
                box.addView(featureRow(feature.optString("name"), feature.optString("basic"), feature.optString("premium"), false, index % 2 == 0));
            index++;
        }
        ViralUi.add(content, box, 10);
        reveal(box);
    }

    /**
     * Three columns weighted 1.35 : 1 : 1 for name, Basic and Premium. Header rows use smaller,
     * spaced, grey bold text, and the Premium column is always gold and bold.
     */
    private View featureRow(final String name, final String basic, final String premium, final boolean header, final boolean shaded)
    {
        var row = ViralUi.row(this);
        row.setPadding(dp(this, 14), dp(this, 12), dp(this, 10), dp(this, 12));
        if (shaded)
            row.setBackgroundColor(0x0DFFFFFF);
        var label = ViralUi.text(this, name, header ? 12 : 14, header ? 0xFFB8B8BA : 0xFFFAFAFA, header);
        if (header)
            label.setLetterSpacing(0.1f);
        row.addView(label, new LinearLayout.LayoutParams(0, -2, 1.35f));
        row.addView(cell(basic, header ? 0xFFB8B8BA : 0xFFFAFAFA, header), new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(cell(premium, 0xFFFFCD60, true), new LinearLayout.LayoutParams(0, -2, 1f));
        return row;
    }

    /**
     * A lone check mark becomes a larger green mark. An empty value, em dash or hyphen becomes a
     * grey em dash. Anything else keeps its untrimmed text in the given colour.
     */
    private TextView cell(final String value, final int color, final boolean bold)
    {
        var trimmed = value.trim();
        var isCheck = "✓".equals(trimmed);
        var empty = trimmed.isEmpty() || "—".equals(trimmed) || "-".equals(trimmed);
        var content = empty ? "—" : value;
        var view = ViralUi.text(this, content, isCheck ? 17 : 13, isCheck ? 0xFF1CE096 : empty ? LOCKED : color, bold || isCheck);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * After a redemption, shows who invited the user and the welcome gift received. Otherwise it
     * shows a form for a code or link. The form appears even when canRedeem is false, with a note
     * explaining why, and any pending code from Invites.pending prefills it.
     */
    private void redeemCard(final JSONObject invites)
    {
        var redeemed = invites.optJSONObject("redeemed");
        if (redeemed != null)
        {
            var card = section();
            ViralUi.add(card, ViralUi.text(this, "Invited by " + redeemed.optString("inviterName", "a friend"), 16, 0xFFFAFAFA, true), 0);
            var gift = giftText(redeemed.optInt("premiumDays"), redeemed.optInt("coins"));
            var sub = gift.isEmpty() ? "Invite applied to your account." : "Welcome gift received: " + gift;
            ViralUi.add(card, ViralUi.text(this, sub, 14, 0xFF1CE096, false), 7);
            return;
        }
        var card = section();
        ViralUi.add(card, ViralUi.text(this, "Have an invite code?", 18, 0xFFFAFAFA, true), 0);
        var gift = giftText(invites.optJSONObject("friendGift"));
        if (!invites.optBoolean("canRedeem"))
            ViralUi.add(card, ViralUi.text(this, redeemNote(invites), 13, 0xFFB8B8BA, false), 7);
        else if (!gift.isEmpty())
            ViralUi.add(card, ViralUi.text(this, "Enter a friend's code to get " + gift + ".", 14, 0xFFB8B8BA, false), 7);

        var input = new EditText(this);
        input.setHint("Invite code or link");
        input.setSingleLine(true);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Input is capped at 200 characters, and the keyboard is set to capitals without
        // suggestions.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(200)});
        input.setTextColor(0xFFFAFAFA);
        input.setHintTextColor(LOCKED);
        input.setBackground(ViralUi.shape(this, 0xFF111214, 12));
        input.setPadding(dp(this, 14), dp(this, 12), dp(this, 14), dp(this, 12));
        var pending = Invites.pending(this);
        if (!pending.isEmpty())
            input.setText(pending);
        ViralUi.add(card, input, 12);

        // Same pattern as the Claim button: the empty action is replaced so the listener can pass
        // this button to redeem, which disables it during the request.
        var redeem = ViralUi.button(this, "Redeem", true, () -> {
        });
        redeem.setOnClickListener(view -> {
            var code = input.getText().toString().trim();
            // Anything shorter than 4 characters after trimming is rejected locally with a field
            // error, and no request is made.
            if (code.length() < 4)
            {
                input.setError("Enter a valid invite code.");
                return;
            }
            redeem(code, "manual", redeem);
        });
        ViralUi.add(card, redeem, 10);
    }

    /**
     * Sends a code through Invites.redeem with its source, "manual" or "link"; button is null for
     * link redemptions. There are four outcomes: a failed call toasts the error, a response with
     * httpStatus toasts its detail, signInRequired remembers the code and prompts sign-in, and
     * anything else counts as success.
     */
    private void redeem(final String code, final String source, final Button button)
    {
        if (busy)
        {
            return;
        }
        busy = true;
        if (button != null)
            button.setEnabled(false);
        api.run(() -> Invites.redeem(api, code, source), (redeemData, error) -> {
            busy = false;
            if (!alive())
                return;
            if (button != null)
                button.setEnabled(true);
            if (redeemData == null)
            {
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                return;
            }
            if (redeemData.has("httpStatus"))
            {
                Toast.makeText(this, redeemData.optString("detail", "This invite code could not be used."), Toast.LENGTH_LONG).show();
                return;
            }
            if (redeemData.optBoolean("signInRequired"))
            {
                Invites.remember(this, redeemData.optString("code", code), source);
                Invites.signInPrompt(this, redeemData);
                return;
            }

            // On success, the pending and attempts entries are removed from the sellania_invites
            // preferences before the joined notice and cache invalidation.
            getApplicationContext().getSharedPreferences("sellania_invites", MODE_PRIVATE).edit().remove("pending").remove("attempts").apply();
            Invites.joined(this, redeemData);
            api.invalidatePremium();
            Api.MAIN.post(AdPlacements::invalidate);
            // The welcome dialog is skipped when the server reports the code was already redeemed,
            // but the page still re-renders.
            if (!redeemData.optBoolean("alreadyRedeemed"))
                Invites.welcome(this, redeemData);
            render();
        });
    }

    /**
     * Acts on a link code at most once per code, and only after invites have loaded. If invites is
     * null, the flag stays unset and the next successful render tries again. Because the flag is
     * set before redeem runs, a failed link redemption is not retried automatically.
     */
    private void handleLink(final JSONObject invites)
    {
        if (linkHandled || linkCode == null || invites == null)
            return;
        linkHandled = true;
        var own = invites.optString("code");
        // Case is ignored when comparing against the user's own code, which only triggers a tip.
        // Otherwise the code is redeemed when allowed, or the reason is toasted if nothing has
        // been redeemed yet.
        if (linkCode.equalsIgnoreCase(own))
            Toast.makeText(this, "This is your invite link. Share it with friends!", Toast.LENGTH_LONG).show();
        else if (invites.optBoolean("canRedeem"))
            redeem(linkCode, "link", null);
        else if (invites.optJSONObject("redeemed") == null)
            Toast.makeText(this, redeemNote(invites), Toast.LENGTH_LONG).show();
    }

    /**
     * Prefers the server's redeemNote. Otherwise it builds a sentence from redeemWindowDays: 1
     * gives "within 1 day of joining" and 3 gives "within 3 days of joining". A zero or missing
     * window gives a generic note.
     */
    private static String redeemNote(final JSONObject invites)
    {
        // isNull is checked first because optString would turn a JSON null into the text "null".
        var reason = invites.isNull("redeemNote") ? "" : invites.optString("redeemNote", "");
        if (!reason.isEmpty())
            return reason;
        var days = invites.optInt("redeemWindowDays", 0);
        return days > 0
            ? "Invite codes can be used within " + days + (days == 1 ? " day" : " days") + " of joining."
            : "Invite gifts are for new phones within a few days of installing.";
    }

    /**
     * Lists each friend with a status label. VERIFIED reads as counted, PENDING as waiting for day
     * 2, and any other value, including a missing one, as Not counted.
     */
    private void friends(final JSONObject invites)
    {
        var all = invites.optJSONArray("friends");
        if (all == null || all.length() == 0)
            return;
        var box = section();
        ViralUi.add(box, ViralUi.text(this, "Your friends", 18, 0xFFFAFAFA, true), 0);
        int index = 0;
        while (index < all.length())
        {
            var friend = all.optJSONObject(index);
            if (friend != null)
            {
                var state = friend.optString("status");
                var row = ViralUi.row(this);
                row.addView(ViralUi.text(this, friend.optString("name", "Friend"), 15, 0xFFFAFAFA, false), new LinearLayout.LayoutParams(0, -2, 1f));
                var label = "VERIFIED".equals(state) ? "✓ Counted" : "PENDING".equals(state) ? "⏳ Waiting for day 2" : "Not counted";
                var color = "VERIFIED".equals(state) ? 0xFF1CE096 : "PENDING".equals(state) ? 0xFFFFCD60 : LOCKED;
                row.addView(ViralUi.text(this, label, 13, color, true));
                ViralUi.add(box, row, 12);
            }
            index++;
        }
    }

    /**
     * Four numbered steps inside a section, returning early when invites are disabled. Step two
     * mentions the friend gift only if there is one. Step three depends on requireSecondDay, which
     * defaults to true.
     */
    private void howItWorks(final JSONObject invites)
    {
        if (!invites.optBoolean("enabled"))
            return;
        var box = section();
        ViralUi.add(box, ViralUi.text(this, "How it works", 18, 0xFFFAFAFA, true), 0);
        var gift = giftText(invites.optJSONObject("friendGift"));
        var second = invites.optBoolean("requireSecondDay", true)
            ? "When they open the app again on another day, they count for your rewards."
            : "They count for your rewards right away.";
        var steps = new String[]{
            "Share your invite link with friends.",
            "Your friend downloads Movies SellaNia from your link on their phone" + (gift.isEmpty() ? "." : " and gets " + gift + "."),
            second,
            "Reach a reward level and your Premium days are added automatically."
        };
        int index = 0;
        while (index < steps.length)
        {
            var row = ViralUi.row(this);
            row.setGravity(Gravity.TOP);
            var number = ViralUi.text(this, String.valueOf(index + 1), 13, 0xFF2B1A02, true);
            number.setGravity(Gravity.CENTER);
            var tile = new GradientDrawable();
            tile.setShape(GradientDrawable.OVAL);
            tile.setColor(0xFFFFD56E);
            number.setBackground(tile);
            row.addView(number, new LinearLayout.LayoutParams(dp(this, 24), dp(this, 24)));
            var line = ViralUi.text(this, steps[index], 14, 0xFFB8B8BA, false);
            line.setLineSpacing(dp(this, 3), 1f);
            var lineParams = new LinearLayout.LayoutParams(0, -2, 1f);
            lineParams.setMarginStart(dp(this, 12));
            row.addView(line, lineParams);
            ViralUi.add(box, row, 12);
            index++;
        }
        ViralUi.add(box, ViralUi.text(this, "Invite gifts are for new phones. One gift per phone and account.", 12, LOCKED, false), 14);
    }

    /**
     * Copies plain text under a label. The toast shows even when the clipboard service is
     * unavailable and nothing was copied.
     */
    private void copy(final String label, final String value, final String notice)
    {
        var clipboard = getSystemService(ClipboardManager.class);
        if (clipboard != null)
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
        Toast.makeText(this, notice, Toast.LENGTH_SHORT).show();
    }

    /**
     * Converts density-independent pixels to whole pixels by rounding. At density 2.75, 16 gives
     * 44 and 1.5f gives round(4.125) = 4.
     */
    private static int dp(final Context context, final float value)
    {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
