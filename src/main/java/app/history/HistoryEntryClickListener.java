/*
 * One listener class serves three controls of a history row, told apart by the kind chosen at
 * construction. A click passes the entry to the owning holder's onOpen callback (kind 0) or its
 * onPlay callback (kind 1). Any other kind opens a popup menu with a single remove item, whose
 * clicks go to ActionMenuListener with code 4, the same holder and the same entry.
 */
package app.history;

import android.content.Context;
import android.view.View;
import android.widget.PopupMenu;

import com.nortano.app.domain.model.HistoryEntry;
import com.sellania.movies.tv.R;

import app.downloads2.ActionMenuListener;
import androidx.appcompat.view.ContextThemeWrapper;

public final class HistoryEntryClickListener implements View.OnClickListener {
    public final int kind;
    public final HistoryRowViewHolder owner;
    public final HistoryEntry entry;

    public HistoryEntryClickListener(HistoryRowViewHolder historyRowViewHolder, HistoryEntry historyEntry, int n) {
        this.kind = n;
        this.owner = historyRowViewHolder;
        this.entry = historyEntry;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                HistoryEntry historyEntry = this.entry;
                this.owner.onOpen.invoke(historyEntry);
                return;
            }
            case 1: {
                HistoryEntry historyEntry = this.entry;
                this.owner.onPlay.invoke(historyEntry);
                return;
            }
            default: {
                Context context = view.getContext();
                // The popup gets a c_2 built from the view's context and the popup theme overlay
                // style, instead of the bare view context.
                ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.ThemeOverlay_NortaNo_Popup);
                PopupMenu popupMenu = new PopupMenu(themedContext, view);
                // Item id 1 in group 0 is the only entry, so the menu listener only ever receives
                // that id.
                popupMenu.getMenu().add(0, 1, 0, R.string.history_remove);
                popupMenu.setOnMenuItemClickListener(new ActionMenuListener(4, this.owner, this.entry));
                popupMenu.show();
                return;
            }
        }
    }
}
