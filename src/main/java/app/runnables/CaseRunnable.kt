/*
 * Runs one short action chosen by an integer kind on a single target object. run() casts target to
 * the type that kind expects and then acts on it. The actions include writing changed key data,
 * releasing surfaces and resources, settling codec flush counts, restoring fragment view state,
 * storing the volume level, and finishing camera open, close and reopen steps. Kinds 5 and 18 are
 * handed to the private helpers loadMetadata and flushPending. A target of the wrong type fails
 * with ClassCastException at the cast, and any kind outside 0 to 24 is treated as a FocusTracker.
 */
package app.runnables

import android.hardware.camera2.CameraDevice
import android.os.Trace
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.lifecycle.c1_2
import availability.AvailabilityCallbackWrapper
import callbacks.CaseCallback
import camera.CameraController
import camera.CameraStateCallback
import camera.CameraStates
import camera.CaptureSession
import camera.SynchronizedSession
import checks.Checks
import codec.CodecCallback
import com.google.android.material.carousel.CarouselLayoutManager
import com.nortano.app.ui.player.PlayerActivity
import compat.ContextCompatUtils
import emoji.FontMetadataLoader
import feed.FeedBinding
import files.BufferUtils
import focus.FocusTracker
import fragments.BackStackManager
import fragments.ScreenFragment
import java.util.Collections
import java.util.concurrent.atomic.AtomicMarkableReference
import java.util.concurrent.atomic.AtomicReference
import jobs.QueuedJob
import keys.SerializableKeysMap
import kotlin.math.roundToInt
import listeners.BackStackListener
import media.LoadTracker
import metadata.ItemSavedBinding
import app.playback.VolumeController
import playback.SurfaceListener
import queue.TaskQueue
import callbacks.ImageReader
import resources.Resource
import resources.ResourceMap
import callbacks.SurfaceOwner
import support.MetadataReader
import support.ResourceHolder
import surfaces.SurfaceHolderOwner
import sync.SyncJob
import typeface.TypefaceBuilder
import usermeta.UserMetadata
import video.SurfaceRenderer
import work.ScheduledAction

/**
 * Runs one of several small tasks on [target], selected by [kind].
 */
class CaseRunnable(val target: Any, val kind: Int) : Runnable {

    /** Loads the emoji font and hands the resulting metadata to the loader's callback. */
    private fun loadMetadata() {
        // The callback is read under the loader lock, the same lock held later when it is invoked;
        // with no callback registered the method returns before fetching anything.
        val loader = target as FontMetadataLoader
        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        try {
            val font = loader.fetchFont()
            val resultCode = font.resultCode
            if (resultCode == 2) {
                synchronized(loader.lock) {}
            }
            // Any non-zero result code aborts the load; the exception thrown here is caught below
            // and reported through onFailed, so it never leaves run().
            if (resultCode != 0) {
                throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
            }
            // Both the typeface and the memory-mapped font buffer are required, and a null from
            // either throws. The nested try/finally blocks close each Trace section even when
            // building throws.
            val repo = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                val typeface = TypefaceBuilder.impl.createFromFontInfo(loader.context, arrayOf(font), 0)
                val buffer = BufferUtils.mmap(loader.context, font.uri)
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    ItemSavedBinding(typeface, MetadataReader.read(buffer))
                } finally {
                    Trace.endSection()
                }
            } finally {
                Trace.endSection()
            }
            // The callback is read again under the lock, so a callback cleared during the fetch
            // gets nothing; cleanUp runs after success and after failure alike.
            synchronized(loader.lock) {
                loader.callback?.onLoaded(repo)
            }
            loader.cleanUp()
        } catch (e: Throwable) {
            // Every failure lands here, including the result-code and file-open exceptions thrown
            // above.
            synchronized(loader.lock) {
                loader.callback?.onFailed(e)
            }
            loader.cleanUp()
        }
    }

    /** Issues and then drops all requests queued on the capture session. */
    private fun flushPending() {
        // Under the session lock, a non-empty queue is issued as one batch. The finally block
        // clears the queue even if issueRequests throws, so this path never issues the same
        // requests twice.
        val session = target as CaptureSession
        synchronized(session.lock) {
            if (!session.pendingRequests.isEmpty()) {
                try {
                    session.issueRequests(session.pendingRequests)
                } finally {
                    session.pendingRequests.clear()
                }
                return
            }
        }
    }

    /**
     * Every branch casts target first, so the value of kind fixes which type target must have.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Writes the key map if it was changed since the last write.
                val keysMap = target as SerializableKeysMap
                (keysMap.queuedSerializer as AtomicReference<Any?>).set(null)
                // map stays null unless the markable reference is marked. In that case the keys
                // are copied under the reference's own lock, and the mark is reset while the
                // keysMap lock is still held, so a change made after the copy marks it again for a
                // later run.
                var map: Map<String, String>? = null
                synchronized(keysMap) {
                    if ((keysMap.map as AtomicMarkableReference<KeysMap>).isMarked) {
                        val reference = (keysMap.map as AtomicMarkableReference<KeysMap>).reference
                        synchronized(reference) {
                            map = Collections.unmodifiableMap(HashMap(reference.keys))
                        }
                        val markable = keysMap.map as AtomicMarkableReference<KeysMap>
                        markable.set(markable.reference, false)
                    }
                }
                // The write runs outside both locks, using the unmodifiable snapshot and the
                // session id from userMetadata.
                if (map != null) {
                    val userMetadata = keysMap.userMetadata as UserMetadata
                    (userMetadata.metaDataStore as MetaDataStore).writeKeyData(userMetadata.sessionId as String, map, keysMap.isInternal)
                }
            }
            1 -> (target as QueuedJob).execute()
            2 -> (target as ImageReader).close()
            3 -> {
                // The flag is set before tryRelease is called, so the release attempt sees the
                // request.
                val owner = target as SurfaceOwner
                owner.releaseRequested = true
                owner.tryRelease()
            }
            4 -> {
                // A null map releases nothing; otherwise every value in the map is released.
                val resources = (target as ResourceHolder).resources as ResourceMap?
                if (resources != null) {
                    for (resource in resources.values) {
                        (resource as Resource).release()
                    }
                }
            }
            5 -> loadMetadata()
            6 -> {
                val owner = target as SurfaceHolderOwner
                owner.closeRequested = true
                owner.tryClose()
            }
            7 -> {
                val resources = (target as FeedBinding).resources as ResourceMap?
                if (resources != null) {
                    for (resource in resources.values) {
                        (resource as Resource).release()
                    }
                }
            }
            8 -> {
                val callback = target as CodecCallback
                // The count is decremented under the lock, and nothing happens after shutdown. For
                // example, a count of 1 drops to 0 and flushInternal runs, while a count of 0
                // drops to -1 and an IllegalStateException is stored as internalException instead
                // of being thrown.
                synchronized(callback.lock) {
                    if (!callback.shutDown) {
                        val pending = --callback.pendingFlushCount
                        if (pending <= 0L) {
                            if (pending < 0L) {
                                val exception = IllegalStateException()
                                synchronized(callback.lock) {
                                    callback.internalException = exception
                                }
                            } else {
                                callback.flushInternal()
                            }
                        }
                    }
                }
            }
            9 -> {
                // The saved view state is passed to the view lifecycle owner's controller and then
                // dropped, so this action does not restore the same state twice.
                val fragment = target as ScreenFragment
                val owner = fragment.viewLifecycleOwner
                val savedState = fragment.savedViewState
                owner.savedStateController.performRestore(savedState)
                fragment.savedViewState = null
            }
            10 -> {
                val listeners = (target as BackStackManager).listeners
                for (listener in listeners) {
                    listener as BackStackListener
                }
            }
            11 -> {
                val binding = (target as PlayerActivity).binding
                binding.volumeHud.visibility = View.GONE
            }
            12 -> {
                // Works only while observing and only when the volume has changed. The percent is
                // rounded and clamped, for example current 7 of max 15 gives 7*100/15 = 46.67,
                // rounded to 47. It is stored with apply before applyVolumeGain and the optional listener
                // receive it.
                val controller = target as VolumeController
                if (controller.observing) {
                    val volume = controller.streamVolume
                    if (volume != controller.lastStreamVolume) {
                        controller.lastStreamVolume = volume
                        val maxVolume = controller.maxStreamVolume
                        controller.volumeLevel = (controller.streamVolume * 100.0f / maxVolume).roundToInt().coerceIn(0, 100)
                        val percent = controller.volumeLevel
                        val prefs = controller.prefs.prefs
                        val editor = prefs.edit()
                        editor.putInt("volume_level", percent.coerceIn(0, 200))
                        editor.apply()
                        controller.applyVolumeGain()
                        controller.onVolumeChanged?.invoke(controller.volumeLevel)
                    }
                }
            }
            13 -> (target as ScheduledAction).perform()
            14 -> (target as CarouselLayoutManager).o0()
            15 -> {
                // Both close-configuration flags are cleared first. The state ordinal then picks
                // the path: 1 or 4 requires that no sessions are closing and finishes the close; 6
                // schedules a reopen when cameraDeviceError is non-zero and otherwise forces the
                // device open; any other ordinal is only logged.
                val camera = target as CameraController
                camera.configAndCloseRequired = false
                camera.configuringForClose = false
                camera.debugLog("OpenCameraConfigAndClose is done, state: " + CameraStates.describe(camera.state), null)
                val stateIndex = CameraStates.ordinalOf(camera.state)
                if (stateIndex != 1 && stateIndex != 4) {
                    if (stateIndex != 6) {
                        camera.debugLog("OpenCameraConfigAndClose finished while in state: " + CameraStates.describe(camera.state), null)
                    } else {
                        val error = camera.cameraDeviceError
                        if (error != 0) {
                            camera.debugLog("OpenCameraConfigAndClose in error: " + CameraController.errorMessage(error), null)
                            camera.stateCallback.scheduleReopen()
                        } else {
                            camera.tryForceOpenDevice(false)
                        }
                    }
                } else {
                    Checks.checkState(null, camera.closingSessions.isEmpty())
                    camera.finishClose()
                }
            }
            16 -> (target as CameraDevice).close()
            17 -> {
                // Nothing runs when reopen.b is set. Otherwise the camera state must be 7 or 6,
                // and the device is opened through tryOpenDevice if shouldActiveResume returns
                // true and through tryForceOpenDevice if not, both passing true.
                val reopen = target as c1_2
                if (!reopen.b) {
                    Checks.checkState(null, (reopen.d as CameraStateCallback).camera.state == 7 || (reopen.d as CameraStateCallback).camera.state == 6)
                    if ((reopen.d as CameraStateCallback).shouldActiveResume()) {
                        (reopen.d as CameraStateCallback).camera.tryOpenDevice(true)
                    } else {
                        (reopen.d as CameraStateCallback).camera.tryForceOpenDevice(true)
                    }
                }
            }
            18 -> flushPending()
            19 -> {
                // Each session is passed to its own onSessionFinished, in the set's insertion
                // order.
                for (item in target as LinkedHashSet<*>) {
                    val session = item as SynchronizedSession
                    session.onSessionFinished(session)
                }
            }
            20 -> (target as AvailabilityCallbackWrapper).callback.onCameraAccessPrioritiesChanged()
            // Decrements the count of outstanding loads by one.
            21 -> (target as LoadTracker).pendingLoads--
            22 -> {
                // When a surface exists, every listener's player first drops its video surface.
                // The texture and surface are then released and both fields set to null, so a
                // second run finds nothing to release.
                val renderer = target as SurfaceRenderer
                val surface = renderer.surface
                if (surface != null) {
                    for (listener in renderer.listeners) {
                        (listener as SurfaceListener).player.setVideoSurface(null)
                    }
                }
                val surfaceTexture = renderer.surfaceTexture
                surfaceTexture?.release()
                surface?.release()
                renderer.surfaceTexture = null
                renderer.surface = null
            }
            23 -> {
                // Rather than working here, this posts a CaseCallback of kind 26 for the same job
                // onto the job's scheduler queue.
                val job = target as SyncJob
                (job.scheduler as TaskQueue).post(CaseCallback(job, 26))
            }
            24 -> {
                // Asks the input method manager to show the soft keyboard for this view, using the
                // implicit flag.
                val view = target as View
                ContextCompatUtils.getSystemService(view.context, InputMethodManager::class.java).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
            else -> {
                // The completer is set with null and cleared from the tracker, so later runs find
                // null and do nothing.
                val tracker = target as FocusTracker
                val completer = tracker.completer
                if (completer != null) {
                    completer.set(null)
                    tracker.completer = null
                }
            }
        }
    }
}
