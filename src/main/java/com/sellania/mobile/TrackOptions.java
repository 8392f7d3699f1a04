/*
 * Builds the audio-language and subtitle pickers for the player screens and keeps the subtitle
 * view above the seek bar. open() lists tracks whose group.b.c equals the requested type, adds
 * optional alternate audio sources, and applies a choice by passing new parameters to player.b0.
 * When nothing is listed and player.L() is BUFFERING, a waiting notice is shown and a listener
 * reopens the picker later. The button's tag holds the dialog currently shown from it, which
 * blocks a second picker and is restored on dismiss.
 */
package com.sellania.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.media3.ui.PlayerView;

import com.nortano.app.ui.player.PlayerActivity;

import f3.e0_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import s3.h_2;
import s3.i;

import y2.j0_2;
import y2.n_2;
import y2.s0_2;
import y2.w0_2;
import y2.x0_2;

public final class TrackOptions {
    private static final int AUDIO = 1;
    private static final int TEXT = 3;
    private static final int BUFFERING = 2;

    private TrackOptions() {
    }

    public static void defaultSubtitles(e0_2 player, boolean savedSelection) {
        if (savedSelection) return;
        // Subtitles start disabled unless a saved selection exists.
        h_2 params = new h_2(player.N());
        params.h(TEXT, true);
        player.b0(new i(params));
    }

    static void bindCinema(PlayerActivity activity, View root) {
        View view = PlayerInteraction.find(root, "playerView");
        if (!(view instanceof PlayerView)) return;
        PlayerView playerView = (PlayerView) view;
        View languages = PlayerInteraction.find(root, "vtAudio");
        if (languages != null) CinemaLanguages.bind(activity, playerView, languages);
        View subtitles = PlayerInteraction.find(root, "cc");
        if (subtitles != null) {
            subtitles.setContentDescription("Subtitles");
            subtitles.setOnClickListener(button -> open(activity, playerView, button, TEXT));
        }
        keepCuesAbove(playerView, PlayerInteraction.find(root, "exo_progress"), 94);
    }

    /** Keeps cues above the inline seek bar while it is shown. */
    static void bindInline(View root, PlayerView playerView) {
        keepCuesAbove(playerView, PlayerInteraction.find(root, "inlineSeek"), 49);
    }

    static void openAudio(Context context, PlayerView playerView, View button) {
        open(context, playerView, button, AUDIO);
    }

    static void openAudio(Context context, PlayerView playerView, View button, java.util.List<AudioVersion> sources) {
        open(context, playerView, button, AUDIO, sources);
    }

    static void openSubtitles(Context context, PlayerView playerView, View button) {
        open(context, playerView, button, TEXT);
    }

    /** Lifts the subtitle view above the given control while it is shown, otherwise keeps a 12dp margin. */
    private static void keepCuesAbove(PlayerView playerView, View progress, int expandedDp) {
        View subtitles = PlayerInteraction.find(playerView, "exo_subtitles");
        if (progress == null || subtitles == null) return;
        // This listener runs on every layout pass and is never removed, so it follows the control
        // as it shows and hides; bottomMargin is written only when it differs, because
        // setLayoutParams causes another layout pass and an unconditional write would loop.
        playerView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            if (!(subtitles.getLayoutParams() instanceof android.widget.FrameLayout.LayoutParams)) return;
            android.widget.FrameLayout.LayoutParams params =
                    (android.widget.FrameLayout.LayoutParams) subtitles.getLayoutParams();
            int target = progress.isShown() ? expandedDp
                    : 12;
            target = PlayerInteraction.dp(playerView.getContext(), target);
            if (params.bottomMargin != target) {
                params.bottomMargin = target;
                subtitles.setLayoutParams(params);
            }
        });
    }

    private static void open(Context context, PlayerView playerView, View button, int type) {
        open(context, playerView, button, type, Collections.emptyList());
    }

    private static void open(Context context, PlayerView playerView, View button, int type, java.util.List<AudioVersion> alternates) {
        Object active = button.getTag();
        // A picker still on screen for this button means a repeated tap is ignored.
        if (active instanceof AlertDialog && ((AlertDialog) active).isShowing()) return;
        e0_2 player = playerView.getPlayer() instanceof e0_2
                ? (e0_2) playerView.getPlayer() : null;
        String typeName = type == AUDIO ? "Languages" : "Subtitles";
        java.util.List<Track> tracks = tracks(player, type);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(typeName)
                .setNegativeButton("Close", null);
        // With nothing to list, a null player or BUFFERING counts as loading; otherwise the notice
        // says the resource has none.
        if (tracks.isEmpty() && alternates.isEmpty()) {
            boolean loading = player == null || player.L() == BUFFERING;
            String subject = type == AUDIO ? "Audio tracks" : typeName;
            builder.setMessage(loading ? subject + " are loading." : type == AUDIO
                    ? "No audio tracks are available for this resource."
                    : "This resource has no available subtitles.");
            // Only a loading notice with a live player waits for tracks; with a null player the
            // notice is simply shown.
            if (loading && player != null) showUntilTracksArrive(context, playerView, button, type, player, builder.create());
            else show(button, builder.create(), null);
            return;
        }
        // Row 0 is Automatic or Off, rows 1..n are player tracks and the rest are alternates, e.g.
        // 2 tracks and 1 alternate give 4 rows with the alternate at index 3.
        String[] labels = new String[tracks.size() + alternates.size() + 1];
        labels[0] = type == AUDIO ? "Automatic" : "Off";
        int selected = 0;
        for (int i = 0; i < tracks.size(); i++) {
            Track track = tracks.get(i);
            labels[i + 1] = track.label;
            // The last track whose group.e entry is set becomes the checked row; with none set,
            // row 0 stays checked.
            if (track.group.e[track.index]) selected = i + 1;
        }
        for (int i = 0; i < alternates.size(); i++) {
            AudioVersion version = alternates.get(i);
            // An alternate whose label matches a player track gets a suffix so that the two rows
            // can be told apart.
            labels[tracks.size() + i + 1] = containsLabel(tracks, version.label)
                    ? version.label + " · Alternate source" : version.label;
        }
        builder.setSingleChoiceItems(labels, selected, (visible, item) -> {
                    visible.dismiss();
                    // Rows past the player tracks belong to alternates, which run their own open
                    // action instead of changing parameters.
                    if (item > tracks.size()) {
                        alternates.get(item - tracks.size() - 1).open.run();
                        return;
                    }
                    // The list was built for this player, so the choice is dropped once the view
                    // holds another player or none.
                    if (player == null || playerView.getPlayer() != player) return;
                    Track choice = item == 0 ? null : tracks.get(item - 1);
                    // Tracks may have changed while the dialog was open; if the chosen one is
                    // gone, the picker is rebuilt from the current tracks.
                    if (choice != null && !stillAvailable(player, choice)) {
                        open(context, playerView, button, type);
                        return;
                    }
                    // Parameters start from player.N(); h gets true only for Off in the subtitle
                    // picker, and a chosen track adds an s0_2 built from its group.b and index.
                    h_2 parameters = new h_2(player.N());
                    parameters.a(type);
                    parameters.h(type, choice == null && type == TEXT);
                    if (choice != null) parameters.f(new s0_2(choice.group.b, choice.index));
                    player.b0(new i(parameters));
                });
        show(button, builder.create(), null);
    }

    /** Shows the waiting notice and reopens the picker once tracks arrive or buffering ends;
     * the listener is removed when the notice closes. */
    private static void showUntilTracksArrive(
            Context context,
            PlayerView playerView,
            View button,
            int type,
            e0_2 player,
            AlertDialog waiting
    ) {
        // Captured before show() replaces the tag, so the tag can be handed back before the picker
        // is reopened.
        Object previous = button.getTag();
        j0_2 listener = new j0_2() {
            @Override
            public void o(x0_2 trackInfo) {
                refresh();
            }

            @Override
            public void i(int state) {
                refresh();
            }

            private void refresh() {
                if (!waiting.isShowing()) return;
                if (playerView.getPlayer() != player || !playerView.isAttachedToWindow()) {
                    waiting.dismiss();
                    return;
                }
                // Still buffering with no tracks: keep waiting.
                if (player.L() == BUFFERING
                        && tracks(player, type).isEmpty()) return;
                waiting.dismiss();
                // Restoring first makes the reopened picker record the original tag as its
                // previous value, not the dismissed notice.
                if (button.getTag() == waiting) button.setTag(previous);
                open(context, playerView, button, type);
            }
        };
        // The dismiss cleanup removes the listener on every kind of close, whether the user closes
        // the notice or refresh() dismisses it.
        show(button, waiting, () -> player.U(listener));
        player.c0.a(listener);
    }

    private static void show(View button, AlertDialog dialog, Runnable cleanup) {
        // The earlier tag is put back on dismiss only if no newer dialog has replaced this one.
        Object previous = button.getTag();
        button.setTag(dialog);
        dialog.setOnDismissListener(closed -> {
            if (button.getTag() == dialog) button.setTag(previous);
            if (cleanup != null) cleanup.run();
        });
        dialog.show();
        TvEdition.dialog(dialog);
    }

    private static java.util.List<Track> tracks(e0_2 player, int type) {
        java.util.List<Track> result = new ArrayList<>();
        if (player == null) return result;
        for (w0_2 group : (Iterable<w0_2>) player.H().a) {
            if (group.b.c != type) continue;
            for (int index = 0; index < group.a; index++) {
                if (!group.b(index)) continue;
                n_2 format = group.a(index);
                String suppliedLabel = format.b;
                String language = format.d;
                // Missing or "und" codes give no name; underscores become hyphens, so en_US is
                // parsed as en-US.
                String languageName = language == null || "und".equalsIgnoreCase(language)
                        ? "" : Locale.forLanguageTag(language.replace('_', '-')).getDisplayName();
                // Blank labels and labels ending in "Handler" fall back to the language name;
                // other labels get that name in front, e.g. code en with label Commentary gives
                // "English · Commentary" in an English locale.
                String label = suppliedLabel == null || suppliedLabel.trim().isEmpty()
                        || suppliedLabel.endsWith("Handler") ? languageName : suppliedLabel;
                if (!languageName.isEmpty() && label != null && !label.equalsIgnoreCase(languageName))
                    label = languageName + " · " + label;
                // With neither a label nor a language, the row is numbered by its list position,
                // e.g. "Audio 3" for the third audio entry.
                if (label == null || label.trim().isEmpty()) label = (type == AUDIO ? "Audio " : "Subtitles ")
                        + (result.size() + 1);
                String unique = label;
                int suffix = 2;
                while (containsLabel(result, unique)) unique = label + " (" + suffix++ + ")";
                result.add(new Track(group, index, unique));
            }
        }
        return result;
    }

    private static boolean containsLabel(java.util.List<Track> tracks, String label) {
        for (Track track : tracks) if (track.label.equals(label)) return true;
        return false;
    }

    private static boolean stillAvailable(e0_2 player, Track choice) {
        for (w0_2 group : (Iterable<w0_2>) player.H().a) {
            // The group is found again by comparing group.b with equals, not by identity; an index
            // beyond group.a, or no match at all, means the track is gone.
            if (!group.b.equals(choice.group.b) || choice.index >= group.a) continue;
            return group.b(choice.index);
        }
        return false;
    }

    /**
     * An extra audio picker row whose open action runs when it is chosen, in place of a player
     * track change.
     */
    static final class AudioVersion {
        final String label;
        final Runnable open;

        AudioVersion(String label, Runnable open) {
            this.label = label;
            this.open = open;
        }
    }

    private static final class Track {
        final w0_2 group;
        final int index;
        final String label;

        Track(w0_2 group, int index, String label) {
            this.group = group;
            this.index = index;
            this.label = label;
        }
    }
}
