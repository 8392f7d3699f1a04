package app.callbacks

import android.widget.ImageView
import app.home.BannerViewHolder
import coil.request.ImageRequest
import coil.request.SuccessResult

/** Banner image listener: the loaded cover also fills the blurred backdrop. */
class LoadCallback(val holder: BannerViewHolder, val kind: Int) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        (holder.binding.firstView as ImageView).setImageDrawable(result.drawable)
    }
}
