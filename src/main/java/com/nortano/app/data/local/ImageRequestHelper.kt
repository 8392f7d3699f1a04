/*
 * Queues a fire-and-forget image load for the given data at a fixed pixel size, with no target
 * attached to the request.
 */
package com.nortano.app.data.local

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import coil.size.Dimension
import coil.size.Size
import coil.size.SizeResolver

abstract class ImageRequestHelper {
    companion object {
        fun enqueueImageRequest(
            imageLoader: ImageLoader,
            context: Context,
            data: String?,
            widthPx: Int,
            heightPx: Int
        ) {
            // Ignores null, empty or whitespace-only data.
            if (data.isNullOrBlank()) return

            // Swallows builder and enqueue errors, and uses the application context so the request
            // does not hold the caller's Context.
            runCatching {
                val request = ImageRequest.Builder(context.applicationContext)
                    .data(data)
                    .size(SizeResolver(Size(Dimension.Pixels(widthPx), Dimension.Pixels(heightPx))))
                    .build()
                imageLoader.enqueue(request)
            }
        }
    }
}
