/*
 * Runs the in-app support screen on one activity, whose single scrolling content pane is rebuilt
 * for three modes: the user's requests, a form to open one, and one request's conversation. Every
 * mode switch goes through show and render, which bump renderId and rebuild the views; each server
 * call captures that id and the session key, and its callback drops the result if either has
 * changed. Typed text is copied into fields by text watchers, so rebuilds and recreation keep it.
 * While a conversation is shown and the screen is resumed, a poll reloads it every 12 seconds, and
 * bindThread redraws only when the newest message, the status or the rating changed. Picked
 * screenshots are shrunk to a small JPEG on a worker thread and sent base64-encoded with a new
 * request or a reply.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Base64;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native Help & Support: a ticket list, a new-request form, and a threaded
 * conversation with screenshot attachments, ratings and replies. Modes are
 * swapped in place on the single content pane (not separate screens), so back
 * always returns to the list.
 */
public final class SupportActivity extends Activity {

    /**
     * Base path for every call here: listing and creating at /tickets, one request at
     * /tickets/{id}, replies under /messages, the close and rating actions, and /attachments/{id}
     * for screenshots.
     */
    private static final String ROUTE = "/onstream-client/support";

    /** Carries the ticket id when entering straight on a thread from a notification. */
    static final String EXTRA_TICKET = "sellania_support_ticket";
    /** Owner stamp for {@link #EXTRA_TICKET}: the id is only ours for the account it came for. */
    static final String EXTRA_OWNER = "sellania_support_owner";

    /**
     * Delay between conversation reloads; schedulePoll arms it after every load, whether it
     * succeeded or failed.
     */
    private static final long POLL_MS = 12_000L;

    /** Topics used until the server's category list has arrived. */
    private static final String[][] FALLBACK_TOPICS = {
        {"playback", "Video won't play"},
        {"download", "Downloads"},
        {"account", "Account and sign-in"},
        {"coins", "Coins and rewards"},
        {"premium", "Premium and payments"},
        {"request", "Movie request"},
        {"app", "App problem"},
        {"other", "Something else"},
    };

    /**
     * Set once in onCreate; every network call and every session key comparison goes through it.
     */
    private Api api;

    /** "list" | "new" | "thread" — the mode rendered into {@link #content}. */
    private String page = "list";
    /**
     * Request shown in thread mode; 0 means none, and render then draws the list even when page
     * says thread.
     */
    private long ticketId;
    /** False while the server has paused support requests. */
    private boolean enabled = true;
    /**
     * Server categories from the last list reply; null until a reply brings at least one entry,
     * and an empty list never replaces an earlier one, so renderNew uses FALLBACK_TOPICS only
     * before the first good load.
     */
    private JSONArray topics;

    // New-request form state. Swapping modes rebuilds every view, so all of this lives
    // in fields — nothing the user typed survives only in a widget that is about to be
    // torn down, and a rotation restores it the same way.
    private String category = "";
    private String subject = "";
    private String draft = "";

    // Thread composer state, likewise kept across the rebuilds a poll or a reply causes.
    private String threadDraft = "";

    // A pending screenshot: the shrunken JPEG that will be sent and its screen preview.
    private byte[] attachment;
    /**
     * Quarter-size decode of attachment used as the thumbnail; attachmentRow shows the picked
     * image only when both this and attachment are set.
     */
    private Bitmap attachmentPreview;
    /**
     * True while onActivityResult's worker thread is compressing; pickImage refuses to open
     * another picker, and the form's add button is disabled with a waiting label.
     */
    private boolean preparingImage;
    // Decoded screenshots keyed by attachment id, so rebuilding the thread does not
    // download them again.
    private final LruCache<Long, Bitmap> images = new LruCache<>(12);

    // Views a render builds and the conversation re-uses, so a poll can replace the
    // thread body without rebuilding the whole screen.
    private LinearLayout content;
    /**
     * The scroll pane around content; createTicket scrolls it to the top so a notice is seen, and
     * bindThread asks it whether the user is at the bottom.
     */
    private ScrollView scroll;
    /**
     * First child of content in every mode; notice writes into it and hides it when the text is
     * empty.
     */
    private TextView status;
    /**
     * The rebuilt part of the conversation; null until the first bind after a render, which makes
     * that first bind always draw.
     */
    private LinearLayout threadBody;
    /**
     * Composer and send button exist only in thread mode; render nulls them so other modes and
     * sendReply see null instead of widgets from an earlier screen.
     */
    private EditText composer;
    private Button sendButton;

    /** Id of the last message already shown, so a poll that found nothing new is a no-op. */
    private long shownLastMessage;
    /** Bumped on every render so a load that arrives after the user moved on is ignored. */
    private int renderId;
    /**
     * True between onResume and onPause; schedulePoll and pollThread do nothing while it is false.
     */
    private boolean resumed;
    /**
     * One flag guards createTicket, sendReply and post, so only one write is in flight at a time,
     * and pollThread skips its tick while it is set. Each callback clears it before its alive and
     * owner checks, so a dropped result still unblocks later sends.
     */
    private boolean sending;

    /**
     * Held as one instance so removeCallbacks can find and cancel the pending poll.
     */
    private final Runnable poll = this::pollThread;

    /**
     * Picks the starting mode. A positive ticket id from the intent opens that thread, then saved
     * state, read afterwards, overrides both page and ticket id, so after a recreation the mode
     * the user was in wins over the intent, which still carries its extras.
     */
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        api = Api.get(this);
        getWindow().setStatusBarColor(0xFF111112);
        getWindow().setNavigationBarColor(0xFF111112);
        // The composer sits at the bottom of a scrolling list, so the keyboard has to
        // push the content up rather than cover it.
        getWindow().setSoftInputMode(
            android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // A notification deep-link enters directly on the thread it was about, but only
        // for the account it was issued for.
        long deepLink = getIntent().getLongExtra(EXTRA_TICKET, 0);
        String owner = getIntent().getStringExtra(EXTRA_OWNER);
        // An intent without an owner stamp is accepted; with a stamp, the thread opens only when
        // it equals Notices.deliveryKey of the current session key, and otherwise the list shows.
        if (deepLink > 0 && (owner == null
                || Notices.deliveryKey(api.sessionKey()).equals(owner))) {
            page = "thread"; ticketId = deepLink;
        }
        if (state != null) {
            page = state.getString("page", page);
            ticketId = state.getLong("ticketId", ticketId);
            category = state.getString("category", "");
            subject = state.getString("subject", "");
            draft = state.getString("draft", "");
            threadDraft = state.getString("threadDraft", "");
        }
    }

    // What the user had typed is kept across a recreation; the picked image is not saved.
    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("page", page);
        state.putLong("ticketId", ticketId);
        state.putString("category", category);
        state.putString("subject", subject);
        state.putString("draft", draft);
        state.putString("threadDraft", threadDraft);
    }

    /**
     * Every return to the screen rebuilds the current mode and reloads it from the server; in
     * thread mode that load also restarts the poll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        render();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The poll stops instead of refreshing an invisible screen.
        resumed = false;
        Api.MAIN.removeCallbacks(poll);
    }

    @Override
    public void onBackPressed() {
        // Back leaves the activity only from the list; from the form or a conversation it returns
        // to the list, with the ticket id reset to 0.
        if ("list".equals(page)) { super.onBackPressed(); return; }
        show("list", 0);
    }

    /**
     * Checked by every callback before it touches views, since results can arrive after the
     * activity began finishing.
     */
    private boolean alive() { return !isFinishing() && !isDestroyed(); }

    /**
     * Single entry for mode changes. Moving to any mode but a thread drops a picked screenshot, so
     * one chosen for a reply never reaches the new-request form, and one chosen on the form is
     * gone after going back to the list.
     */
    private void show(String nextPage, long id) {
        page = nextPage; ticketId = id;
        if (!"thread".equals(page)) clearAttachment();
        render();
    }

    /**
     * Shows text in the status line, or hides the line for null or empty text; does nothing until
     * the first render has built that view.
     */
    private void notice(String text) {
        if (status == null) return;
        status.setText(text == null ? "" : text);
        status.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Rebuilds the whole screen for page. It first cancels the poll and increments renderId, so a
     * load started by an earlier render discards its result, and it clears the per-render view
     * references and shownLastMessage so the next bindThread draws in full. Header, scroll pane
     * and status line are common to all modes; thread mode also adds the composer bar below the
     * scroll pane, outside it, so the bar stays pinned.
     */
    private void render() {
        if (!alive()) return;
        Api.MAIN.removeCallbacks(poll);
        int id = ++renderId;
        composer = null; sendButton = null; threadBody = null; shownLastMessage = 0;

        LinearLayout root = ViralUi.column(this);
        root.setBackgroundColor(0xFF111112);

        LinearLayout header = ViralUi.row(this);
        header.setPadding(ViralUi.dp(this, 12), ViralUi.dp(this, 8),
            ViralUi.dp(this, 16), ViralUi.dp(this, 8));
        ImageView back = new ImageView(this);
        back.setImageResource(ViralUi.drawable(this, "ic_back"));
        back.setContentDescription("Back");
        int pad = ViralUi.dp(this, 13);
        back.setPadding(pad, pad, pad, pad);
        back.setOnClickListener(view -> onBackPressed());
        header.addView(back, new LinearLayout.LayoutParams(
            ViralUi.dp(this, 48), ViralUi.dp(this, 48)));
        header.addView(ViralUi.text(this,
            "thread".equals(page) ? "Your request"
                : "new".equals(page) ? "New request" : "Help & Support",
            22, 0xFFFAFAFA, true), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // The form has no refresh link; on the other modes the link calls render, which rebuilds
        // the mode and reloads it from the server.
        if (!"new".equals(page)) {
            TextView refresh = ViralUi.text(this, "Refresh", 14, 0xFF1CE096, true);
            refresh.setPadding(ViralUi.dp(this, 12), ViralUi.dp(this, 12),
                0, ViralUi.dp(this, 12));
            refresh.setOnClickListener(view -> render());
            header.addView(refresh);
        }
        root.addView(header);

        // Everything but the composer scrolls.
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        content = ViralUi.column(this);
        content.setPadding(ViralUi.dp(this, 17), 0, ViralUi.dp(this, 17), ViralUi.dp(this, 24));
        scroll.addView(content);
        root.addView(scroll, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        status = ViralUi.text(this, "", 14, 0xFFB8B8BA, false);
        status.setLineSpacing(ViralUi.dp(this, 3), 1);
        ViralUi.add(content, status, 6);
        notice(null);

        // Thread mode needs a positive ticket id and otherwise falls through to the list. Its
        // first loadThread is told it is the first, so it shows progress and reports a failure.
        if ("thread".equals(page) && ticketId > 0) {
            root.addView(composerBar());
            setContentView(root);
            loadThread(id, true);
        } else if ("new".equals(page)) {
            setContentView(root);
            renderNew();
        } else {
            setContentView(root);
            renderList(id);
        }
    }

    // --- List ------------------------------------------------------------------------

    private void renderList(int id) {
        // Builds the intro card at once and fills in the requests when the list call returns; id
        // is the render that asked, so an answer arriving after another render is ignored.
        LinearLayout intro = ViralUi.card(content);
        ViralUi.add(intro, ViralUi.text(this, "How can we help?",
            21, 0xFFFAFAFA, true), 0);
        TextView copy = ViralUi.text(this,
            "Send us a request and chat with the Movies SellaNia team. We reply here and send you a notification.",
            14, 0xFFB8B8BA, false);
        copy.setLineSpacing(ViralUi.dp(this, 3), 1);
        ViralUi.add(intro, copy, 8);

        ViralUi.add(intro, ViralUi.button(this, "New request", true,
            () -> show("new", 0)), 14);

        TextView loading = ViralUi.text(this, "Loading your requests…", 14, 0xFFB8B8BA, false);
        ViralUi.add(content, loading, 18);

        String owner = api.sessionKey();
        // ensureSession runs inside the request task, so a user with no session is registered as a
        // guest before the list is fetched.
        api.read(() -> {
            ensureSession();
            return api.callWithSession(owner, ROUTE + "/tickets", null);
        }, (data, failure) -> {
            // Besides the render and alive checks, the session key captured before the call must
            // still be current, so a sign-out or account switch during the load never shows the
            // previous account's requests.
            if (id != renderId || !alive() || !owner.equals(api.sessionKey())) return;
            content.removeView(loading);
            // On failure the loading line gives way to the error text and a retry that re-renders
            // the whole list.
            if (data == null) {
                notice(failure);
                ViralUi.add(content, ViralUi.button(this, "Try again", false, this::render), 12);
                footer();
                return;
            }
            // The list reply also carries the categories and whether new requests are open; both
            // are kept for the form.
            remember(data);
            SupportNotices.update(data.optInt("unread"));
            if (!enabled) {
                ViralUi.add(intro,
                    ViralUi.text(this, "New requests are paused right now. You can still read your conversations.",
                        14, 0xFFFFCD60, false), 12);
            }
            JSONArray tickets = data.optJSONArray("tickets");
            if (tickets == null || tickets.length() == 0) {
                ViralUi.add(content,
                    ViralUi.text(this, "You haven't sent any requests yet.",
                        15, 0xFFB8B8BA, false), 18);
            } else {
                ViralUi.add(content, ViralUi.text(this, "Your requests",
                    17, 0xFFFAFAFA, true), 22);
                for (int i = 0; i < tickets.length(); i++) {
                    JSONObject ticket = tickets.optJSONObject(i);
                    // Entries that are not objects are skipped without a row.
                    if (ticket != null) ViralUi.add(content, ticketRow(ticket), 10);
                }
            }
            footer();
        });
    }

    /**
     * Appended on both the success and the failure path, after everything else, so the diagnostics
     * link always ends the list.
     */
    private void footer() {
        TextView diagnostics = ViralUi.text(this, "Ad diagnostics", 14, 0xFF1CE096, true);
        diagnostics.setPadding(0, ViralUi.dp(this, 12), 0, ViralUi.dp(this, 12));
        diagnostics.setOnClickListener(view -> MeChrome.open(this, "diagnostics"));
        ViralUi.add(content, diagnostics, 18);
    }

    /**
     * An empty or missing categories array keeps the topics already known; enabled defaults to
     * true, so only an explicit false pauses new requests.
     */
    private void remember(JSONObject data) {
        JSONArray list = data.optJSONArray("categories");
        if (list != null && list.length() > 0) topics = list;
        enabled = data.optBoolean("enabled", true);
    }

    /**
     * One tappable card per request, opening its thread by id; a missing id gives 0, which render
     * shows as the list. With unread 3 the second line reads "3 new replies · " followed by the
     * category label and age, bold in the accent colour; with 0 it is only the label and age in
     * grey.
     */
    private View ticketRow(JSONObject ticket) {
        LinearLayout row = ViralUi.column(this);
        row.setBackground(ViralUi.shape(this, 0xFF242424, 16));
        int pad = ViralUi.dp(this, 15);
        row.setPadding(pad, pad, pad, pad);
        row.setClickable(true);
        row.setFocusable(true);
        row.setOnClickListener(view -> show("thread", ticket.optLong("id")));

        LinearLayout top = ViralUi.row(this);
        int unread = ticket.optInt("unread");
        if (unread > 0) {
            View dot = new View(this);
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(0xFF1CE096);
            dot.setBackground(shape);
            LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(
                ViralUi.dp(this, 9), ViralUi.dp(this, 9));
            dotLp.setMarginEnd(ViralUi.dp(this, 8));
            top.addView(dot, dotLp);
        }
        TextView subject = ViralUi.text(this, ticket.optString("subject"),
            16, 0xFFFAFAFA, true);
        subject.setSingleLine(true);
        subject.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(subject, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        top.addView(chip(ticket.optString("status")));
        row.addView(top);

        String when = ticket.optString("categoryLabel") + " · " + ago(ticket.optString("updatedAt"));
        ViralUi.add(row, ViralUi.text(this,
            unread > 0 ? (unread == 1 ? "New reply" : unread + " new replies") + " · " + when : when,
            13, unread > 0 ? 0xFF1CE096 : 0xFFB8B8BA, unread > 0), 6);

        // Preview of the latest message, prefixed with who sent it.
        JSONObject last = ticket.optJSONObject("lastMessage");
        if (last != null) {
            String sender = last.optString("sender");
            // Any other sender gets no prefix before the preview text.
            String prefix = "USER".equals(sender) ? "You: "
                : "STAFF".equals(sender) ? "Support: " : "";
            TextView preview = ViralUi.text(this, prefix + last.optString("body"),
                14, 0xFFB8B8BA, false);
            preview.setMaxLines(2);
            preview.setEllipsize(TextUtils.TruncateAt.END);
            ViralUi.add(row, preview, 8);
        }
        return row;
    }

    /**
     * Maps the server status to a caption and colours; any status other than ANSWERED or CLOSED,
     * including OPEN, a missing one or an unknown one, reads "Waiting for team".
     */
    private TextView chip(String status) {
        String caption; int fill; int ink;
        if ("ANSWERED".equals(status)) { caption = "Replied"; fill = 0xFF123A30; ink = 0xFF1CE096; }
        else if ("CLOSED".equals(status)) { caption = "Closed"; fill = 0xFF2B2C2E; ink = 0xFFB8B8BA; }
        else { caption = "Waiting for team"; fill = 0xFF3A2F12; ink = 0xFFFFCD60; }
        TextView chip = ViralUi.text(this, caption, 11, ink, true);
        chip.setBackground(ViralUi.shape(this, fill, 12));
        chip.setPadding(ViralUi.dp(this, 9), ViralUi.dp(this, 4),
            ViralUi.dp(this, 9), ViralUi.dp(this, 4));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMarginStart(ViralUi.dp(this, 8));
        chip.setLayoutParams(lp);
        return chip;
    }

    // --- New request -----------------------------------------------------------------

    private void renderNew() {
        // The form is rebuilt from fields on every render, including after each topic tap, so its
        // values come from category, subject and draft rather than from the previous widgets.
        if (!enabled) {
            // Allow opening the form, but say why nothing will happen if it is sent.
            notice("New requests are paused right now. Please try again later.");
        }
        LinearLayout form = ViralUi.card(content);
        ViralUi.add(form, ViralUi.text(this, "What is it about?",
            16, 0xFFFAFAFA, true), 0);

        LinearLayout grid = ViralUi.column(this);
        ViralUi.add(form, grid, 10);
        JSONArray list = topics;
        // Uses the server topics once any were remembered, else the built-in pairs; server entries
        // that are not objects are skipped without leaving a gap in the grid.
        int count = list != null ? list.length() : FALLBACK_TOPICS.length;
        LinearLayout currentRow = null;
        for (int i = 0; i < count; i++) {
            String key; String label;
            if (list != null) {
                JSONObject topic = list.optJSONObject(i);
                if (topic == null) continue;
                key = topic.optString("key"); label = topic.optString("label");
            } else {
                key = FALLBACK_TOPICS[i][0]; label = FALLBACK_TOPICS[i][1];
            }
            // Chips go two to a row: a new row starts before the first chip and after every second
            // one. Eight fallback topics give four full rows; three topics give one full row and a
            // second row holding a single chip.
            if (currentRow == null || currentRow.getChildCount() == 2) {
                currentRow = ViralUi.row(this);
                ViralUi.add(grid, currentRow, 8);
            }
            TextView chip = topicChip(key, label);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // Only the second chip in a row gets a start margin, which forms the gap between the
            // pair.
            if (currentRow.getChildCount() == 1) lp.setMarginStart(ViralUi.dp(this, 8));
            currentRow.addView(chip, lp);
        }
        // A lone chip in the last row must not stretch to full width.
        if (currentRow != null && currentRow.getChildCount() == 1) {
            currentRow.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        }

        ViralUi.add(form, ViralUi.text(this, "Subject", 14, 0xFFB8B8BA, true), 18);
        // The length filter caps the subject at 120 characters and the message at 4000;
        // createTicket further needs at least 3 non-blank subject characters.
        EditText subjectInput = field("Short summary, like \"Episode 3 won't play\"", 1, 120);
        // Text is restored before the watcher is attached, so restoring it does not run the
        // watcher.
        subjectInput.setText(subject);
        subjectInput.addTextChangedListener(watcher(value -> subject = value));
        ViralUi.add(form, subjectInput, 8);

        ViralUi.add(form, ViralUi.text(this, "Message", 14, 0xFFB8B8BA, true), 16);
        EditText messageInput = field("Tell us what happened and which movie or episode it was.", 5, 4000);
        messageInput.setText(draft);
        messageInput.addTextChangedListener(watcher(value -> draft = value));
        ViralUi.add(form, messageInput, 8);

        // Full-size attachment row: the preview with its remove link, or the add button.
        ViralUi.add(form, attachmentRow(false), 14);

        TextView diagnostic = ViralUi.text(this,
            "Your app version and phone model are included to help us fix problems faster.",
            13, 0xFFB8B8BA, false);
        diagnostic.setLineSpacing(ViralUi.dp(this, 2), 1);
        ViralUi.add(form, diagnostic, 14);

        // Made with an empty action and wired afterwards, because the listener refers to send
        // itself, which a lambda inside its own initializer could not do.
        Button send = ViralUi.button(this, "Send request", true, () -> {});
        ViralUi.add(form, send, 16);
        send.setOnClickListener(view -> createTicket(send, subjectInput, messageInput));
    }

    /**
     * A chip counts as selected when its key equals category. A tap stores the key and re-renders
     * the form, and typed text survives that because the watchers already copied it into fields.
     */
    private TextView topicChip(String key, String label) {
        boolean picked = key.equals(category);
        TextView chip = ViralUi.text(this, label, 14,
            picked ? 0xFF111112 : 0xFFFAFAFA, picked);
        chip.setGravity(Gravity.CENTER);
        chip.setMinHeight(ViralUi.dp(this, 44));
        chip.setPadding(ViralUi.dp(this, 10), ViralUi.dp(this, 10),
            ViralUi.dp(this, 10), ViralUi.dp(this, 10));
        GradientDrawable shape = ViralUi.shape(this, picked ? 0xFF1CE096 : 0xFF151616, 22);
        if (!picked) shape.setStroke(ViralUi.dp(this, 1), 0xFF3A3B3A);
        chip.setBackground(shape);
        // A focusable control whose selected state is also spoken, not only coloured.
        chip.setClickable(true);
        chip.setFocusable(true);
        chip.setContentDescription(label + (picked ? ", selected" : ""));
        chip.setOnClickListener(view -> { category = key; render(); });
        return chip;
    }

    /**
     * Builds a styled input. lines above 1 give a multi-line box at least that many lines tall
     * with text starting at the top; 1 gives a single line. max caps the typed length through a
     * LengthFilter.
     */
    private EditText field(String hint, int lines, int max) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setTextColor(0xFFFAFAFA);
        input.setHintTextColor(0xFF8A8A8C);
        input.setTextSize(15);
        input.setBackground(ViralUi.shape(this, 0xFF151616, 12));
        int pad = ViralUi.dp(this, 12);
        input.setPadding(pad, pad, pad, pad);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
        if (lines > 1) {
            input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            input.setMinLines(lines);
            input.setGravity(Gravity.TOP | Gravity.START);
        } else {
            input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            input.setSingleLine(true);
        }
        return input;
    }

    /**
     * Copies the whole text into state after every edit; the other two callbacks are left empty.
     */
    private TextWatcher watcher(Change change) {
        return new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int before, int count) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable text) { change.set(text.toString()); }
        };
    }

    /**
     * The picked screenshot with a remove link; otherwise an add button on the form,
     * or a hidden slot in the composer.
     */
    private View attachmentRow(boolean compact) {
        LinearLayout row = ViralUi.row(this);
        // A screenshot is shown only when both the encoded bytes and the thumbnail are set;
        // compact picks the smaller thumbnail used above the composer, and in compact mode with no
        // screenshot the row is hidden instead of offering a button.
        if (attachment != null && attachmentPreview != null) {
            ImageView preview = new ImageView(this);
            preview.setImageBitmap(attachmentPreview);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setBackground(ViralUi.shape(this, 0xFF151616, 10));
            preview.setClipToOutline(true);
            preview.setContentDescription("Screenshot to send");
            int side = ViralUi.dp(this, compact ? 52 : 72);
            row.addView(preview, new LinearLayout.LayoutParams(side, side));
            LinearLayout labels = ViralUi.column(this);
            labels.setPadding(ViralUi.dp(this, 12), 0, 0, 0);
            labels.addView(ViralUi.text(this, "Screenshot added", 14, 0xFFFAFAFA, true));
            TextView remove = ViralUi.text(this, "Remove", 14, 0xFF1CE096, true);
            remove.setPadding(0, ViralUi.dp(this, 8), 0, ViralUi.dp(this, 4));
            remove.setOnClickListener(view -> { clearAttachment(); refreshAttachment(); });
            labels.addView(remove);
            row.addView(labels, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        } else if (!compact) {
            Button add = ViralUi.button(this,
                preparingImage ? "Preparing screenshot…" : "Add screenshot", false, this::pickImage);
            // Disabled while a pick is being compressed, so a second pick cannot start from the
            // form.
            add.setEnabled(!preparingImage);
            row.addView(add, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            row.setVisibility(View.GONE);
        }
        // The tag lets refreshAttachment find this row again and swap it without a full render.
        row.setTag("sellania-support-attachment");
        return row;
    }

    /**
     * On the form a change of attachment re-renders everything, which also updates the add
     * button's label. Elsewhere it searches the window's views for the tagged row and replaces it
     * in place with a compact row at the same index, so the conversation and the composer's text
     * stay as they are. With no tagged row, as on the list, nothing happens.
     */
    private void refreshAttachment() {
        if ("new".equals(page)) { render(); return; }
        View current = findTagged(getWindow().getDecorView(), "sellania-support-attachment");
        if (current == null || !(current.getParent() instanceof LinearLayout)) return;
        LinearLayout parent = (LinearLayout) current.getParent();
        int index = parent.indexOfChild(current);
        parent.removeViewAt(index);
        View replacement = attachmentRow(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = ViralUi.dp(this, 8);
        parent.addView(replacement, index, lp);
    }

    /**
     * Depth-first search that checks a view before its children and returns the first one whose
     * tag equals tag, or null when none does.
     */
    private static View findTagged(View view, Object tag) {
        if (tag.equals(view.getTag())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findTagged(group.getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Checks run in order: a topic must be chosen, the trimmed subject must have at least 3
     * characters and the trimmed message must not be empty, and the first that fails shows its
     * error and stops. The screenshot and topic are copied into locals before the task, so later
     * changes on screen do not alter what is sent.
     */
    private void createTicket(Button send, EditText subjectInput, EditText messageInput) {
        if (sending) return;
        if (category.isEmpty()) {
            notice("Choose what your request is about.");
            // The notice appears in the status line at the top of content, so the form is scrolled
            // up to show it.
            scroll.smoothScrollTo(0, 0);
            return;
        }
        String what = subjectInput.getText().toString().trim();
        String detail = messageInput.getText().toString().trim();
        if (what.length() < 3) { subjectInput.setError("Add a short subject."); return; }
        if (detail.isEmpty()) { messageInput.setError("Describe the problem."); return; }
        sending = true;
        send.setEnabled(false);
        send.setText("Sending…");
        String owner = api.sessionKey();
        byte[] image = attachment;
        String topic = category;
        api.run(() -> {
            ensureSession();
            // Besides the form, the body carries the app version and the device string, plus the
            // JPEG as base64 without line breaks when one is attached; a JPEG at the 450,000-byte
            // limit becomes 600,000 base64 characters.
            JSONObject body = Api.data("category", topic, "subject", what, "message", detail,
                "appVersion", api.version.name, "device", deviceName());
            if (image != null) {
                body.put("attachment", Api.data("mime", "image/jpeg",
                    "data", Base64.encodeToString(image, Base64.NO_WRAP)));
            }
            return api.callWithSession(owner, ROUTE + "/tickets", body);
        }, (data, failure) -> {
            sending = false;
            if (!alive() || !owner.equals(api.sessionKey())) return;
            // On failure the button comes back and every field keeps its value, so the user can
            // simply send again.
            if (data == null) {
                send.setEnabled(true); send.setText("Send request");
                notice(failure); scroll.smoothScrollTo(0, 0); return;
            }
            // On success the form state is cleared and the new request opens; if the reply has no
            // ticket object the id is 0 and render shows the list instead.
            category = ""; subject = ""; draft = ""; clearAttachment();
            JSONObject ticket = data.optJSONObject("ticket");
            show("thread", ticket == null ? 0 : ticket.optLong("id"));
        });
    }

    /**
     * With model "Maker X1" and maker "maker" the model already starts with the maker, ignoring
     * case, so the result is "Maker X1 · Android " plus the release; with model "X1" it is "maker
     * X1 · Android " plus the release. An empty maker always matches, leaving just the model, and
     * anything over 120 characters is cut to 120.
     */
    private static String deviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String brand = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        // Skip the maker when the model name already starts with it.
        String name = (model.toLowerCase(Locale.US)
            .startsWith(brand.toLowerCase(Locale.US)) ? model : (brand + " " + model)).trim()
            + " · Android " + Build.VERSION.RELEASE;
        return name.length() > 120 ? name.substring(0, 120) : name;
    }

    // --- Thread ----------------------------------------------------------------------

    private View composerBar() {
        // Built once per render in thread mode; it sets composer and sendButton, which bindThread
        // and sendReply then use.
        LinearLayout bar = ViralUi.column(this);
        bar.setBackgroundColor(0xFF1A1A1B);
        bar.setPadding(ViralUi.dp(this, 12), ViralUi.dp(this, 8),
            ViralUi.dp(this, 12), ViralUi.dp(this, 10));

        // A screenshot chosen for a reply is shown above the input before it is sent.
        View preview = attachmentRow(true);
        LinearLayout.LayoutParams previewLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        previewLp.bottomMargin = ViralUi.dp(this, 8);
        bar.addView(preview, previewLp);

        LinearLayout row = ViralUi.row(this);
        TextView attach = ViralUi.text(this, "+", 26, 0xFF1CE096, true);
        attach.setGravity(Gravity.CENTER);
        // A bare "+" needs a spoken label.
        attach.setContentDescription("Add a screenshot");
        attach.setBackground(ViralUi.shape(this, 0xFF151616, 22));
        attach.setOnClickListener(view -> pickImage());
        row.addView(attach, new LinearLayout.LayoutParams(
            ViralUi.dp(this, 44), ViralUi.dp(this, 44)));

        // Starts from the single-line field settings, then switches to multi-line input that grows
        // to at most five lines; text is still capped at 4000 characters.
        composer = field("Write a message", 1, 4000);
        composer.setSingleLine(false);
        composer.setInputType(InputType.TYPE_CLASS_TEXT
            | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        composer.setMaxLines(5);
        // The draft comes back from threadDraft, so a render such as Refresh or returning to the
        // screen keeps what was typed.
        composer.setText(threadDraft);
        composer.addTextChangedListener(watcher(value -> threadDraft = value));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.setMarginStart(ViralUi.dp(this, 8));
        lp.setMarginEnd(ViralUi.dp(this, 8));
        row.addView(composer, lp);

        sendButton = ViralUi.button(this, "Send", true, this::sendReply);
        row.addView(sendButton, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        bar.addView(row);
        return bar;
    }

    /**
     * Fetches one request with its messages. The ticket id and session key are captured first, and
     * the result is dropped if a newer render happened, the activity is going away, the account
     * changed or another ticket is now open. Only the load a render starts has first set: it shows
     * the loading text and reports a failure, while poll loads fail silently. Either way the next
     * poll is scheduled.
     */
    private void loadThread(int id, boolean first) {
        String owner = api.sessionKey();
        long open = ticketId;
        if (first) notice("Loading your request…");
        api.read(() -> {
            ensureSession();
            return api.callWithSession(owner, ROUTE + "/tickets/" + open, null);
        }, (data, failure) -> {
            if (id != renderId || !alive() || !owner.equals(api.sessionKey())
                    || open != ticketId) return;
            if (data == null) {
                if (first) notice(failure);
                // A transient failure must not end the conversation; the next tick retries.
                schedulePoll();
                return;
            }
            bindThread(data);
            schedulePoll();
        });
    }

    /**
     * Removes any pending poll first so only one is ever queued, then arms a new one only while
     * resumed in thread mode; after onPause nothing is armed until onResume renders again.
     */
    private void schedulePoll() {
        Api.MAIN.removeCallbacks(poll);
        if (resumed && "thread".equals(page)) Api.MAIN.postDelayed(poll, POLL_MS);
    }

    /**
     * While a write is in flight it only re-arms the next tick. It passes the current renderId,
     * so its result is used unless another render happens before it returns.
     */
    private void pollThread() {
        if (!resumed || !"thread".equals(page) || !alive()) return;
        if (sending) { schedulePoll(); return; }
        loadThread(renderId, false);
    }

    /**
     * Returns early when a body is already drawn, the newest message id equals shownLastMessage
     * and the status and rating stamp kept as content's tag is unchanged; for example "ANSWERED:4"
     * with the same last message id both times draws nothing. A reply without a ticket object
     * leaves the screen as it is.
     */
    private void bindThread(JSONObject data) {
        JSONArray messages = data.optJSONArray("messages");
        JSONObject ticket = data.optJSONObject("ticket");
        if (ticket == null) return;
        // enabled keeps its previous value when the reply omits the flag.
        enabled = data.optBoolean("enabled", enabled);

        // The newest id is read from the last entry of the array; a missing or empty list gives 0.
        long latest = messages == null || messages.length() == 0 ? 0
            : messages.optJSONObject(messages.length() - 1).optLong("id");
        // Status and rating are compared too: closing or rating changes the view
        // without adding a message.
        String visible = ticket.optString("status") + ':' + ticket.optString("rating");
        Object stamp = content.getTag();
        if (threadBody != null && latest == shownLastMessage && visible.equals(stamp)) return;

        // Only follow the newest message when the user was already there; pulling them
        // down while they scroll back through older ones is worse than missing a beat.
        boolean atBottom = threadBody == null || !scroll.canScrollVertically(1);
        shownLastMessage = latest;
        content.setTag(visible);
        notice(null);

        // Only the body is swapped: the status line before it and the composer bar outside the
        // scroll pane stay, so a poll does not interrupt typing.
        if (threadBody != null) content.removeView(threadBody);
        threadBody = ViralUi.column(this);
        content.addView(threadBody, new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Runs on every full redraw, poll redraws included, so a notification for this request
        // that arrives while it is open is cleared at the next redraw.
        cancelNotification(ticket.optLong("id"));
        // Refresh the unread support count now that this thread has been seen.
        SupportNotices.refresh(this);

        LinearLayout head = ViralUi.card(threadBody);
        LinearLayout titleRow = ViralUi.row(this);
        TextView subject = ViralUi.text(this, ticket.optString("subject"), 18, 0xFFFAFAFA, true);
        subject.setLineSpacing(ViralUi.dp(this, 2), 1);
        titleRow.addView(subject, new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        titleRow.addView(chip(ticket.optString("status")));
        head.addView(titleRow);
        ViralUi.add(head, ViralUi.text(this,
            "Request #" + ticket.optLong("id") + " · " + ticket.optString("categoryLabel"),
            13, 0xFFB8B8BA, false), 6);

        // The summary follows the same status mapping as chip: OPEN and unknown statuses share the
        // waiting text.
        String status = ticket.optString("status");
        TextView summary = ViralUi.text(this,
            "CLOSED".equals(status) ? "This request is closed. Send a message below to reopen it."
                : "ANSWERED".equals(status) ? "Our team replied. Write below if you need more help."
                : "Our team will reply here. We'll send you a notification.",
            13, 0xFFB8B8BA, false);
        summary.setLineSpacing(ViralUi.dp(this, 2), 1);
        ViralUi.add(head, summary, 8);

        if (messages != null) {
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message != null) threadBody.addView(bubble(message));
            }
        }

        // The rating card appears for every status except OPEN, so answered, closed and unknown
        // statuses all offer it.
        if (!"OPEN".equals(status)) threadBody.addView(rating(ticket));

        // Offered unless the request is closed; confirming posts an empty body to the close route
        // of the ticket open at that moment, and the reply is bound like any other.
        if (!"CLOSED".equals(status)) {
            TextView close = ViralUi.text(this, "Close this request", 14, 0xFFB8B8BA, true);
            close.setGravity(Gravity.CENTER);
            close.setPadding(0, ViralUi.dp(this, 14), 0, ViralUi.dp(this, 6));
            close.setOnClickListener(view -> new AlertDialog.Builder(this)
                .setTitle("Close this request?")
                .setMessage("You can reopen it later by sending a new message.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Close request", (dialog, which) ->
                    post(ROUTE + "/tickets/" + ticketId + "/close", new JSONObject()))
                .show());
            ViralUi.add(threadBody, close, 8);
        }

        // The hint shows whether support is paused and whether writing will reopen a closed
        // request.
        if (composer != null) {
            composer.setHint(enabled
                ? ("CLOSED".equals(status) ? "Write to reopen this request" : "Write a message")
                : "Support is paused right now");
        }
        // Send stays disabled while support is paused or a write is in flight.
        if (sendButton != null) sendButton.setEnabled(enabled && !sending);
        // Posted to the view's queue so the scroll runs after the views just added; on the first
        // draw after a render atBottom is always true.
        if (atBottom) scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * SYSTEM messages become a centred grey note with no bubble and no time. USER messages sit at
     * the end side in their own colour, and every other sender sits at the start under a support
     * label; a 48dp margin on the opposite side keeps a bubble from filling the width.
     */
    private View bubble(JSONObject message) {
        String sender = message.optString("sender");
        LinearLayout wrap = ViralUi.column(this);
        LinearLayout.LayoutParams wrapLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wrapLp.topMargin = ViralUi.dp(this, 10);
        wrap.setLayoutParams(wrapLp);

        if ("SYSTEM".equals(sender)) {
            TextView note = ViralUi.text(this, message.optString("body"),
                13, 0xFFB8B8BA, false);
            note.setGravity(Gravity.CENTER);
            note.setLineSpacing(ViralUi.dp(this, 2), 1);
            note.setPadding(ViralUi.dp(this, 20), ViralUi.dp(this, 4),
                ViralUi.dp(this, 20), ViralUi.dp(this, 4));
            wrap.addView(note);
            return wrap;
        }

        boolean mine = "USER".equals(sender);
        LinearLayout bubble = ViralUi.column(this);
        bubble.setBackground(ViralUi.shape(this, mine ? 0xFF17493D : 0xFF242424, 16));
        int pad = ViralUi.dp(this, 12);
        bubble.setPadding(pad, ViralUi.dp(this, 10), pad, ViralUi.dp(this, 10));

        if (!mine) bubble.addView(ViralUi.text(this, "SellaNia Support", 12, 0xFF1CE096, true));
        String body = message.optString("body");
        // An empty body, as in a screenshot-only reply, adds no text view, and the image then gets
        // no top margin.
        if (!body.isEmpty()) {
            TextView text = ViralUi.text(this, body, 15, 0xFFFAFAFA, false);
            text.setLineSpacing(ViralUi.dp(this, 3), 1);
            // Message text can be selected and copied.
            text.setTextIsSelectable(true);
            LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (!mine) textLp.topMargin = ViralUi.dp(this, 5);
            bubble.addView(text, textLp);
        }

        JSONObject image = message.optJSONObject("attachment");
        if (image != null) {
            ImageView preview = new ImageView(this);
            preview.setScaleType(ImageView.ScaleType.CENTER_CROP);
            preview.setBackground(ViralUi.shape(this, 0xFF151616, 10));
            preview.setClipToOutline(true);
            preview.setContentDescription("Screenshot");
            LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
                ViralUi.dp(this, 210), ViralUi.dp(this, 150));
            imageLp.topMargin = ViralUi.dp(this, body.isEmpty() ? 0 : 8);
            bubble.addView(preview, imageLp);
            // The frame is added empty at a fixed 210 by 150dp and filled later by loadImage, from
            // the cache or from the server.
            loadImage(image.optLong("id"), preview);
        }

        LinearLayout.LayoutParams bubbleLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleLp.gravity = mine ? Gravity.END : Gravity.START;
        int edge = ViralUi.dp(this, 48);
        if (mine) bubbleLp.setMarginStart(edge); else bubbleLp.setMarginEnd(edge);
        wrap.addView(bubble, bubbleLp);

        // when gives an empty string for a missing or unreadable time.
        TextView stamp = ViralUi.text(this, when(message.optString("createdAt")),
            11, 0xFFB8B8BA, false);
        LinearLayout.LayoutParams stampLp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        stampLp.gravity = mine ? Gravity.END : Gravity.START;
        stampLp.topMargin = ViralUi.dp(this, 4);
        stampLp.setMarginStart(ViralUi.dp(this, 4));
        stampLp.setMarginEnd(ViralUi.dp(this, 4));
        wrap.addView(stamp, stampLp);
        return wrap;
    }

    /**
     * chosen is 0 for a null or missing rating, so all five stars are hollow; with 3, stars one to
     * three are filled and four and five hollow. Every star stays tappable, so a rating can be
     * changed, and a tap posts that star's number to the rating route of the open ticket.
     */
    private View rating(JSONObject ticket) {
        LinearLayout card = ViralUi.column(this);
        card.setBackground(ViralUi.shape(this, 0xFF242424, 16));
        int pad = ViralUi.dp(this, 15);
        card.setPadding(pad, pad, pad, pad);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = ViralUi.dp(this, 16);
        card.setLayoutParams(lp);

        int chosen = ticket.isNull("rating") ? 0 : ticket.optInt("rating");
        card.addView(ViralUi.text(this,
            chosen > 0 ? "Thanks for your feedback" : "How did we do?",
            15, 0xFFFAFAFA, true));
        LinearLayout stars = ViralUi.row(this);
        for (int star = 1; star <= 5; star++) {
            TextView tile = ViralUi.text(this, star <= chosen ? "★" : "☆", 30,
                star <= chosen ? 0xFFFFCD60 : 0xFFB8B8BA, false);
            tile.setPadding(0, ViralUi.dp(this, 6), ViralUi.dp(this, 10), 0);
            // Spoken labels read "1 star", then "2 stars" and so on.
            tile.setContentDescription(star + (star == 1 ? " star" : " stars"));
            // Copied into an effectively final local, since the loop variable changes and a lambda
            // cannot capture it.
            int rate = star;
            tile.setOnClickListener(view -> post(ROUTE + "/tickets/" + ticketId + "/rating",
                jsonRating(rate)));
            stars.addView(tile);
        }
        card.addView(stars);
        return card;
    }

    /**
     * Turns the checked JSONException that Api.data declares into an unchecked error, so the call
     * fits inside a click listener.
     */
    private static JSONObject jsonRating(int rating) {
        try { return Api.data("rating", rating); } catch (JSONException e) { throw new AssertionError(e); }
    }

    /**
     * A reply may be text, a screenshot or both; with neither, the composer shows an error. The
     * text, image and ticket id are captured before the task, so a later pick or navigation does
     * not change what is sent, and the result is dropped if the account or the open ticket
     * changed.
     */
    private void sendReply() {
        if (sending || composer == null) return;
        String reply = composer.getText().toString().trim();
        byte[] image = attachment;
        if (reply.isEmpty() && image == null) {
            composer.setError("Write a message.");
            return;
        }
        sending = true;
        sendButton.setEnabled(false);
        sendButton.setText("…");
        String owner = api.sessionKey();
        long open = ticketId;
        api.run(() -> {
            JSONObject body = Api.data("message", reply);
            if (image != null) {
                body.put("attachment", Api.data("mime", "image/jpeg",
                    "data", Base64.encodeToString(image, Base64.NO_WRAP)));
            }
            return api.callWithSession(owner, ROUTE + "/tickets/" + open + "/messages", body);
        }, (data, failure) -> {
            sending = false;
            if (!alive() || !owner.equals(api.sessionKey()) || open != ticketId) return;
            // The button is restored before the outcome is handled and enabled only while support
            // is not paused.
            if (sendButton != null) { sendButton.setEnabled(enabled); sendButton.setText("Send"); }
            if (data == null) {
                // threadDraft is left untouched, so the text stays in the composer for another
                // try.
                notice(failure);
                // The draft stays in the composer so the send can be retried.
                scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
                return;
            }
            // On success the draft, composer text and screenshot are cleared and the compact
            // attachment row is swapped out. Clearing content's tag makes bindThread redraw even
            // when the stamp matches, and the poll timer restarts from now.
            threadDraft = "";
            if (composer != null) composer.setText("");
            clearAttachment();
            refreshAttachment();
            content.setTag(null);
            bindThread(data);
            schedulePoll();
        });
    }

    /** Sends a close or rating action and rebinds the thread from the reply. */
    private void post(String path, JSONObject body) {
        // Shares the sending guard, so a close or rating tap during another write is ignored;
        // nothing on screen marks the action as pending, and only a failure shows text.
        if (sending) return;
        sending = true;
        String owner = api.sessionKey();
        long open = ticketId;
        api.run(() -> api.callWithSession(owner, path, body), (data, failure) -> {
            sending = false;
            if (!alive() || !owner.equals(api.sessionKey()) || open != ticketId) return;
            if (data == null) { notice(failure); return; }
            // Tag cleared so the reply is always drawn, even when its stamp matches what is
            // already shown.
            content.setTag(null);
            bindThread(data);
        });
    }

    // --- Attachments -----------------------------------------------------------------

    private void pickImage() {
        // Opens the system picker for any image type, limited to openable content so the result
        // can be read through the content resolver; the choice comes back in onActivityResult
        // under REQUEST_IMAGE.
        if (preparingImage) return;
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
            .setType("image/*")
            .addCategory(Intent.CATEGORY_OPENABLE);
        try { startActivityForResult(pick, REQUEST_IMAGE); }
        catch (ActivityNotFoundException ignored) { notice("No app is available to choose a screenshot."); }
    }

    /**
     * Ignores other request codes, cancelled picks and empty results. For a picked image it marks
     * preparation and refreshes the attachment row, then compresses on a new thread and posts the
     * outcome back through Api.MAIN; preparingImage is reset there before the alive check, so it
     * is cleared even if the activity is finishing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_IMAGE || resultCode != RESULT_OK
                || data == null || data.getData() == null) return;
        Uri source = data.getData();
        ContentResolver resolver = getContentResolver();
        preparingImage = true;
        refreshAttachment();
        new Thread(() -> {
            byte[] jpeg = null; Bitmap preview = null; String failure = null;
            try {
                jpeg = compress(resolver, source);
                // The thumbnail only needs a quarter-size decode.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 4;
                preview = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, options);
            } catch (IOException | RuntimeException ex) {
                // An IOException message, such as the ones compress writes for the user, is shown
                // as given; any other error, or one without a message, gets the generic text.
                failure = ex.getMessage() != null && ex instanceof IOException
                    ? ex.getMessage() : "This image could not be used. Choose another screenshot.";
            } catch (OutOfMemoryError ex) {
                // An image too large to decode is reported instead of crashing.
                failure = "This image is too large. Choose a smaller screenshot.";
            }
            byte[] result = jpeg; Bitmap shown = preview; String error = failure;
            Api.MAIN.post(() -> {
                preparingImage = false;
                if (!alive()) return;
                // A new attachment is taken only when both the JPEG and its thumbnail exist;
                // otherwise the previous attachment, if any, stays in place.
                if (result == null || shown == null) notice(error);
                else { attachment = result; attachmentPreview = shown; }
                refreshAttachment();
            });
        }, "SellaNiaSupportImage").start();
    }

    /**
     * Drops both parts together; callers that need the screen updated call refreshAttachment or
     * render afterwards.
     */
    private void clearAttachment() { attachment = null; attachmentPreview = null; }

    /**
     * Shrinks the picked image, applies its EXIF rotation and re-encodes it as a JPEG
     * of at most {@link #MAX_IMAGE_BYTES}.
     */
    static byte[] compress(ContentResolver resolver, Uri source) throws IOException {
        // Reads the source three times: bounds only, a subsampled decode, and the EXIF
        // orientation. A source that opens as null or reports no size ends in an IOException whose
        // message is shown to the user.
        BitmapFactory.Options probe = new BitmapFactory.Options();
        probe.inJustDecodeBounds = true;
        try (InputStream stream = resolver.openInputStream(source)) {
            if (stream == null) throw new IOException("This image could not be opened.");
            BitmapFactory.decodeStream(stream, null, probe);
        }
        if (probe.outWidth <= 0 || probe.outHeight <= 0) throw new IOException("Choose an image file.");

        // Pre-subsample so a large photo never has to exist in memory at full size: only
        // 1/N of the pixels decode, and the result is scaled down further anyway.
        int sample = 1;
        while (Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= TARGET_LONG_EDGE) sample *= 2;
        // For a 4000 by 3000 photo, 4000 / 2 = 2000 is at least 1280, so sample becomes 2; 4000 /
        // 4 = 1000 is not, so the decode is 2000 by 1500. A 1000-pixel image keeps sample 1.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap decoded;
        try (InputStream stream = resolver.openInputStream(source)) {
            decoded = BitmapFactory.decodeStream(stream, null, options);
        }
        // decodeStream gives null for data it cannot read as an image.
        if (decoded == null) throw new IOException("This image could not be opened.");

        // Only the 90, 180 and 270 orientation values set a rotation; any other value leaves it at
        // 0.
        int rotation = 0;
        try (InputStream stream = resolver.openInputStream(source)) {
            if (stream != null) {
                int orientation = new ExifInterface(stream).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) rotation = 90;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) rotation = 180;
                else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) rotation = 270;
            }
        } catch (IOException | RuntimeException ignored) {
            // Orientation is cosmetic; a screenshot is never worth refusing over it.
        }

        // Each round scales the long edge down to longEdge, never up, applies the rotation and
        // tries JPEG quality 82, 74, 66, 58 and 50 until the bytes fit in MAX_IMAGE_BYTES. If none
        // fits, longEdge shrinks by a quarter, giving rounds at 1280, 960, 720, 540 and 405, and
        // after the 405 round fails an IOException is thrown.
        float longEdge = TARGET_LONG_EDGE;
        while (true) {
            // Continuing the example, 1280 / 2000 gives scale 0.64 and a 1280 by 960 result; a
            // 900-pixel image gives scale 1 and is not resized.
            float scale = Math.min(1f, longEdge / Math.max(decoded.getWidth(), decoded.getHeight()));
            Matrix matrix = new Matrix();
            if (scale < 1f) matrix.postScale(scale, scale);
            if (rotation != 0) matrix.postRotate(rotation);
            // With no scaling and no rotation the matrix is the identity and the decoded bitmap is
            // used as is, which is why only a separate copy is recycled below.
            Bitmap shaped = matrix.isIdentity() ? decoded : Bitmap.createBitmap(
                decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
            byte[] best = null;
            for (int quality = 82; quality >= 50; quality -= 8) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                shaped.compress(Bitmap.CompressFormat.JPEG, quality, buffer);
                best = buffer.toByteArray();
                if (best.length <= MAX_IMAGE_BYTES) break;
            }
            if (shaped != decoded) shaped.recycle();
            if (best != null && best.length <= MAX_IMAGE_BYTES) {
                decoded.recycle();
                return best;
            }
            if (longEdge <= 480f) {
                throw new IOException("This image is too large. Choose a smaller screenshot.");
            }
            longEdge *= 0.75f;
        }
    }

    /** Loads an attachment into the view, from the cache when it was fetched before. */
    private void loadImage(long attachmentId, final ImageView target) {
        // Ids of 0 or below, including a missing id, load nothing and leave the empty frame.
        if (attachmentId <= 0) return;
        Bitmap cached = images.get(attachmentId);
        if (cached != null) { showImage(target, cached); return; }
        // The fetch uses the current session; a failed call, bad base64 or undecodable bytes all
        // leave the frame empty without any message.
        String owner = api.sessionKey();
        api.read(() -> api.callWithSession(owner, ROUTE + "/attachments/" + attachmentId, null),
            (data, failure) -> {
                if (!alive() || data == null) return;
                byte[] bytes;
                try { bytes = Base64.decode(data.optString("data"), Base64.DEFAULT); }
                catch (IllegalArgumentException ignoredDecode) { return; }

                BitmapFactory.Options probe = new BitmapFactory.Options();
                probe.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, probe);
                int sample = 1;
                while (Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= 1_400) sample *= 2;
                // The power-of-two sample keeps the decoded long edge under 2800: for a 3000-pixel
                // image, 3000 / 2 = 1500 is at least 1400, so sample is 2 and the bitmap is 1500
                // pixels; a 1280-pixel image decodes at full size.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sample;
                Bitmap shown;
                try { shown = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options); }
                catch (OutOfMemoryError ignored) { return; }
                if (shown == null) return;
                // Cached before it is shown, so a later rebuild of the thread reuses the bitmap;
                // LruCache counts each entry as one by default, so the cache keeps the 12 most
                // recently used screenshots.
                images.put(attachmentId, shown);
                showImage(target, shown);
        });
    }

    /** Tapping the screenshot opens it full screen. */
    private void showImage(ImageView target, Bitmap bitmap) {
        // The full-screen dialog fits the whole image on black and closes on any tap of the image.
        target.setImageBitmap(bitmap);
        target.setOnClickListener(view -> {
            Dialog full = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ImageView whole = new ImageView(this);
            whole.setImageBitmap(bitmap);
            whole.setScaleType(ImageView.ScaleType.FIT_CENTER);
            whole.setBackgroundColor(0xFF000000);
            whole.setContentDescription("Screenshot, tap to close");
            whole.setOnClickListener(v -> full.dismiss());
            full.setContentView(whole, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            Window window = full.getWindow();
            if (window != null) window.setBackgroundDrawable(new ColorDrawable(0xFF000000));
            full.show();
            TvEdition.dialog(full);
        });
    }

    // --- Shared ----------------------------------------------------------------------

    private void ensureSession() throws Exception {
        // Called inside the list, load and create tasks before their session call, so a user
        // without an account is registered as a guest first; an exception here fails that call.
        if (!api.signedIn()) api.registerGuest();
    }

    /** Opening the conversation dismisses its notification. */
    private void cancelNotification(long open) {
        // The notification is found by this fixed tag and the ticket id narrowed to int; nothing
        // is cancelled for an id of 0 or when the service is unavailable.
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null && open > 0) {
            manager.cancel("sellania_notice_support", (int) open);
        }
    }

    /**
     * Reads only the first 19 characters as a UTC time in the form year-month-day, a T, then
     * hours:minutes:seconds, dropping any fraction or zone suffix after them. Null, shorter or
     * unparsable input gives 0, which callers treat as no time; a new formatter is made on each
     * call.
     */
    private static long parse(String value) {
        if (value == null || value.length() < 19) return 0;
        SimpleDateFormat format = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date date = format.parse(value.substring(0, 19));
            return date == null ? 0 : date.getTime();
        } catch (ParseException malformed) { return 0; }
    }

    /**
     * Anything under a minute old reads "just now", and so does a time in the future, since the
     * difference is then negative; older times use the platform's abbreviated relative span at
     * minute resolution.
     */
    private static String ago(String value) {
        long then = parse(value);
        if (then <= 0) return "";
        long now = System.currentTimeMillis();
        if (now - then < DateUtils.MINUTE_IN_MILLIS) return "just now";
        return DateUtils.getRelativeTimeSpanString(
            then, now, DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE).toString();
    }

    /**
     * Times from today show only the time of day; older ones show the abbreviated month and day
     * with the time.
     */
    private String when(String value) {
        long then = parse(value);
        if (then <= 0) return "";
        return DateUtils.formatDateTime(this, then,
            DateUtils.isToday(then)
                ? DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_TIME
                : DateUtils.FORMAT_ABBREV_MONTH
                    | DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_TIME);
    }

    /**
     * Receives the complete new text from watcher after each edit.
     */
    private interface Change { void set(String value); }

    /**
     * Request code for the image picker, matched in onActivityResult.
     */
    private static final int REQUEST_IMAGE = 23_153;
    /**
     * Long edge in pixels that compress starts from, also the target its power-of-two subsampling
     * works toward.
     */
    private static final int TARGET_LONG_EDGE = 1_280;
    /**
     * Upper bound in bytes for the encoded JPEG, measured before base64 encoding.
     */
    private static final int MAX_IMAGE_BYTES = 450_000;
}
