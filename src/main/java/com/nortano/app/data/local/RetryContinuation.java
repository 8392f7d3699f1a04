/*
 * Holds the suspended state of DownloadEngine.restoreRecords and re-enters it on resume. It passes
 * the suspension marker back as it is, or the finished Result.
 */
package com.nortano.app.data.local;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** Continuation for [DownloadEngine.restoreRecords]; wraps its outcome in a Result. */
public final class RetryContinuation extends ContinuationImpl {
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // Sets the top bit of label before re-entering, which tells restoreRecords that this call
        // is a resume.
        label |= Integer.MIN_VALUE;
        Object outcome = DownloadEngine.INSTANCE.restoreRecords(this);
        if (outcome == IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
            return outcome;
        }
        // restoreRecords already hands back its Result boxed.
        return outcome;
    }

    public RetryContinuation(Continuation<Object> continuation) { super(continuation); }
}
