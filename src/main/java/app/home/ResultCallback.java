/*
 * Callback whose kind selects one of two actions on the two stored objects, and it always returns
 * Unit.INSTANCE. Kind 0 treats the argument as an index into a list of lists and shows the
 * chosen list in a ShelfViewHolder. Other kinds remove a TaskRunner from a Handler.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

import kotlin.collections.CollectionsKt;

import android.os.Handler;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import java.util.List;


import app.tasks2.TaskRunner;

public final class ResultCallback implements Function1<Object, Object> {
    public final Object first;
    public final Object second;
    public final int kind;

    public ResultCallback(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object invoke(Object obj) {
        Object secondValue = this.second;
        Object firstValue = this.first;
        switch (this.kind) {
            case 0:
                // getOrNull guards the index, and when it yields null the shelf keeps its current
                // items and the list is not touched.
                List list = (List) CollectionsKt.getOrNull((List) firstValue, (Integer) obj);
                if (list != null) {
                    ((ShelfViewHolder) secondValue).getPosterAdapter().submitList(list);
                    ((RecyclerView) ((ShelfViewHolder) secondValue).getBinding().getRecyclerView()).scrollToPosition(0);
                }
                return Unit.INSTANCE;
            default:
                ((Handler) firstValue).removeCallbacks((TaskRunner) secondValue);
                return Unit.INSTANCE;
        }
    }
}
