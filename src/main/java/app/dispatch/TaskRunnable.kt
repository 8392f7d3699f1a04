/*
 * Packs a numeric event code, a target object and an optional argument into one Runnable, so that
 * many unrelated deferred actions can be posted to executors or handlers through a single class.
 * run() switches on mEventType, casts mTarget and mArgument to the types that branch expects, and
 * performs the action. The actions left here hand a camera surface request to its provider (3),
 * ask a surface output's listener to close it (24), deliver a loaded font (25) and preload feed
 * images (27); the other library internals once merged into this class are served by the
 * libraries themselves. The instance holds no state beyond its three fields, so each code must be
 * paired with a target and argument of the matching types, or the cast throws when the task runs.
 */
package app.dispatch

import android.graphics.Typeface
import androidx.camera.core.Preview.SurfaceProvider
import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Consumer
import app.home.FeedFragment
import app.home.FeedUiState
import coil.Coil
import com.nortano.app.data.local.ImageRequestHelper
import com.nortano.app.domain.model.HomeSection
import java.util.concurrent.atomic.AtomicReference

/**
 * Every branch reads the fields only through casts. Codes without a branch do nothing.
 */
class TaskRunnable(
        @JvmField val mEventType: Int,
        @JvmField val mTarget: Any,
        @JvmField val mArgument: Any?
) : Runnable {

    /**
     * Runs synchronously on whichever thread executes it. Exceptions from a branch propagate to
     * that thread.
     */
    override fun run() {
        when (mEventType) {

            // Code 3 asks the surface provider to satisfy the request on this thread.
            3 -> {
                (mTarget as SurfaceProvider).onSurfaceRequested(mArgument as SurfaceRequest)
            }

            // The consumer is read from the reference when the task runs. Whatever consumer is
            // stored at that moment receives the event, not the one present when the task was
            // posted.
            24 -> {
                val output = mTarget as SurfaceOutput
                ((mArgument as AtomicReference<*>).get() as Consumer<SurfaceOutput.Event>).accept(SurfaceOutput.Event.of(SurfaceOutput.Event.EVENT_REQUEST_CLOSE, output))
            }

            // Applies the loaded typeface to its target on this thread.
            25 -> {
                (mTarget as ResourcesCompat.FontCallback).onFontRetrieved(mArgument as Typeface)
            }

            // Preloads images for the leading feed sections once a UI state arrives, but only
            // while the fragment is added. requireContext throws when there is no context to
            // return.
            27 -> {
                val fragment = mTarget as FeedFragment
                val state = mArgument as FeedUiState
                if (fragment.isAdded()) {
                    val context = fragment.requireContext()
                    val sections = state.sections
                    if (sections.isNotEmpty()) {
                        val imageLoader = Coil.imageLoader(context.applicationContext)
                        // Warm the image cache for the first rows of the feed
                        sections.filterIsInstance<HomeSection.Banner>().firstOrNull()?.items?.take(3)?.forEach { item ->
                            ImageRequestHelper.enqueueImageRequest(imageLoader, context, item.backdropUrl ?: item.posterUrl, 720, 405)
                        }
                        // Budget: up to 3 banner items at 720x405, 8 posters from each of the
                        // first 2 poster rows at 240x360, 4 categories at 320x180 and one promo at
                        // 720x180. That gives at most 3 + 16 + 4 + 1 = 24 requests, with banners
                        // and posters falling back to the other URL when the preferred one is
                        // null.
                        sections.filterIsInstance<HomeSection.PosterRow>().take(2).forEach { row ->
                            row.items.take(8).forEach { item ->
                                ImageRequestHelper.enqueueImageRequest(imageLoader, context, item.posterUrl ?: item.backdropUrl, 240, 360)
                            }
                        }
                        sections.filterIsInstance<HomeSection.CategoryRow>().firstOrNull()?.categories?.take(4)?.forEach { category ->
                            ImageRequestHelper.enqueueImageRequest(imageLoader, context, category.imageUrl, 320, 180)
                        }
                        sections.filterIsInstance<HomeSection.Promo>().firstOrNull()?.imageUrl?.let { imageUrl ->
                            ImageRequestHelper.enqueueImageRequest(imageLoader, context, imageUrl, 720, 180)
                        }
                    }
                }
            }
        }
    }
}
