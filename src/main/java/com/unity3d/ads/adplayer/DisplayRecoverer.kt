/*
 * Watches visibility messages for one opportunity and, when the fullscreen display activity is
 * destroyed from outside, tries to relaunch it in the host activity that comes back to the
 * foreground. start records in an atomic timestamp when the display became hidden, and the
 * recovery path later checks that timestamp against the allowed background age. Recovery runs a
 * chain of checks, then waits up to five seconds for a focused activity other than the display. It
 * then starts the display with an intent marked as a recovery reattach and waits up to five more
 * seconds for its DisplayReady message. Each rejection sends a failure diagnostic with a reason
 * tag, and an atomic flag keeps overlapping incidents from running recovery twice.
 */
package com.unity3d.ads.adplayer

import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.repository.FocusRepository
import com.unity3d.ads.core.data.repository.FocusState
import com.unity3d.ads.core.data.repository.OrientationRepository
import com.unity3d.ads.core.data.repository.SessionRepository
import com.unity3d.ads.core.domain.SendDiagnosticEvent
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Recovers the fullscreen web view display for a single opportunity after the hosting
 * activity is torn down externally.
 */
internal class DisplayRecoverer(
    private val opportunityId: String,
    private val adObject: AdObject?,
    private val sessionRepository: SessionRepository,
    private val focusRepository: FocusRepository,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val context: Context,
    private val orientationRepository: OrientationRepository,
    private val showOptions: AndroidShowOptions
) {

    /**
     * Set by the compare-and-set in handleExternalDestroy and cleared only after a successful
     * recovery, so after a failure or an exception every later call returns true without a new
     * attempt.
     */
    private val incidentInProgress = AtomicBoolean(false)
    /**
     * Holds the elapsed-realtime moment the display became hidden, or 0 while it is visible or has
     * never been hidden; 0 means no age limit is applied.
     */
    private val displayHiddenAtMs = AtomicLong(0L)

    /**
     * Starts the recoverer in [scope].
     * Observes [DisplayMessage.VisibilityChanged] to track since when the display is hidden.
     */
    fun start(scope: CoroutineScope) {
        AndroidFullscreenWebViewAdPlayer.displayMessages
            .filterIsInstance<DisplayMessage.VisibilityChanged>()
            .filter { it.opportunityId == opportunityId }
            .onEach { message ->
                if (message.isVisible) {
                    // Any visible message resets the hidden timer, so a later hide starts a fresh
                    // measurement.
                    displayHiddenAtMs.set(0L)
                } else {
                    // compareAndSet keeps the first hidden time across repeated hidden messages;
                    // for example, hidden at 10,000 and again at 12,000 keeps 10,000, so the age
                    // counts from when hiding began.
                    displayHiddenAtMs.compareAndSet(0L, SystemClock.elapsedRealtime())
                }
            }
            .launchIn(scope)
    }

    /** Stops the task removal detection. */
    fun stop() {
        AdTaskRemovalDetectionService.stop(context)
    }

    /**
     * Called whenever the display activity is torn down externally.
     * Returns true right away when another incident is already being handled.
     * When [isFinishing] is true no recovery is attempted and false is returned.
     * Returns true if the display was recovered, false otherwise.
     */
    suspend fun handleExternalDestroy(isFinishing: Boolean): Boolean {
        // Only the caller that flips the flag from false to true goes on; every other caller gets
        // true at once.
        if (!incidentInProgress.compareAndSet(false, true)) return true
        return try {
            sendDiagnosticEvent("native_show_display_external_destroy", adObject = adObject)
            // The task-removed signal is read even when isFinishing is true, because this call
            // runs before the short-circuit on the next line.
            val taskRemoved = AdTaskRemovalDetectionService.consumeTaskRemoved()
            // The && short-circuits, so a finishing activity never reaches attemptDisplayRecovery.
            val success = !isFinishing && attemptDisplayRecovery(taskRemoved)
            if (success) incidentInProgress.set(false)
            success
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine cancels normally; any other error
            // turns into false and leaves the incident flag set.
            throw e
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Attempts to recover the fullscreen display for this opportunity.
     *
     * Preconditions before waiting for the foreground activity:
     * - Reject for webview-less ads.
     * - Reject when a task-removed incident occurred.
     * - Reject when the display was hidden for longer than [maxBackgroundAgeMs] ms
     *
     * Then waits for a foreground activity, checks that it matches the origin activity and
     * relaunches the display, waiting for its DisplayReady message.
     */
    private suspend fun attemptDisplayRecovery(taskRemoved: Boolean): Boolean {
        sendDiagnosticEvent("native_show_display_recovery_attempt", adObject = adObject)

        // Ads with webview-less loading data are rejected, while a null adObject passes this
        // check.
        if (adObject != null && adObject.webViewLessLoadingRequiredData != null) {
            fail("webview_less_unsupported")
            return false
        }
        if (taskRemoved) {
            fail("task_removed")
            return false
        }

        val hiddenAtMs = displayHiddenAtMs.get()
        // With the default 30,000 ms limit, hidden at 100,000 and now 131,000 gives 31,000, which
        // is over the limit, so recovery is rejected; exactly 30,000 still passes.
        if (hiddenAtMs != 0L &&
            (SystemClock.elapsedRealtime() - hiddenAtMs) > maxBackgroundAgeMs()
        ) {
            fail("background_age_exceeded")
            return false
        }

        // Wait for hosting app returning to foreground
        val foregroundActivity = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            focusRepository.focusState
                .mapNotNull { state ->
                    if (state is FocusState.Focused) {
                        // The display activity itself is skipped, so first() completes only on a
                        // focused host activity whose reference is still live; Focused states
                        // without a live activity are ignored.
                        state.activity?.get()?.takeIf { it !is FullScreenWebViewDisplay }
                    } else {
                        null
                    }
                }
                .first()
        }
        // A null result means no matching activity appeared within RECOVERY_TIMEOUT_MS.
        if (foregroundActivity == null) {
            fail("foreground_timeout")
            return false
        }

        // If we have an origin activity, it must match the foreground activity
        val originActivity = adObject?.activity?.get()
        // When the ad holds no origin activity, any foreground activity is accepted.
        if (originActivity != null && originActivity != foregroundActivity) {
            fail("host_mismatch")
            return false
        }

        // The foreground flow is:
        // 1. Subscribe to display messages
        // 2. Launch the display
        // 3. Wait for DisplayReady
        // 4. Return
        // The result is null when launching the display fails.
        val readyMessage = withTimeoutOrNull(RECOVERY_TIMEOUT_MS) {
            coroutineScope {
                val subscribedSignal = CompletableDeferred<Unit>()
                val readyDeferred = async {
                    AndroidFullscreenWebViewAdPlayer.displayMessages
                        .onStart { subscribedSignal.complete(Unit) }
                        .first {
                            it is DisplayMessage.DisplayReady && it.opportunityId == opportunityId
                        }
                }
                // Launch only once the listener is subscribed so DisplayReady can't be missed
                subscribedSignal.await()
                // A launch failure cancels the waiting async so coroutineScope can return; the
                // null result is then reported as confirm_timeout, the same as a missing
                // DisplayReady.
                if (launchDisplay(foregroundActivity).isFailure) {
                    readyDeferred.cancel()
                    null
                } else {
                    readyDeferred.await()
                }
            }
        }
        if (readyMessage != null) {
            sendDiagnosticEvent("native_show_display_recovery_success", adObject = adObject)
        } else {
            fail("confirm_timeout")
            return false
        }

        return true
    }

    /**
     * Sends the failure diagnostic tagged with the reason; every caller returns false right after
     * it.
     */
    private fun fail(reason: String) {
        sendDiagnosticEvent(
            "native_show_display_recovery_failure",
            tags = mapOf("reason" to reason),
            adObject = adObject
        )
    }

    private fun getIntent(context: Context, flags: Int): Intent {
        return Intent(context, FullScreenWebViewDisplay::class.java).apply {
            putExtra("opportunityId", opportunityId)
            // Show options are serialized to a JSON string when present; otherwise the extra is
            // left out.
            showOptions.unityAdsShowOptions?.let { putExtra("showOptions", JSONObject(it).toString()) }
            addFlags(flags)
            // The orientation is the value the repository holds for the resumed activity at the
            // moment the intent is built.
            putExtra(
                "orientation",
                orientationRepository.resumedActivityOrientation.value.toInt()
            )
            // Every intent built here carries this extra set to true.
            putExtra(EXTRA_RECOVERY_REATTACH, true)
        }
    }

    /**
     * Starts the display with the configured intent flags, or the default ones when none are
     * configured. If starting with configured flags fails, it is retried once with the default
     * flags; a remaining failure is returned in the result.
     */
    private fun launchDisplay(context: Context): Result<Unit> {
        val defaultFlags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        // A configured value of 0 falls back to the default flags.
        val configuredFlags =
            sessionRepository.nativeConfiguration.overwriteIntentFlagActivity
                .takeIf { it != 0 }
                ?: defaultFlags
        return runCatching {
            // The context here is the foreground activity chosen by attemptDisplayRecovery.
            context.startActivity(getIntent(context, configuredFlags))
        }.recoverCatching { e ->
            if (configuredFlags == defaultFlags) {
                throw e
            }
            context.startActivity(getIntent(context, defaultFlags))
        }
    }

    private fun maxBackgroundAgeMs(): Long {
        // Zero selects DEFAULT_MAX_BACKGROUND_AGE_MS; any other value is used as it is, so a
        // negative limit rejects every display that has a hidden timestamp.
        return sessionRepository.featureFlags.recoverFullscreenDisplayMaxBackgroundAgeMs
            .takeIf { it != 0 }?.toLong() ?: DEFAULT_MAX_BACKGROUND_AGE_MS
    }

    companion object {
        const val DEFAULT_MAX_BACKGROUND_AGE_MS: Long = 30_000L
        const val EXTRA_RECOVERY_REATTACH = "isRecoveryReattach"
        /**
         * Applied separately to the foreground wait and the DisplayReady wait, so one recovery
         * attempt can take about ten seconds.
         */
        private const val RECOVERY_TIMEOUT_MS: Long = 5_000L
    }
}
