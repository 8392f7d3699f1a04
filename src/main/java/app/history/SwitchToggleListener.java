/*
 * Click listener that flips the MaterialSwitch held in an ItemSavedBinding's toggle by calling
 * toggle(). Every kind value, listed or not, ends in exactly one toggle call, so the kind never
 * changes the effect.
 */
package app.history;

import android.view.View;

import com.google.android.material.materialswitch.MaterialSwitch;

import toggles.ItemSavedBinding;

public final class SwitchToggleListener implements View.OnClickListener {
    public final int kind;
    public final ItemSavedBinding holder;

    public SwitchToggleListener(ItemSavedBinding itemSavedBinding, int n) {
        this.kind = n;
        this.holder = itemSavedBinding;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            default: {
                ((MaterialSwitch)this.holder.getToggle()).toggle();
                return;
            }
            case 1: {
                ((MaterialSwitch)this.holder.getToggle()).toggle();
                return;
            }
            case 2: {
                ((MaterialSwitch)this.holder.getToggle()).toggle();
                return;
            }
            // Case 3 has no body and falls through to the toggle after the switch.
            case 3: 
        }
        ((MaterialSwitch)this.holder.getToggle()).toggle();
    }
}
