/*
 * Wires the cinema player's lock badge and lock button, ads, track options and speed picker, and
 * only for a PlayerActivity. setLocked stores the lock flag and, while locked, turns off the
 * controller and hides the up-next panel and top chrome. The unlock badge's tag holds its hide
 * Runnable. revealUnlock uses it to hide the badge 2.8 s after each reveal, and setLocked uses it
 * to cancel a pending hide. The speed picker keeps the button's tag pointing at the open dialog so
 * taps cannot stack pickers.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import com.nortano.app.ui.player.PlayerActivity;

import java.util.ArrayList;
import java.util.List;

/** Binds the cinema player's lock, speed and track controls. */
public final class CinemaControls {
    private CinemaControls() {
    }

    public static void bind(Activity activity, View root) {
        if (!(activity instanceof PlayerActivity)) return;
        PlayerActivity player = (PlayerActivity) activity;
        View video = PlayerInteraction.find(root, "playerView");
        if (video instanceof PlayerView) {
            PlayerView controller = (PlayerView) video;
            controller.setControllerAnimationEnabled(false);
            PlayerAds.bind(root, controller, "vtCinemaAd");
        }

        View badge = PlayerInteraction.find(root, "lockedBadge");
        if (badge != null) {
            // The same Runnable instance must sit in the tag, because removeCallbacks matches
            // callbacks by identity.
            badge.setTag((Runnable) () -> badge.setVisibility(View.GONE));
            badge.setOnClickListener(v -> player.setLocked(false));
        }

        View lock = PlayerInteraction.find(root, "lock");
        if (lock != null) lock.setOnClickListener(v -> player.setLocked(true));

        TrackOptions.bindCinema(player, root);
        bindSpeed(player, root);
    }

    public static void setLocked(PlayerActivity player, boolean value) {
        player.locked = value;
        View root = player.getWindow().getDecorView();
        View badge = PlayerInteraction.find(root, "lockedBadge");
        if (badge != null) {
            // Cancels a pending auto-hide so it cannot fire after the lock state has changed.
            if (badge.getTag() instanceof Runnable) badge.removeCallbacks((Runnable) badge.getTag());
            badge.setVisibility(View.GONE);
        }
        PlayerInteraction.hideFeedback(player);

        View upNext = PlayerInteraction.find(root, "upNext");
        // Unlocking leaves the up-next panel as it is. Only locking hides it.
        if (value && upNext != null) upNext.setVisibility(View.GONE);

        View video = PlayerInteraction.find(root, "playerView");
        if (video instanceof PlayerView) {
            PlayerView controller = (PlayerView) video;
            controller.setUseController(!value);
            if (!value) controller.showController();
            PlayerAds.playerChanged(controller);
        }

        View chrome = PlayerInteraction.find(root, "topChrome");
        if (chrome != null) chrome.setVisibility(value ? View.GONE : View.VISIBLE);
    }

    /**
     * Each reveal restarts the 2.8 s timer, so repeated taps keep the badge up. Without a Runnable
     * tag from bind, the badge stays visible.
     */
    static void revealUnlock(View badge) {
        if (badge == null) return;
        badge.setVisibility(View.VISIBLE);
        if (badge.getTag() instanceof Runnable) {
            Runnable hide = (Runnable) badge.getTag();
            badge.removeCallbacks(hide);
            badge.postDelayed(hide, 2_800L);
        }
    }

    private static void bindSpeed(PlayerActivity player, View root) {
        View trigger = PlayerInteraction.find(root, "speed");
        if (!(trigger instanceof TextView)) return;

        // order lists indices into SPEED_STEPS sorted by speed, so the menu rises in value
        // whatever the list order is. player.speedIndex stays an index into SPEED_STEPS, and order
        // maps it to menu rows in both directions.
        List<Float> steps = PlayerActivity.SPEED_STEPS;
        ArrayList<Integer> order = new ArrayList<>();
        for (int index = 0; index < steps.size(); index++) order.add(index);
        order.sort((a, b) -> Float.compare(steps.get(a), steps.get(b)));

        String[] labels = new String[order.size()];
        for (int index = 0; index < labels.length; index++) {
            float value = steps.get(order.get(index));
            int whole = (int) value;
            // Whole speeds drop the decimal, so 1.0 shows as "1×" and 1.25 as "1.25×".
            labels[index] = (value == whole ? Integer.toString(whole) : Float.toString(value)) + "\u00d7";
        }
        // When speedIndex is not in the list, indexOf gives -1 and the button keeps its old text.
        int current = order.indexOf(player.speedIndex);
        if (current >= 0) ((TextView) trigger).setText(labels[current]);
        trigger.setContentDescription("Playback speed");
        trigger.setOnClickListener(view -> {
            Object showing = trigger.getTag();
            // A picker that is already open blocks another tap from stacking a second dialog.
            if (showing instanceof AlertDialog && ((AlertDialog) showing).isShowing()) return;
            AlertDialog picker = new AlertDialog.Builder(player)
                    .setTitle("Playback speed")
                    .setSingleChoiceItems(labels, order.indexOf(player.speedIndex), (dialog, which) -> {
                        player.speedIndex = order.get(which);
                        player.updateSpeed();
                        ((TextView) trigger).setText(labels[which]);
                        dialog.dismiss();
                    })
                    .setNegativeButton("Cancel", null)
                    .create();
            trigger.setTag(picker);
            picker.setOnDismissListener(closed -> {
                // The tag is cleared only if it still refers to this picker, so a newer picker's
                // entry is not lost.
                if (trigger.getTag() == picker) trigger.setTag(null);
            });
            picker.show();
            TvEdition.dialog(picker);
        });
    }
}
