/*
 * Holder that passes the binding's root, cast to TextView, up to RecyclerView.ViewHolder and keeps the binding for
 * later use.
 */
package app.history;

import android.widget.TextView;

import app.binding.TextItemBinding;
import androidx.recyclerview.widget.RecyclerView;

public final class TextViewHolder
extends RecyclerView.ViewHolder {
    public final TextItemBinding binding;

    public TextViewHolder(TextItemBinding textItemBinding) {
        super((TextView) textItemBinding.root);
        this.binding = textItemBinding;
    }
}
