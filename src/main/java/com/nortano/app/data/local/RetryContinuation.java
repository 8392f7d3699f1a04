/*
 * Holds the suspended state of DownloadEngine.restoreRecords and re-enters it on resume. It passes
 * the suspension marker back as it is, or wraps a finished outcome in we.i.
 */
package com.nortano.app.data.local;

/** Continuation for [DownloadEngine.restoreRecords]; wraps its outcome in a Result. */
public final class RetryContinuation extends cf.c_2 {
    public Object result;
    public int label;

    @Override
    public final Object invokeSuspend(Object obj) {
        result = obj;
        // Sets the top bit of label before re-entering, which tells restoreRecords that this call
        // is a resume.
        label |= Integer.MIN_VALUE;
        Object outcome = DownloadEngine.restoreRecords(this);
        if (outcome == bf.a_2.COROUTINE_SUSPENDED) {
            return outcome;
        }
        return new we.i(outcome);
    }

    public RetryContinuation(af.d_2 continuation) { super(continuation); }
}
