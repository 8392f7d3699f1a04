/*
 * Builds the audio-language and subtitle pickers for the player screens and keeps the subtitle
 * view above the seek bar. open() lists tracks whose group type equals the requested type, adds
 * optional alternate audio sources, and applies a choice by passing new parameters to the player.
 * When nothing is listed and the player is BUFFERING, a waiting notice is shown and a listener
 * reopens the picker later. The button's tag holds the dialog currently shown from it, which
 * blocks a second picker and is restored on dismiss.
 */
package com.sellania.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

import androidx.media3.ui.PlayerView;

import com.nortano.app.ui.player.PlayerActivity;

import androidx.media3.common.Format;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;



public final class TrackOptions {
    private static final int AUDIO = 1;
    private static final int TEXT = 3;
    private static final int BUFFERING = 2;

    private TrackOptions() {
    }

    public static void defaultSubtitles(ExoPlayer player, boolean savedSelection) {
        if (savedSelection) return;
        // Subtitles start disabled unless a saved selection exists.
        TrackSelectionParameters.Builder params = player.getTrackSelectionParameters().buildUpon();
        params.setTrackTypeDisabled(TEXT, true);
        player.setTrackSelectionParameters(params.build());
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
        ExoPlayer player = playerView.getPlayer() instanceof ExoPlayer
                ? (ExoPlayer) playerView.getPlayer() : null;
        String typeName = type == AUDIO ? "Languages" : "Subtitles";
        java.util.List<Track> tracks = tracks(player, type);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(typeName)
                .setNegativeButton("Close", null);
        // With nothing to list, a null player or BUFFERING counts as loading; otherwise the notice
        // says the resource has none.
        if (tracks.isEmpty() && alternates.isEmpty()) {
            boolean loading = player == null || player.getPlaybackState() == BUFFERING;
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
            // The last track that is selected in its group becomes the checked row; with none set,
            // row 0 stays checked.
            if (track.group.isTrackSelected(track.index)) selected = i + 1;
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
                        open(context, playerView, button, type, alternates);
                        return;
                    }
                    // Parameters start from the player's; the type is disabled only for Off in the subtitle
                    // picker, and a chosen track adds an override built from its track group and index.
                    TrackSelectionParameters.Builder parameters = player.getTrackSelectionParameters().buildUpon();
                    parameters.clearOverridesOfType(type);
                    parameters.setTrackTypeDisabled(type, choice == null && type == TEXT);
                    if (choice != null) parameters.addOverride(new TrackSelectionOverride(choice.group.getMediaTrackGroup(), choice.index));
                    player.setTrackSelectionParameters(parameters.build());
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
            ExoPlayer player,
            AlertDialog waiting
    ) {
        // Captured before show() replaces the tag, so the tag can be handed back before the picker
        // is reopened.
        Object previous = button.getTag();
        Player.Listener listener = new Player.Listener() {
            @Override
            public void onTracksChanged(Tracks trackInfo) {
                refresh();
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                refresh();
            }

            private void refresh() {
                if (!waiting.isShowing()) return;
                if (playerView.getPlayer() != player || !playerView.isAttachedToWindow()) {
                    waiting.dismiss();
                    return;
                }
                // Still buffering with no tracks: keep waiting.
                if (player.getPlaybackState() == BUFFERING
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
        show(button, waiting, () -> player.removeListener(listener));
        player.addListener(listener);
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

    private static java.util.List<Track> tracks(ExoPlayer player, int type) {
        java.util.List<Track> result = new ArrayList<>();
        if (player == null) return result;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index);
                String suppliedLabel = format.label;
                String language = format.language;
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

    private static boolean stillAvailable(ExoPlayer player, Track choice) {
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            // The group is found again by comparing the track groups with equals, not by identity; an index
            // beyond the group's length, or no match at all, means the track is gone.
            if (!group.getMediaTrackGroup().equals(choice.group.getMediaTrackGroup()) || choice.index >= group.length) continue;
            return group.isTrackSupported(choice.index);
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
        final Tracks.Group group;
        final int index;
        final String label;

        Track(Tracks.Group group, int index, String label) {
            this.group = group;
            this.index = index;
            this.label = label;
        }
    }
}
