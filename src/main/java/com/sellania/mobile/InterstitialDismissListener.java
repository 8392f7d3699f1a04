/*
 * Dismiss listener for an interstitial dialog that holds the eight values captured at setup and
 * passes them, together with the dismissed DialogInterface, to
 * HouseCreative.interstitialDismissed.
 */
package com.sellania.mobile;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;

import org.json.JSONObject;

public final class InterstitialDismissListener implements DialogInterface.OnDismissListener {
    public final View anchor;
    public final Runnable onClose;
    /**
     * The array is shared by reference, so a flag written through any holder of it is visible here
     * and to the other callbacks.
     */
    public final boolean[] handled;
    public final Activity activity;
    public final JSONObject creative;
    public final String placement;
    public final Dialog dialog;
    public final Runnable onDone;

    public InterstitialDismissListener(View anchor, Runnable onClose, boolean[] handled, Activity activity, JSONObject creative, String placement, Dialog dialog, Runnable onDone) {
        this.anchor = anchor;
        this.onClose = onClose;
        this.handled = handled;
        this.activity = activity;
        this.creative = creative;
        this.placement = placement;
        this.dialog = dialog;
        this.onDone = onDone;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        HouseCreative.interstitialDismissed(this.anchor, this.onClose, this.handled, this.activity, this.creative, this.placement, this.dialog, this.onDone, dialogInterface);
    }
}
