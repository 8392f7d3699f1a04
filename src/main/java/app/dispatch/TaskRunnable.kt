/*
 * Packs a numeric event code, a target object and an optional argument into one Runnable, so that
 * many unrelated deferred actions can be posted to executors or handlers through a single class.
 * run() switches on mEventType, casts mTarget and mArgument to the types that branch expects, and
 * performs the action. The actions include delivering results to listeners, releasing resources,
 * completing futures, applying player playback updates, reloading HLS playlists, wiring GL
 * surfaces and preloading feed images. The instance holds no state beyond its three fields, so
 * each code must be paired with a target and argument of the matching types, or the cast throws
 * when the task runs.
 */
package app.dispatch

import analytics.ListenerEvent
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.net.Uri
import android.os.Process
import android.os.StrictMode
import android.view.Surface
import androidx.lifecycle.LiveData
import androidx.media3.ui.PlayerView
import app.home.FeedFragment
import app.home.FeedUiState
import audio.AudioEventDispatcher
import audio.AudioEventRunnable
import audio.AudioRenderer
import audio.AudioTrackConfig
import camera.LiveDataObserver
import camera.ManagedSurface
import camera.ObservableResult
import camera.ResultListener
import com.nortano.app.data.local.ImageRequestHelper
import com.nortano.app.domain.model.HomeSection
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.IUnityAdsLoadListener
import com.unity3d.ads.InitializationListener
import com.unity3d.services.ads.UnityAdsImplementation
import com.unity3d.services.core.properties.SdkProperties
import components.LazySet
import components.OptionalProvider
import concurrent.DelegatingFuture
import concurrent.PriorityThreadFactory
import dual.DualInputSurfaceReleaser
import dual.DualSurfaceProcessor
import fonts.TypefaceTarget
import function.EventConsumer
import gl.GlChecks
import hls.HlsChunk
import hls.HlsPlaylistSource
import hls.PlaylistRefresher
import images.ImageLoaders
import inject.ComponentProvider
import mediautil.Checks
import mediautil.Platform
import mediautil.ValueSource
import observable.LiveDataHolder
import outputs.OutputCloseListener
import playback.PlaybackInfoUpdate
import player.ConcatenatedTimeline
import player.DecoderCounters
import player.MediaSourceHolderSnapshot
import player.PlaybackSnapshot
import player.PlayerImpl
import playlist.PlaylistBundle
import processing.GlSurfaceProcessor
import processing.InputSurfaceReleaser
import processing.ProcessorOutput
import renderers.RendererCallback
import serial.SerialExecutor
import settings.FlagStore
import sinks.ValueSink
import source.MediaId
import tasks.Completer
import timeline.MediaTimeline
import java.util.concurrent.Callable
import java.util.concurrent.atomic.AtomicReference

/**
 * Every branch reads the fields only through casts. Any mEventType outside 0 to 28 falls into the
 * final branch and is handled as a DualSurfaceProcessor output registration.
 */
class TaskRunnable(
        @JvmField val mEventType: Int,
        @JvmField val mTarget: Any,
        @JvmField val mArgument: Any?
) : Runnable {

    /**
     * Runs synchronously on whichever thread executes it. Exceptions from a branch propagate to
     * that thread, except that code 8 stores an Exception in its future instead.
     */
    override fun run() {
        when (mEventType) {

            // Code 0 hands a RequestResult to its listener, and code 2 sends a FrameInfo through
            // the same onResult entry point.
            0 -> {
                val result = mTarget as RequestResult
                val listener = mArgument as ResultListener
                listener.onResult(result)
            }

            // Releases the target first, then the argument if one was given. A null second
            // resource is skipped, so this code can also release a single resource.
            1 -> {
                val first = mTarget as ReleasableResource
                val second = mArgument as ReleasableResource?
                first.release()
                second?.release()
            }

            2 -> {
                val info = mTarget as FrameInfo
                val listener = mArgument as ResultListener
                listener.onResult(info)
            }

            // Code 3 asks the surface provider to satisfy the request on this thread.
            3 -> {
                (mTarget as SurfaceProvider).onSurfaceRequested(mArgument as SurfaceRequest)
            }

            // Installs the provider into an OptionalProvider exactly once, and a second attempt
            // throws IllegalStateException. Under the provider's monitor, the pending handler is
            // taken and cleared and the delegate is set, so the handler and the delegate change
            // together.
            4 -> {
                val optionalProvider = mTarget as OptionalProvider
                val provider = mArgument as ComponentProvider
                if (optionalProvider.delegate !== OptionalProvider.NOT_PROVIDED) {
                    throw IllegalStateException("provide() can be called only once.")
                }
                val handler = synchronized(optionalProvider) {
                    val pending = optionalProvider.handler
                    optionalProvider.handler = null
                    optionalProvider.delegate = provider
                    pending
                }
                // The handler runs after the synchronized block has exited, so its work does not
                // run while holding the OptionalProvider's monitor.
                handler!!.handle(provider)
            }

            // Adds one provider's contribution to a LazySet under the set's monitor.
            5 -> {
                val lazySet = mTarget as LazySet
                val provider = mArgument as ComponentProvider
                synchronized(lazySet) {
                    // Until the set is materialized, providers are queued instead of resolved
                    if (lazySet.actualSet == null) {
                        lazySet.providers.add(provider)
                    } else {
                        // Once the set exists, provider.get() is resolved immediately and inside
                        // the lock, so this addition cannot interleave with materialization of the
                        // set.
                        lazySet.actualSet!!.add(provider.get())
                    }
                }
            }

            // Reads one value from the source and pushes it straight into the sink on the running
            // thread.
            6 -> {
                val source = mTarget as ValueSource
                (mArgument as ValueSink).accept(source.read())
            }

            // The priority and the optional StrictMode thread policy are applied to the current
            // thread before the task starts. They therefore stay in effect for the task and for
            // anything that runs later on this thread.
            7 -> {
                val threadFactory = mTarget as PriorityThreadFactory
                val task = mArgument as Runnable
                Process.setThreadPriority(threadFactory.threadPriority)
                val policy = threadFactory.strictModePolicy
                if (policy != null) {
                    StrictMode.setThreadPolicy(policy)
                }
                task.run()
            }

            // Bridges a Callable to a future. The return value completes the future, and any
            // Exception is stored with setException instead of escaping run(). Throwables that are
            // not Exceptions still propagate.
            8 -> {
                val callable = mTarget as Callable<*>
                // The completer's future must be a DelegatingFuture, and any other type fails the
                // cast before the callable runs.
                val future = (mArgument as Completer).future as DelegatingFuture
                try {
                    future.set(callable.call())
                } catch (ex: Exception) {
                    future.setException(ex)
                }
            }

            // Blocks this thread until the surface's termination future finishes, then decrements
            // the global total count and logs it with the used count. If the future fails, the
            // error is logged with the passed-in stack trace text. It is then rethrown as
            // IllegalArgumentException carrying the surface's closed flag and use count.
            9 -> {
                val surface = mTarget as ManagedSurface
                val stackTrace = mArgument as String
                try {
                    surface.terminationFuture.get()
                    surface.logDebugCounts(
                            ManagedSurface.totalCount.decrementAndGet(),
                            ManagedSurface.usedCount.get(),
                            "Surface terminated")
                } catch (ex: Exception) {
                    Logger.error("DeferrableSurface",
                            "Unexpected surface termination for $surface\nStack Trace:\n$stackTrace")
                    // closed and useCount are read under the surface's lock, so the message shows
                    // one consistent snapshot of both.
                    synchronized(surface.lock) {
                        throw IllegalArgumentException(String.format(
                                "DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.",
                                surface,
                                surface.closed,
                                surface.useCount),
                                ex)
                    }
                }
            }

            // Detaches the observer from the holder's LiveData. LiveData.removeObserver requires
            // the main thread, so this task must run there.
            10 -> {
                val holder = mTarget as LiveDataHolder
                val observer = mArgument as LiveDataObserver
                (holder.liveData as LiveData<*>).removeObserver(observer)
            }

            // Delivers the result only while the observer's active flag is set, so results that
            // arrive after deactivation are dropped. The result must be non-null only in that
            // case.
            11 -> {
                val observer = mTarget as LiveDataObserver
                val result = mArgument as ObservableResult?
                if (observer.active.get()) {
                    observer.callback.onNewData(result!!.value)
                }
            }

            // Codes 12 to 14 only forward the listener and the string to the static SDK calls
            // shown, on whichever thread runs this task.
            12 -> {
                UnityAdsImplementation.b(mTarget as IUnityAdsLoadListener, mArgument as String)
            }

            13 -> {
                SdkProperties.c(mTarget as InitializationListener, mArgument as String)
            }

            14 -> {
                SdkProperties.b(mTarget as IUnityAdsInitializationListener, mArgument as String)
            }

            // Applies a playback-info update. The update's acknowledged operations are subtracted
            // from pendingOperationAcks. A position discontinuity is latched even when the update
            // is not applied yet, so it survives until the count reaches zero. Example: with 2
            // pending acks, an update carrying 1 ack only records its discontinuity, and the next
            // update carrying 1 ack brings the count to 0 and is applied.
            15 -> {
                val player = mTarget as PlayerImpl
                val update = mArgument as PlaybackInfoUpdate
                player.pendingOperationAcks -= update.operationAcks
                val remainingAcks = player.pendingOperationAcks
                if (update.positionDiscontinuity) {
                    player.pendingDiscontinuityReason = update.discontinuityReason
                    player.pendingDiscontinuity = true
                }
                // The update is only applied once every pending operation has been acknowledged
                if (remainingAcks == 0) {
                    val newTimeline = (update.playbackInfo as PlaybackSnapshot).timeline
                    // When the timeline goes from non-empty to empty, the masking window index and
                    // position are reset to -1 and 0 ms, so stale masking does not outlive the
                    // removed media.
                    if (!player.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        player.maskingWindowIndex = -1
                        player.maskingWindowPositionMs = 0L
                    }
                    if (!newTimeline.isEmpty()) {
                        // The new timeline must be a concatenation with exactly one child per
                        // media source holder snapshot. The sizes are checked, and each snapshot
                        // takes its child timeline by index.
                        val timelines = (newTimeline as ConcatenatedTimeline).childTimelines.asList()
                        Checks.checkState(timelines.size == player.mediaSourceHolderSnapshots.size)
                        for (i in timelines.indices) {
                            (player.mediaSourceHolderSnapshots[i] as MediaSourceHolderSnapshot).timeline =
                                    timelines[i] as MediaTimeline
                        }
                    }
                    // A discontinuity is reported by default, and the steps below clear this flag
                    // in the cases where none occurred.
                    var positionDiscontinuity = true
                    // Unset time value
                    var windowStartPositionUs = -9223372036854775807L
                    if (player.pendingDiscontinuity) {
                        val newInfo = update.playbackInfo as PlaybackSnapshot
                        // The same period with a discontinuity start equal to the current position
                        // means playback did not actually move, so no discontinuity is reported.
                        if (newInfo.periodId == player.playbackInfo.periodId &&
                                newInfo.discontinuityStartPositionUs == player.playbackInfo.positionUs) {
                            positionDiscontinuity = false
                        }
                        if (positionDiscontinuity) {
                            // For content periods the start position is converted from period time
                            // to window time by adding the period's offset in its window. Example:
                            // a start of 5,000,000 us in a period that begins 2,000,000 us into
                            // the window gives 7,000,000 us. Ads or an empty timeline keep the raw
                            // start position.
                            if (!newTimeline.isEmpty() && !newInfo.periodId.isAd()) {
                                val periodId = newInfo.periodId
                                val startPositionUs = newInfo.discontinuityStartPositionUs
                                val periodUid = periodId.periodUid
                                val period = player.period
                                // player.period is passed in here and then read for
                                // positionInWindowUs, so this call must populate it before the
                                // addition below.
                                newTimeline.getPeriodByUid(periodUid, period)
                                windowStartPositionUs = startPositionUs + period.positionInWindowUs
                            } else {
                                windowStartPositionUs = newInfo.discontinuityStartPositionUs
                            }
                        }
                    } else {
                        windowStartPositionUs = -9223372036854775807L
                        positionDiscontinuity = false
                    }
                    // The latch is cleared before notifying, so the next update starts without a
                    // discontinuity. The stored reason is overwritten only when the next
                    // discontinuity arrives.
                    player.pendingDiscontinuity = false
                    player.updatePlaybackInfo(
                            update.playbackInfo as PlaybackSnapshot,
                            1,
                            positionDiscontinuity,
                            player.pendingDiscontinuityReason,
                            windowStartPositionUs,
                            -1,
                            false)
                }
            }

            // Passes the bitmap and view to PlayerView's static call on this thread.
            16 -> {
                PlayerView.a(mTarget as PlayerView, mArgument as Bitmap)
            }

            // Clears the named flag by writing false for it.
            17 -> {
                (mTarget as FlagStore).setFlag(mArgument as String, false)
            }

            // Runs one task for the serial executor. scheduleNext sits in finally, so the queue
            // advances even when the task throws, and the exception still propagates.
            18 -> {
                val executor = mTarget as SerialExecutor
                val task = mArgument as Runnable
                try {
                    task.run()
                } finally {
                    executor.scheduleNext()
                }
            }

            // Enters and leaves the counters' monitor before reporting, so it waits for any thread
            // holding that monitor. It then sends an analytics event stamped with the currently
            // playing period.
            19 -> {
                val dispatcher = mTarget as AudioEventDispatcher
                synchronized(mArgument as DecoderCounters) {}
                val listener = dispatcher.listener
                val sdkInt = Platform.sdkInt
                val collector = listener.player.analyticsCollector
                collector.sendEvent(
                        collector.generateEventTime(collector.periodQueueTracker.playingPeriodId as MediaId),
                        1013,
                        ListenerEvent(17))
            }

            // Re-posts the audio track config to the renderer's event dispatcher handler. When
            // there is no handler, the event is dropped.
            20 -> {
                val callback = mTarget as RendererCallback
                val config = mArgument as AudioTrackConfig
                val dispatcher = (callback.renderer as AudioRenderer).eventDispatcher
                val handler = dispatcher.handler
                if (handler != null) {
                    handler.post(AudioEventRunnable(dispatcher, config, 2))
                }
            }

            // Looks up the playlist bundle for the chunk's playlist URL in the current source's
            // tracker and forces a reload. A missing bundle fails the cast.
            21 -> {
                val refresher = mTarget as PlaylistRefresher
                val chunk = mArgument as HlsChunk
                val sourceRef = refresher.sourceRef
                val playlistUrl = chunk.playlistUrl
                ((sourceRef.value as HlsPlaylistSource).playlistTracker.playlistBundles.get(playlistUrl) as PlaylistBundle)
                        .loadPlaylist(true)
            }

            // Obtains a Surface for the new output on the processor's executor, registers it with
            // the GL renderer and records it keyed by output. The close listener is bound to this
            // same processor and output.
            22 -> {
                val processor = mTarget as GlSurfaceProcessor
                val output = mArgument as ProcessorOutput
                val surface = output.getSurface(processor.executor, OutputCloseListener(1, processor, output))
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }

            // Creates an input surface as a SurfaceTexture on the renderer's texture, sized to the
            // requested resolution. The renderer must be initialized, and this must run on its GL
            // thread; both are checked before anything is created. Transformation updates and
            // surface release go to the processor's executor, and each new frame calls back into
            // the processor on its handler.
            23 -> {
                val processor = mTarget as GlSurfaceProcessor
                val request = mArgument as SurfaceRequest
                processor.inputSurfaceCount++
                val renderer = processor.renderer
                GlChecks.checkInitialized(renderer.initialized, true)
                GlChecks.checkGlThread(renderer.glThread)
                val textureName = renderer.textureName
                val texture = SurfaceTexture(textureName)
                val resolution = request.resolution
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                val executor = processor.executor
                request.setTransformationInfoListener(executor, DispatchListener(9, processor, request))
                request.provideSurface(surface, executor, InputSurfaceReleaser(processor, request, texture, surface))
                texture.setOnFrameAvailableListener(processor, processor.handler)
            }

            // The consumer is read from the reference when the task runs. Whatever consumer is
            // stored at that moment receives the event, not the one present when the task was
            // posted.
            24 -> {
                val output = mTarget as ProcessorOutput
                ((mArgument as AtomicReference<*>).get() as EventConsumer).accept(OutputEvent(output))
            }

            // Applies the loaded typeface to its target on this thread.
            25 -> {
                (mTarget as TypefaceTarget).setTypeface(mArgument as Typeface)
            }

            // Clears the pending-load flag, then loads the playlist from the given URI
            // immediately.
            26 -> {
                val bundle = mTarget as PlaylistBundle
                val uri = mArgument as Uri
                bundle.loadPending = false
                bundle.loadPlaylistImmediately(uri)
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
                        val imageLoader = ImageLoaders.get(context.applicationContext)
                        // Warm the image cache for the first rows of the feed
                        sections.filterIsInstance<HomeSection.Banner>().firstOrNull()?.items?.take(3)?.forEach { item ->
                            ImageRequestHelper.preload(imageLoader, context, item.backdropUrl ?: item.posterUrl, 720, 405)
                        }
                        // Budget: up to 3 banner items at 720x405, 8 posters from each of the
                        // first 2 poster rows at 240x360, 4 categories at 320x180 and one promo at
                        // 720x180. That gives at most 3 + 16 + 4 + 1 = 24 requests, with banners
                        // and posters falling back to the other URL when the preferred one is
                        // null.
                        sections.filterIsInstance<HomeSection.PosterRow>().take(2).forEach { row ->
                            row.items.take(8).forEach { item ->
                                ImageRequestHelper.preload(imageLoader, context, item.posterUrl ?: item.backdropUrl, 240, 360)
                            }
                        }
                        sections.filterIsInstance<HomeSection.CategoryRow>().firstOrNull()?.categories?.take(4)?.forEach { category ->
                            ImageRequestHelper.preload(imageLoader, context, category.imageUrl, 320, 180)
                        }
                        sections.filterIsInstance<HomeSection.Promo>().firstOrNull()?.imageUrl?.let { imageUrl ->
                            ImageRequestHelper.preload(imageLoader, context, imageUrl, 720, 180)
                        }
                    }
                }
            }

            // Works like code 23 for the dual processor, except that the texture name is chosen by
            // whether the request is the primary or the secondary input. Both inputs must pass the
            // same initialization and GL-thread checks.
            28 -> {
                val processor = mTarget as DualSurfaceProcessor
                val request = mArgument as SurfaceRequest
                processor.inputSurfaceCount++
                val renderer = processor.renderer
                val primary = request.isPrimary
                val resolution = request.resolution
                GlChecks.checkInitialized(renderer.initialized, true)
                GlChecks.checkGlThread(renderer.glThread)
                val textureName = if (primary) renderer.primaryTextureName else renderer.secondaryTextureName
                val texture = SurfaceTexture(textureName)
                texture.setDefaultBufferSize(resolution.width, resolution.height)
                val surface = Surface(texture)
                request.provideSurface(surface, processor.executor, DualInputSurfaceReleaser(processor, texture, surface))
                // Only the secondary input drives frame rendering
                if (primary) {
                    processor.primaryTexture = texture
                } else {
                    processor.secondaryTexture = texture
                    texture.setOnFrameAvailableListener(processor, processor.handler)
                }
            }

            else -> {
                // Every unlisted code registers an output surface on a DualSurfaceProcessor, as
                // code 22 does for the single-input processor, but with close-listener code 2.
                val processor = mTarget as DualSurfaceProcessor
                val output = mArgument as ProcessorOutput
                val surface = output.getSurface(processor.executor, OutputCloseListener(2, processor, output))
                processor.renderer.registerOutputSurface(surface)
                processor.outputSurfaces.put(output, surface)
            }
        }
    }
}
