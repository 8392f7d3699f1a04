/*
 * Drives the support screen through one whole request. It starts at the empty list, files a
 * Downloads request with a screenshot from the picker, and reaches the reply thread. From there it
 * sends a reply, closes the request, rates it four stars and returns to the list, where the
 * request shows as Closed. Views are found by walking the decor view tree, matching text, content
 * description or hint. Each step that depends on the server waits through backend.until until the
 * expected text appears.
 */
package com.sellania.mobile

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SupportTest {
    @get:Rule val backend = StubBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var screen: SupportActivity

    /**
     * Returns a view and all its descendants, depth first. Each helper calls it afresh, so views
     * added since the last call are seen.
     */
    private fun views(v: View = screen.window.decorView): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    private fun shown(text: String) = views().any { it is TextView && it.text.toString() == text }
    /**
     * Matches on text or content description, so controls without text can be tapped by
     * description. first() throws if nothing matches.
     */
    private fun tap(text: String) = views().first { it is TextView && (it.text.toString() == text || it.contentDescription == text) }.performClick()
    /**
     * Matches on the start of the hint, so a hint with more text after the given words still
     * matches.
     */
    private fun field(hint: String) = views().first { it is EditText && it.hint.toString().startsWith(hint) } as EditText

    @Test
    fun newRequestWithAScreenshotThenReplyCloseAndRate() {
        screen = Robolectric.buildActivity(SupportActivity::class.java).setup().get()
        backend.until("empty list") { shown("You haven't sent any requests yet.") }
        tap("New request")
        tap("Downloads")
        field("Short summary").setText("Stuck at 99%")
        field("Tell us what happened").setText("The download stops near the end.")
        tap("Add screenshot")
        // Takes the picker launched for a result. It is answered below with a 320×200 PNG written
        // to the cache directory.
        val picker = shadowOf(screen).nextStartedActivityForResult
        val png = File(app.cacheDir, "shot.png").apply {
            outputStream().use { Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // Returns the file URI as the result data with RESULT_OK, as a picker would.
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        backend.until("screenshot") { shown("Screenshot added") }
        tap("Send request")
        backend.until("conversation") { shown("Our team replied. Write below if you need more help.") }
        // The screenshot shows in the conversation once some file under support/attachments/ has
        // been requested from the server.
        backend.until("screenshot sent") { backend.server.served.any { it.startsWith("GET /api/v1/onstream-client/support/attachments/") } }
        field("Write").setText("It still stops.")
        tap("Send")
        backend.until("reply") { shown("It still stops.") && shown("Our team will reply here. We'll send you a notification.") }
        tap("Close this request")
        // Confirms the close through the positive button of the most recently shown AlertDialog.
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        backend.until("closed") { shown("This request is closed. Send a message below to reopen it.") }
        tap("4 stars")
        backend.until("rated") { shown("Thanks for your feedback") }
        screen.onBackPressed()
        backend.until("list") { shown("Your requests") && shown("Stuck at 99%") }
        // The request's row in the list shows its closed status.
        assertTrue(shown("Closed"))
    }
}
