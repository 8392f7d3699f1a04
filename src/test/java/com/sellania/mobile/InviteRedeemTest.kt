/*
 * Drives the invite-redeem dialog and the pending-code store inside a Robolectric MainActivity.
 * The dialog test puts text on the clipboard, taps buttons by their label, and reads back both the
 * code cells and the status text. The store test passes inputs to Invites.remember and reads the
 * result from Invites.pending.
 */
package com.sellania.mobile

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.nortano.app.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.auth.AppInfo
import com.nortano.app.data.local.CoinRewards
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InviteRedeemTest {
    // Each start fills the process-wide holders; empty them as a new process has them.
    @After fun asNewProcess() { CoinRewards.prefs = null; AppInfo.clientInfo = null }

    /**
     * Flattens a view tree depth-first, root first, so a dialog's decor view yields every
     * descendant for the text and type searches.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()

    @Test
    fun redeemDialogChecksTheCodeTakenFromAPastedLink() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        MemberCard.redeemDialog(activity, null)
        shadowOf(Looper.getMainLooper()).idle()
        // The list is taken only once, so the later text checks can only find status lines that
        // were already in the dialog when it opened and whose text changed afterwards.
        val views = all(ShadowDialog.getLatestDialog().window!!.decorView)
        fun tap(text: String) = views.first { it is TextView && it.text.toString() == text }.performClick()
        val cells = views.filterIsInstance<EditText>()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        clipboard.setPrimaryClip(ClipData.newPlainText("", "Join me https://web.example/invite/abc1234"))
        tap("Paste code or invite link")
        // The lower-case token from the link is upper-cased across the cells, so abc1234 becomes
        // ABC1234.
        assertEquals("ABC1234", cells.joinToString("") { it.text })
        clipboard.setPrimaryClip(ClipData.newPlainText("", "https://web.example/referral/ABCDEFGH"))
        tap("Paste code or invite link")
        // A /referral/ link is read as well, and its eight-letter token is confirmed in a status
        // line instead of being checked through the cells.
        assertTrue(views.any { it is TextView && it.text.toString() == "Code pasted: ABCDEFGH" })
        // Apply checks the token taken from the paste, not the whole clipboard text.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "#A1#"))
        tap("Paste code or invite link")
        tap("Apply Code")
        assertTrue(views.any { it is TextView && it.text.toString() == "Enter the full invite code." })
        // Typing in a cell drops the pasted token, so Apply checks the typed code.
        cells[6].setText("5")
        tap("Apply Code")
        assertTrue(views.any { it is TextView && it.text.toString() == "Checking your code…" })
    }

    @Test
    fun onlyWellFormedCodesAreRemembered() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Invites.remember(activity, "ab1", "manual")
        Invites.remember(activity, "https://web.example/invite/ABCD123", "link")
        // Neither a three-character code nor a whole link is kept, so pending stays empty.
        assertEquals("", Invites.pending(activity))
        Invites.remember(activity, "AB_cd-12", "link")
        // Case, underscore and hyphen are all kept exactly as given.
        assertEquals("AB_cd-12", Invites.pending(activity))
        // A 33-character code is refused, and the code kept earlier stays pending.
        Invites.remember(activity, "x".repeat(33), "manual")
        assertEquals("AB_cd-12", Invites.pending(activity))
    }
}
