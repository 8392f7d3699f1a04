/*
 * Click listener bound to one saved item and its holder. Kind 0 forwards the item to the holder's
 * onOpen callback and any other kind forwards it to onRemove, so a single class serves both
 * actions, told apart only by the int given at construction.
 */
package app.history;

import android.view.View;

import com.nortano.app.domain.model.SavedItem;

public final class SavedItemClickListener implements View.OnClickListener {
    public final int kind;
    public final SavedItemViewHolder owner;
    public final SavedItem item;

    public SavedItemClickListener(SavedItemViewHolder savedItemViewHolder, SavedItem savedItem, int n) {
        this.kind = n;
        this.owner = savedItemViewHolder;
        this.item = savedItem;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                SavedItem savedItem = this.item;
                this.owner.onOpen.invoke(savedItem);
                return;
            }
            default: {
                SavedItem savedItem = this.item;
                this.owner.onRemove.invoke(savedItem);
                return;
            }
        }
    }
}
