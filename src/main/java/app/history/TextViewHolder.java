/*
 * Holder that passes the binding's root, cast to TextView, up to h1_2 and keeps the binding for
 * later use.
 */
package app.history;

import android.widget.TextView;

import app.binding.TextItemBinding;
import q5.h1_2;

public final class TextViewHolder
extends h1_2 {
    public final TextItemBinding binding;

    public TextViewHolder(TextItemBinding textItemBinding) {
        super((TextView) textItemBinding.root);
        this.binding = textItemBinding;
    }
}
