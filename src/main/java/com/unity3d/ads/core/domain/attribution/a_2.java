/*
 * Static helpers that call Android platform APIs directly: one creates a named SurfaceSyncGroup,
 * one registers an attribution source with a MeasurementManager, and one sets a SurfaceView's
 * surface lifecycle.
 */
package com.unity3d.ads.core.domain.attribution;

import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.MeasurementManager;
import android.net.Uri;
import android.os.OutcomeReceiver;
import android.view.SurfaceView;
import android.window.SurfaceSyncGroup;

import java.util.concurrent.Executor;

public abstract class a_2 {
    public static SurfaceSyncGroup d() {
        return new SurfaceSyncGroup("exo-sync-b-334901521");
    }

    public static void f() {
        new DeletionRequest.Builder();
    }

    public static void i(
            MeasurementManager mManager,
            Uri attributionSource,
            Executor executor,
            OutcomeReceiver<Object, Exception> outcomeReceiver) {
        // The input event is passed as null, so the source is registered as an event source rather
        // than a click-driven one; success or failure reaches outcomeReceiver on the given
        // executor.
        mManager.registerSource(attributionSource, null, executor, outcomeReceiver);
    }

    public static void q() {
    }

    public static void r() {
    }

    public static void m(SurfaceView surface) {
        surface.setSurfaceLifecycle(2);
    }
}
