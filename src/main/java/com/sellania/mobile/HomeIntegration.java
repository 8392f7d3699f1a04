/*
 * Connects the chrome to a host object: bind reads the view in the host's field "d" and binds its
 * parent view, and rewards points the claim and watch-ad buttons to the rewards screen.
 */
package com.sellania.mobile;

import android.view.View;

import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Attaches the home chrome to the host screen; any failure while reading it is ignored. */
public final class HomeIntegration {
    /** Last wallet balance read for the signed-in account; null hides the home coin label. */
    public static final MutableStateFlow<Integer> coinBalanceFlow = StateFlowKt.MutableStateFlow(null);

    private HomeIntegration() {}

    public static void bind(Object home) {
        if (home == null) return;
        try {
            Object pager = Bridge.field(home, "d");
            // Nothing is bound unless the field holds a view that has a view parent.
            if (pager instanceof View && ((View) pager).getParent() instanceof View)
                HomeChrome.bind((View) ((View) pager).getParent());
        } catch (Exception ignored) {}
    }

    /** Routes the claim and watch-ad buttons to the rewards screen. */
    public static void rewards(View root) {
        View claim = PlayerInteraction.find(root, "claim");
        if (claim != null)
            claim.setOnClickListener(view -> MeChrome.open(root.getContext(), "rewards"));
        View ad = PlayerInteraction.find(root, "watchAd");
        if (ad != null)
            ad.setOnClickListener(view -> MeChrome.open(root.getContext(), "rewards"));
    }
}
