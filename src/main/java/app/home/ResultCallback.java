/*
 * Callback whose kind selects one of two actions on the two stored objects, and it always returns
 * UnitValue.INSTANCE. Kind 0 treats the argument as an index into a list of lists and shows the
 * chosen list in a ShelfViewHolder. Other kinds remove a TaskRunner from a HandlerScheduler's
 * handler.
 */
package app.home;

import androidx.recyclerview.widget.RecyclerView;

import collections.CollectionUtils;

import dispatch.HandlerScheduler;

import functions.FolderCallback;

import java.util.List;

import lang.UnitValue;

import app.tasks2.TaskRunner;

public final class ResultCallback implements FolderCallback {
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
                List list = (List) CollectionUtils.getOrNull((Integer) obj, (List) firstValue);
                if (list != null) {
                    ((ShelfViewHolder) secondValue).posterAdapter.setItems(list);
                    ((RecyclerView) ((ShelfViewHolder) secondValue).binding.recyclerView).g0(0);
                }
                return UnitValue.INSTANCE;
            default:
                HandlerScheduler scheduler = (HandlerScheduler) firstValue;
                scheduler.handler.removeCallbacks((TaskRunner) secondValue);
                return UnitValue.INSTANCE;
        }
    }
}
