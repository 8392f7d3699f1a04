/*
 * Runs one of two jobs on a boolean success result. Variant 0 passes the flag to a
 * DownloadsActionHandler, and variant 1 shows a short toast in PlayerActivity saying the subtitle
 * was saved or failed. Each invoke builds a fresh copy through create, with the same target, flag
 * and variant, and runs its body at once.
 */
package com.nortano.app.data.local;

import android.widget.Toast;

import com.nortano.app.ui.player.PlayerActivity;
import com.sellania.movies.tv.R;
import app.downloads2.DownloadsActionHandler;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;

/**
 * Coroutine body with two variants: 0 forwards the result to a
 * [DownloadsActionHandler], 1 shows the subtitle-save toast in [PlayerActivity].
 */
public final class SubtitleSaveContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int variant;
    public final Object target;
    public final boolean success;

    public SubtitleSaveContinuation(Object target, boolean success, Continuation completion, int variant) {
        super(2, completion);
        this.variant = variant;
        this.target = target;
        this.success = success;
    }

    /**
     * Any variant other than 0 is treated as 1. The target is cast, so the wrong target type
     * throws ClassCastException.
     */
    @Override
    public final Continuation create(Object value, Continuation completion) {
        switch (variant) {
            case 0:
                return new SubtitleSaveContinuation((DownloadsActionHandler) target, this.success, completion, 0);
            default:
                return new SubtitleSaveContinuation((PlayerActivity) target, this.success, completion, 1);
        }
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // p1 is cast to CoroutineScope, but neither body uses it.
        SubtitleSaveContinuation continuation = (SubtitleSaveContinuation) create((CoroutineScope) p1,
                (Continuation) p2);
        Unit unitValue;
        unitValue = Unit.INSTANCE;
        // The body's return value is dropped; invoke always returns the unit value.
        continuation.invokeSuspend(unitValue);
        return unitValue;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Unit unitValue;
        unitValue = Unit.INSTANCE;
        switch (variant) {
            case 0:
                ResultKt.throwOnFailure(result);
                ((DownloadsActionHandler) target).invoke(success);
                return unitValue;
            default:
                ResultKt.throwOnFailure(result);
                Toast.makeText(
                        (PlayerActivity) target,
                        success ? R.string.player_subtitle_saved : R.string.player_subtitle_failed,
                        0).show();
                return unitValue;
        }
    }
}
