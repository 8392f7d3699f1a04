/*
 * Builds the membership card shown inside a host layout. attach inserts an empty column that loads
 * invite and membership data whenever it is attached or its window regains focus. render then
 * fills it with either a free or a premium card. Loaded data lives in static fields shared by
 * every attached card and is reused for two minutes per session key. The same cached data feeds
 * openRedeem, whose seven-cell code dialog passes the code to apply; on success apply clears local
 * invite state and the caches.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

/** Membership card, invite progress and code redemption. */
final class MemberCard {
    /**
     * Last invite payload, its elapsed-realtime timestamp and the session key it was fetched
     * under. Only a successful load callback writes them; every card and openRedeem read them.
     */
    private static JSONObject cached;
    private static long cachedAt;
    private static String cachedSession = "";
    /**
     * Number of single-character cells in the redeem dialog. A pasted code of exactly this length
     * is spread over the cells, while a code of any other length is kept whole for Apply.
     */
    private static final int CODE_BOXES = 7;

    private MemberCard() {}

    /**
     * Inserts the card at index clamped to the host's current range, so index 9 with three
     * children adds it last and a negative index adds it first. A fresh load runs on every window
     * attach and on every later focus gain while the card is visible.
     */
    static void attach(LinearLayout host, int index) {
        LinearLayout box = ViralUi.column(host.getContext());
        box.setTag("sellania-member-card");
        host.addView(box, Math.max(0, Math.min(index, host.getChildCount())),
                new LinearLayout.LayoutParams(-1, -2));
        Runnable load = () -> load(box);
        View.OnAttachStateChangeListener attach = new View.OnAttachStateChangeListener() {
            final ViewTreeObserver.OnWindowFocusChangeListener focus =
                    hasFocus -> {
                        if (hasFocus && box.isShown()) load.run();
                    };
            @Override public void onViewAttachedToWindow(View view) {
                box.getViewTreeObserver().addOnWindowFocusChangeListener(focus);
                load.run();
            }
            @Override public void onViewDetachedFromWindow(View view) {
                // Removing the listener on detach stops a detached card from triggering loads
                // through its observer; a re-attach adds it again.
                box.getViewTreeObserver().removeOnWindowFocusChangeListener(focus);
            }
        };
        box.addOnAttachStateChangeListener(attach);
        // The attach callback fires only for later attachments, so a card added to a host already
        // on screen runs it right away.
        if (box.isAttachedToWindow()) attach.onViewAttachedToWindow(box);
        // Paints the last cached data at once, even if stale, so the card isn't blank until the
        // attach-time load finishes.
        if (cached != null) render(box, cached);
    }

    /**
     * Zeroes only the timestamp. The data stays available for immediate rendering, but load now
     * measures its age from time zero rather than from the fetch, which puts it past the
     * two-minute window once the device has been up that long.
     */
    static void invalidate() {
        cachedAt = 0;
    }

    private static void load(LinearLayout box) {
        Api api = Api.get(box.getContext());
        String session = api.sessionKey();
        // A cache hit needs all three conditions: data present, the same session key as when
        // fetched, and a fetch under 120000 ms ago. For example, a load 90 s after the fetch
        // re-renders from cache, while one at 150 s goes to the network.
        if (cached != null && session.equals(cachedSession)
                && SystemClock.elapsedRealtime() - cachedAt < 120_000) {
            render(box, cached);
            return;
        }
        api.read(() -> {
            // The invites call needs some session, so a guest account is registered first when the
            // user has neither a sign-in nor a guest session.
            if (!api.signedIn() && !api.hasGuestSession()) api.registerGuest();
            JSONObject data = api.call("/onstream-client/invites", null);
            // When the invites response lacks free-tier limits, they are copied from the policy's
            // dailyFree object: limit becomes freeDaily (0 if absent) and maxHeight becomes
            // freeMax (480 if absent). A missing policy or dailyFree leaves them unset, so
            // freeCard uses its own defaults.
            if (!data.has("freeDaily")) {
                JSONObject policy = api.policy(false);
                JSONObject daily = policy == null ? null : policy.optJSONObject("dailyFree");
                if (daily != null) {
                    data.put("freeDaily", daily.optInt("limit"))
                            .put("freeMax", daily.optInt("maxHeight", 480));
                }
            }
            return data;
        }, (data, error) -> {
            // Results are dropped when the fetch failed, the card left the window, or the session
            // key changed while the request ran, so data fetched for one session is never cached
            // or shown under another.
            if (data == null || !box.isAttachedToWindow()
                    || !session.equals(api.sessionKey())) return;
            cached = data;
            cachedAt = SystemClock.elapsedRealtime();
            cachedSession = session;
            render(box, data);
        });
    }

    /**
     * Rebuilds the card from scratch on every call, so repeated loads don't stack views. Premium
     * comes only from membership.premiumActive; a missing membership counts as free.
     */
    private static void render(LinearLayout box, JSONObject data) {
        Context context = box.getContext();
        box.removeAllViews();
        JSONObject membership = data.optJSONObject("membership");
        boolean premium = membership != null && membership.optBoolean("premiumActive");
        int earned = data.optInt("signInPremiumDays");
        // A positive signInPremiumDays is saved to the invites preferences and shown as an extra
        // card before the membership card. This needs an Activity context because the sign-in card
        // is built from one.
        if (earned > 0 && context instanceof Activity) {
            context.getSharedPreferences("sellania_invites", Context.MODE_PRIVATE)
                    .edit().putInt("signInDays", earned).apply();
            ViralUi.add(box, Invites.signInCard((Activity) context, earned), 0);
        }
        if (premium) premiumCard(box, membership);
        else freeCard(box, data);
    }

    private static void freeCard(LinearLayout box, JSONObject data) {
        Context context = box.getContext();
        LinearLayout card = ViralUi.column(context);
        android.graphics.drawable.GradientDrawable shell =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        new int[] {0xFF172739, 0xFF0F1620});
        shell.setCornerRadius(ViralUi.dp(context, 22));
        shell.setStroke(ViralUi.dp(context, 1), 0xFF3A4A2E);
        card.setBackground(shell);
        int pad = ViralUi.dp(context, 18);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout head = ViralUi.row(context);
        head.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = ViralUi.row(context);
        titles.setGravity(Gravity.CENTER_VERTICAL);
        titles.addView(ViralUi.text(context, "SellaNia Free",
                22, 0xFFFAFAFA, true));
        TextView losing = ViralUi.text(context, "FREE",
                11, 0xFFDFE6EE, true);
        losing.setPadding(ViralUi.dp(context, 8), ViralUi.dp(context, 3),
                ViralUi.dp(context, 8), ViralUi.dp(context, 3));
        losing.setBackground(ViralUi.shape(context, 0xFF3B4652, 8));
        LinearLayout.LayoutParams losingParams = new LinearLayout.LayoutParams(-2, -2);
        losingParams.setMarginStart(ViralUi.dp(context, 10));
        titles.addView(losing, losingParams);
        head.addView(titles, new LinearLayout.LayoutParams(0, -2, 1));
        ImageView mark = new ImageView(context);
        mark.setImageResource(ViralUi.drawable(context, "vt_splash_logo"));
        mark.setScaleType(ImageView.ScaleType.CENTER_CROP);
        mark.setBackground(ViralUi.shape(context, 0xFF1F3347, 14));
        mark.setClipToOutline(true);
        head.addView(mark, new LinearLayout.LayoutParams(
                ViralUi.dp(context, 46), ViralUi.dp(context, 46)));
        card.addView(head);
        // Defaults apply when neither the response nor the policy supplied values. 3 per day at
        // 480p gives "Standard 480p • 3 downloads/day", and a daily limit of 0 drops the downloads
        // part, leaving "Standard 480p".
        int daily = data.optInt("freeDaily", 3);
        int max = data.optInt("freeMax", 480);
        ViralUi.add(card, ViralUi.text(context,
                "Standard " + max + "p" + (daily > 0
                        ? " • " + daily + " downloads/day" : ""),
                15, 0xFFB8B8BA, false), 6);
        TextView offer = ViralUi.text(context,
                "🔓  Unlock Premium: Invite friends for free access",
                14, 0xFF4FD6FF, true);
        offer.setPadding(ViralUi.dp(context, 14), ViralUi.dp(context, 11),
                ViralUi.dp(context, 14), ViralUi.dp(context, 11));
        android.graphics.drawable.GradientDrawable offerShell =
                new android.graphics.drawable.GradientDrawable();
        offerShell.setColor(0x1A4FD6FF);
        offerShell.setCornerRadius(ViralUi.dp(context, 12));
        offerShell.setStroke(ViralUi.dp(context, 1), 0x664FD6FF);
        offer.setBackground(offerShell);
        // The offer line and the button below both open PremiumActivity with no extra argument.
        offer.setOnClickListener(v -> PremiumActivity.open(context, null));
        ViralUi.add(card, offer, 14);
        TextView upgrade = ViralUi.text(context, "Upgrade via Invite",
                17, 0xFF2B1A02, true);
        upgrade.setGravity(Gravity.CENTER);
        upgrade.setPadding(0, ViralUi.dp(context, 14), 0, ViralUi.dp(context, 14));
        android.graphics.drawable.GradientDrawable button =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.LEFT_RIGHT,
                        new int[] {0xFFFFF0B8, 0xFFF1C35A, 0xFFC8902E});
        button.setCornerRadius(ViralUi.dp(context, 16));
        upgrade.setBackground(button);
        upgrade.setOnClickListener(v -> PremiumActivity.open(context, null));
        ViralUi.add(card, upgrade, 12);
        new Shine(new int[] {0xFFF1C35A, 0xFFFFF4C8}, ViralUi.dp(context, 16), 0, 0f, 0x77, 2600L)
                .attach(upgrade);
        String link = data.optString("link");
        if (!link.isEmpty()) {
            LinearLayout linkRow = ViralUi.row(context);
            linkRow.setGravity(Gravity.CENTER_VERTICAL);
            linkRow.setBackground(ViralUi.shape(context, 0xFF0C131C, 14));
            linkRow.setPadding(ViralUi.dp(context, 14), ViralUi.dp(context, 6),
                    ViralUi.dp(context, 6), ViralUi.dp(context, 6));
            TextView shown = ViralUi.text(context, "🔗  "
                    + link.replaceFirst("^https://", ""), 14, 0xFFD6DDE6, false);
            shown.setSingleLine(true);
            shown.setEllipsize(android.text.TextUtils.TruncateAt.END);
            linkRow.addView(shown, new LinearLayout.LayoutParams(0, -2, 1));
            TextView copy = ViralUi.text(context, "Copy", 14, 0xFF4FD6FF, true);
            copy.setPadding(ViralUi.dp(context, 14), ViralUi.dp(context, 10),
                    ViralUi.dp(context, 14), ViralUi.dp(context, 10));
            copy.setBackground(ViralUi.shape(context, 0xFF15283A, 12));
            copy.setOnClickListener(v -> {
                ClipboardManager clipboard = context.getSystemService(ClipboardManager.class);
                if (clipboard != null) clipboard.setPrimaryClip(ClipData.newPlainText(
                        "Invite link", data.optString("shareMessage", link)));
                Toast.makeText(context, "Invite link copied. Share it with friends!",
                        Toast.LENGTH_SHORT).show();
            });
            linkRow.addView(copy);
            ViralUi.add(card, linkRow, 12);
        }
        ViralUi.add(box, card, 0);
    }

    private static void premiumCard(LinearLayout box, JSONObject membership) {
        Context context = box.getContext();
        LinearLayout premium = ViralUi.column(context);
        android.graphics.drawable.GradientDrawable shell =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        new int[] {0xFF5A4115, 0xFF2A1F0E, 0xFF16120C});
        shell.setCornerRadius(ViralUi.dp(context, 22));
        shell.setStroke(ViralUi.dp(context, 1), 0xFF9B7A35);
        premium.setBackground(shell);
        int pad = ViralUi.dp(context, 18);
        premium.setPadding(pad, pad, pad, pad);
        ViralUi.add(premium, ViralUi.text(context, "♛  Premium active",
                22, 0xFFFFCD60, true), 0);
        // An empty formatted expiry leaves out the "Until … ·" prefix, so the line starts directly
        // with the feature list.
        String expiry = PremiumUi.expiry(membership.optString("expiresAt"));
        ViralUi.add(premium, ViralUi.text(context,
                (expiry.isEmpty() ? "" : "Until " + expiry + " · ")
                        + "HD up to 1080p · free downloads · no ads",
                14, 0xFFFAFAFA, false), 6);
        TextView select = ViralUi.text(context, "View Premium", 16, 0xFF2B1A02, true);
        select.setGravity(Gravity.CENTER);
        select.setPadding(0, ViralUi.dp(context, 12), 0, ViralUi.dp(context, 12));
        select.setBackground(PremiumUi.goldPill(context));
        select.setOnClickListener(v -> PremiumActivity.open(context, null));
        ViralUi.add(premium, select, 14);
        ViralUi.add(box, premium, 0);
    }

    /** Explains why this account cannot redeem an invite code. */
    static void cannotRedeem(Activity activity, JSONObject partner) {
        // isNull is checked first so a JSON null redeemNote counts as empty instead of being read
        // as text. An empty note falls back to the redemption window: 1 gives "within 1 day of
        // joining", 5 gives "within 5 days", and 0 or absent gives the generic new-account
        // message.
        String note = partner.isNull("redeemNote") ? "" : partner.optString("redeemNote", "");
        if (note.isEmpty()) {
            int days = partner.optInt("redeemWindowDays", 0);
            note = days > 0 ? "Invite codes can be used within " + days
                    + (days == 1 ? " day" : " days") + " of joining."
                    : "Invite codes are for new accounts on a new phone.";
        }
        FancyDialog.with(activity).blue().icon("🎁").title("Redeem Code")
                .body(note + " Share your own invite link instead to earn Premium.")
                .primary("Invite friends", () ->
                        PremiumActivity.open(activity, null))
                .tertiary("OK", null).show();
    }

    static void openRedeem(Activity activity) {
        // Reads the shared cache once. Before any successful load the gift is null, so
        // redeemDialog shows its default reward.
        JSONObject card = cached;
        redeemDialog(activity, card == null ? null : card.optJSONObject("friendGift"));
    }

    static void redeemDialog(Activity activity, JSONObject gift) {
        // With no gift the reward defaults to 3 days and 100 coins. With a gift, missing fields
        // count as 0 and are left out: premiumDays 7 with coins 0 gives only the Premium part, and
        // both 0 make the body say "your gift".
        int days = gift == null ? 3 : gift.optInt("premiumDays");
        int coins = gift == null ? 100 : gift.optInt("coins");
        StringBuilder reward = new StringBuilder();
        if (days > 0) reward.append(PremiumUi.duration(days)).append(" of Premium");
        if (coins > 0) reward.append(reward.length() > 0 ? " + " : "")
                .append(coins).append(" coins");

        LinearLayout content = ViralUi.column(activity);
        LinearLayout boxes = ViralUi.row(activity);
        boxes.setGravity(Gravity.CENTER);
        EditText[] cells = new EditText[CODE_BOXES];
        for (int i = 0; i < CODE_BOXES; i++) {
            EditText box = new EditText(activity);
            box.setGravity(Gravity.CENTER);
            box.setTextSize(20);
            box.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
            box.setTextColor(0xFFFAFAFA);
            box.setSingleLine(true);
            // The visible-password variation with no suggestions keeps the keyboard from
            // autocorrecting the code, and cap-characters starts input in upper case.
            box.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                    | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                    | android.text.InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                    | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            // Cells accept up to 64 characters rather than one, so a paste arrives whole and the
            // watcher below can split it over the following cells.
            box.setFilters(new InputFilter[] {new InputFilter.LengthFilter(64)});
            box.setPadding(0, ViralUi.dp(activity, 10), 0, ViralUi.dp(activity, 10));
            box.setBackground(cellBackground(activity, false));
            box.setOnFocusChangeListener((v, focused) ->
                    v.setBackground(cellBackground(activity, focused)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, ViralUi.dp(activity, 50), 1);
            if (i > 0) params.setMarginStart(ViralUi.dp(activity, 6));
            boxes.addView(box, params);
            cells[i] = box;
        }
        // Pasted text that didn't fit the cells; typing in a cell drops it.
        String[] fromClipboard = {""};
        for (int i = 0; i < CODE_BOXES; i++) {
            final int index = i;
            cells[i].addTextChangedListener(new android.text.TextWatcher() {
                // Set while this watcher rewrites its own cell, so its own edit doesn't re-enter
                // it. Each cell's watcher has a separate flag.
                boolean busy;
                @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                @Override public void afterTextChanged(android.text.Editable editable) {
                    if (busy) return;
                    fromClipboard[0] = "";
                    // Keeps only ASCII letters and digits, upper-cased. A single character stays
                    // in place and moves focus to the next cell, except in the last cell.
                    String value = editable.toString().replaceAll("[^A-Za-z0-9]", "")
                            .toUpperCase(java.util.Locale.US);
                    if (value.length() <= 1) {
                        if (!value.equals(editable.toString())) {
                            busy = true;
                            editable.replace(0, editable.length(), value);
                            busy = false;
                        }
                        if (value.length() == 1 && index + 1 < CODE_BOXES) cells[index + 1].requestFocus();
                        return;
                    }
                    // A multi-character paste is spread over the following cells.
                    busy = true;
                    // Setting later cells fires their own watchers, which each see one character
                    // and move focus forward; this cell's own rewrite at j = 0 is skipped because
                    // busy is set. The focus request after the loop decides the final position.
                    for (int j = 0; j < value.length() && index + j < CODE_BOXES; j++) {
                        cells[index + j].setText(String.valueOf(value.charAt(j)));
                    }
                    busy = false;
                    // Focus lands on the last filled cell. For example, pasting "ABCDEFG" into
                    // cell 2 fills cells 2 to 6 with A to E and drops F and G, and min(6, 2 + 7 -
                    // 1) puts focus on cell 6.
                    cells[Math.min(CODE_BOXES - 1, index + value.length() - 1)].requestFocus();
                }
            });
            // Delete on an already empty cell clears the previous cell and moves back, so
            // backspacing walks left one cell per press. The first cell and non-empty cells fall
            // through to normal editing.
            cells[i].setOnKeyListener((v, key, event) -> {
                if (key == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && cells[index].getText().length() == 0 && index > 0) {
                    cells[index - 1].setText("");
                    cells[index - 1].requestFocus();
                    return true;
                }
                return false;
            });
        }
        content.addView(boxes, new LinearLayout.LayoutParams(-1, -2));
        TextView paste = ViralUi.text(activity, "Paste code or invite link",
                13, 0xFF4FD6FF, true);
        paste.setGravity(Gravity.CENTER);
        paste.setPadding(0, ViralUi.dp(activity, 12), 0, 0);
        content.addView(paste, new LinearLayout.LayoutParams(-1, -2));
        // One-element arrays act as holders the lambdas can write to. fromClipboard carries pasted
        // text that didn't fit the cells, and dialog lets the button handlers reach the dialog
        // they belong to.
        FancyDialog[] dialog = new FancyDialog[1];
        // keepOpenOnPrimary keeps the dialog open while apply checks the code, so apply can report
        // problems as notes.
        dialog[0] = FancyDialog.with(activity).blue().icon("🎁").title("Enter Invite Code")
                .body("You've been invited! Enter your invite code to unlock "
                        + (reward.length() > 0 ? reward : "your gift") + ".")
                .extra(content).keepOpenOnPrimary().tertiary("Cancel", null);
        dialog[0].primary("Apply Code", () -> {
            StringBuilder typed = new StringBuilder();
            for (EditText cell : cells) typed.append(cell.getText().toString().trim());
            // Stored clipboard text takes priority over the cells; otherwise the trimmed cell
            // contents are joined. Fewer than 4 characters, such as three filled cells, is
            // rejected before any request.
            String code = fromClipboard[0].isEmpty() ? typed.toString() : fromClipboard[0];
            if (code.length() < 4) {
                dialog[0].setNote("Enter the full invite code.");
                return;
            }
            apply(activity, dialog[0], code);
        });
        paste.setOnClickListener(v -> {
            ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
            CharSequence value = clipboard == null || clipboard.getPrimaryClip() == null
                    || clipboard.getPrimaryClip().getItemCount() == 0 ? null
                    : clipboard.getPrimaryClip().getItemAt(0).coerceToText(activity);
            String text = value == null ? "" : value.toString().trim();
            if (text.isEmpty()) {
                dialog[0].setNote("Copy your friend's code or link first.");
                return;
            }
            // Takes the 4-to-32-character token after invite, referral or ref followed by / or =.
            // Without such a token, every character except letters, digits, underscore and hyphen
            // is stripped from the whole text.
            java.util.regex.Matcher matcher = java.util.regex.Pattern
                    .compile("(?:invite|referral|ref)[/=]([A-Za-z0-9_-]{4,32})").matcher(text);
            String code = matcher.find() ? matcher.group(1)
                    : text.replaceAll("[^A-Za-z0-9_-]", "");
            // Exactly seven characters fill the cells and clear any earlier clipboard code. Any
            // other length keeps the extracted token for Apply, and notes the token cut to 14
            // characters plus an ellipsis.
            if (code.length() == CODE_BOXES) {
                for (int i = 0; i < CODE_BOXES; i++) {
                    cells[i].setText(String.valueOf(code.charAt(i))
                            .toUpperCase(java.util.Locale.US));
                }
                fromClipboard[0] = "";
            } else {
                fromClipboard[0] = code;
                dialog[0].setNote("Code pasted: " + (code.length() > 14
                        ? code.substring(0, 14) + "…" : code));
            }
        });
        dialog[0].show();
        cells[0].requestFocus();
    }

    /**
     * Focused cells get a 2 dp cyan stroke and other cells a 1 dp grey one; a new drawable is
     * built on every focus change.
     */
    private static android.graphics.drawable.GradientDrawable cellBackground(
            Context context, boolean focused) {
        android.graphics.drawable.GradientDrawable shell =
                new android.graphics.drawable.GradientDrawable();
        shell.setColor(0xFF111A24);
        shell.setCornerRadius(ViralUi.dp(context, 12));
        shell.setStroke(ViralUi.dp(context, focused ? 2 : 1),
                focused ? 0xFF2FD3FF : 0xFF33414F);
        return shell;
    }

    /**
     * Apply is disabled while the request runs and re-enabled in the callback, which does nothing
     * if the activity is finishing or destroyed.
     */
    private static void apply(Activity activity, FancyDialog dialog, String code) {
        if (dialog.primaryButton() != null) dialog.primaryButton().setEnabled(false);
        dialog.setNote("Checking your code…");
        Api api = Api.get(activity);
        api.run(() -> Invites.redeem(api, code, "manual"), (result, error) -> {
            if (activity.isFinishing() || activity.isDestroyed()) return;
            if (dialog.primaryButton() != null) dialog.primaryButton().setEnabled(true);
            // A null result shows the error text, or a connection message when there is none. A
            // result carrying httpStatus is a server rejection and shows its detail or a generic
            // line.
            if (result == null) {
                dialog.setNote(error == null ? "Could not reach the server. Try again." : error);
                return;
            }
            if (result.has("httpStatus")) {
                dialog.setNote(result.optString("detail", "This invite code could not be used."));
                return;
            }
            // On success the dialog closes. A sign-in-required result skips the joined step,
            // stores the returned code (or the typed one if absent) and prompts sign-in.
            dialog.dismiss();
            if (!result.optBoolean("signInRequired")) Invites.joined(activity, result);
            if (result.optBoolean("signInRequired")) {
                Invites.remember(activity, result.optString("code", code), "manual");
                Invites.signInPrompt(activity, result);
            } else {
                // Otherwise the pending invite and attempt count are removed from preferences, and
                // the Premium, ad-placement and member card caches are invalidated so later views
                // reload. The welcome screen is skipped when the code was already redeemed.
                activity.getApplicationContext()
                        .getSharedPreferences("sellania_invites", Context.MODE_PRIVATE)
                        .edit().remove("pending").remove("attempts").apply();
                api.invalidatePremium();
                Api.MAIN.post(AdPlacements::invalidate);
                invalidate();
                if (!result.optBoolean("alreadyRedeemed")) Invites.welcome(activity, result);
            }
        });
    }

}
