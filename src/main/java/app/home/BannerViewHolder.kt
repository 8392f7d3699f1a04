/*
 * Holds one banner page's binding and click callback, and prepares its first image view once, when
 * the holder is created.
 */
package app.home

import androidx.recyclerview.widget.RecyclerView
import android.os.Build
import android.widget.FrameLayout
import android.widget.ImageView
import app.dispatch.RankCategoryItemBinding
import app.effects.BlurEffects

class BannerViewHolder(val binding: RankCategoryItemBinding, val onClick: Function1<*, *>) :
    RecyclerView.ViewHolder(binding.root as FrameLayout) {
    init {
        val blur = binding.firstView as ImageView
        // Render effects only exist from API 31 on.
        if (Build.VERSION.SDK_INT >= 31) {
            blur.setRenderEffect(BlurEffects.create())
        }
        // Alpha is forced to full on every holder, whatever the API level.
        blur.alpha = 1f
    }
}
