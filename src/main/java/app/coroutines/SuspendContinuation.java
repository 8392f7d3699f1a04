/*
 * Holds the state of BannerAdHolder.load across suspensions. The fields keep its locals between
 * resumptions, label records where to resume, and invokeSuspend stores the resumed result and
 * calls load again with this same object.
 */
package app.coroutines;

import continuation.ContinuationBase;

import flow.FlowValue;

import java.util.Iterator;
import java.util.Map;

public final class SuspendContinuation extends ContinuationBase {

    public final BannerAdHolder owner;
    public Object result;
    public int label;
    public StreamLink source;
    public FlowValue flow;
    public Map collected;
    public Map map;
    public Iterator iterator;
    public Object value;

    public SuspendContinuation(BannerAdHolder bannerAdHolder, ContinuationBase continuationBase) {
        super(continuationBase);
        this.owner = bannerAdHolder;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Flags the continuation as resumed before re-entering the suspend method.
        this.label |= Integer.MIN_VALUE;
        return owner.load(this);
    }
}
