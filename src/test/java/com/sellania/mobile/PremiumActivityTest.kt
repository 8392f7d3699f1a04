/*
 * Opens PremiumActivity the way the app does, through PremiumActivity.open from MainActivity, and
 * checks its invite, membership-tier and coin-plan sections against the StubBackend server. A
 * guest is sent to sign-in, while a signed-in user claims a tier and spends coins until the wallet
 * runs short. The redeem form and invite links are checked for local validation, server refusals
 * and a single redeem.
 */
package com.sellania.mobile

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.nortano.app.MainActivity
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PremiumActivityTest {
    @get:Rule val backend = StubBackend()

    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun texts(v: View) = all(v).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Taps the first TextView, buttons included, whose text matches exactly.
     */
    private fun tap(v: View, text: String) = all(v).first { it is TextView && it.text.toString() == text }.performClick()
    private fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView

    /** Opens the page the way the app does (PremiumActivity.open from a screen) and waits for its sections. */
    private fun open(code: String?, signedIn: Boolean = false, ready: String = "Your friends"): Pair<ActivityController<PremiumActivity>, View> {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Signing in is simulated by writing access and refresh tokens into sellania_account
        // before the page opens.
        if (signedIn) main.getSharedPreferences("sellania_account", Context.MODE_PRIVATE).edit().putString("access", "account-1").putString("refresh", "refresh-1").commit()
        PremiumActivity.open(main, code)
        // The started intent is read back, must carry the code, and is then used to build the page
        // itself.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(code, intent.getStringExtra("sellania_invite_code"))
        val page = Robolectric.buildActivity(PremiumActivity::class.java, intent).setup()
        val root = page.get().window.decorView
        // ready names a text the page shows once loading ends, which can be the error state, as in
        // the last test.
        backend.until("premium page") { ready in texts(root) }
        return page to root
    }

    @Test
    fun guestSeesInvitesMembershipTiersAndCoinPlansAndIsSentToSignIn() {
        val (page, root) = open(null)
        val shown = texts(root)
        for (text in listOf("BASIC", "You're on Basic", "Invite week: double Premium days", "INV0001", "Two ways to get Premium", "From 200 coins  ›",
                "3 days Premium", "1 week Premium", "1 / 3 friends", "Premium Week", "🪙 200 coins", "Premium Month", "Sign in to activate",
                "Sign in to claim your invite rewards.", "Features & Benefits", "Have an invite code?", "Ana", "✓ Counted", "⏳ Waiting for day 2"))
            assertTrue(text, text in shown)
        // Premium Year is not offered to this guest.
        assertFalse("Premium Year" in shown)
        tap(root, "Claim")
        // A guest's Claim still reaches the server, which refuses it, and the refusal comes back
        // as a sign-in dialog.
        backend.until("claim refused") { ShadowDialog.getLatestDialog() != null }
        assertTrue("Sign in to claim Premium" in texts(dialog()))
        assertTrue("Sign in with Google to claim Premium." in texts(dialog()))
        tap(root, "Sign in to activate")
        val account = shadowOf(page.get()).nextStartedActivity
        // Sign in to activate leads to AccountActivity on its account page.
        assertEquals(AccountActivity::class.java.name, account.component!!.className)
        assertEquals("account", account.getStringExtra("sellania_page"))
        assertTrue("POST /api/v1/onstream-client/invites/claim" in backend.server.served)
    }

    @Test
    fun signedInClaimsATierThenSpendsCoinsOnAPlanUntilTheWalletIsShort() {
        val (page, root) = open(null, signedIn = true)
        tap(root, "Claim")
        backend.until("claimed") { "Invite Premium is active" in texts(root) }
        assertTrue("♛  PREMIUM" in texts(root))
        assertTrue("3 days of Premium unlocked!" in texts(dialog()))
        ShadowDialog.getLatestDialog().dismiss()
        // 300 start coins and 25 for the counted friend pay for the week (200) but not then the month (600).
        all(root).filterIsInstance<TextView>().first { it.text.toString() == "Upgrade with coins" }.performClick()
        assertTrue("Upgrade to Premium Week" in texts(dialog()))
        tap(dialog(), "Upgrade")
        backend.until("activated") { "✓  This plan is active" in texts(root) }
        assertEquals("Premium activated. Enjoy!", ShadowToast.getTextOfLatestToast())
        all(root).filterIsInstance<TextView>().first { it.text.toString() == "Upgrade with coins" }.performClick()
        tap(dialog(), "Upgrade")
        // The second purchase is refused with a toast, and the page stays open.
        backend.until("refused") { ShadowToast.getTextOfLatestToast() == "Your wallet has too few coins." }
        assertFalse(page.get().isFinishing)
    }

    @Test
    fun redeemFormChecksTheCodeThenRedeemsOnce() {
        val (_, root) = open(null)
        val input = all(root).filterIsInstance<EditText>().single()
        // A three-character code is stopped at the field with an error message.
        input.setText("ab1")
        tap(root, "Redeem")
        assertEquals("Enter a valid invite code.", input.error)
        input.setText("ZZZZ999")
        tap(root, "Redeem")
        // Well-formed codes go to the server, which answers unknown for ZZZZ999 and own code for
        // INV0001.
        backend.until("unknown code") { ShadowToast.getTextOfLatestToast() == "This invite code doesn't exist." }
        input.setText("INV0001")
        tap(root, "Redeem")
        backend.until("own code") { ShadowToast.getTextOfLatestToast() == "This is your own invite code." }
        input.setText("LEOFILM")
        tap(root, "Redeem")
        // A valid code shows the inviter's name and the welcome gift, and clears the pending code.
        backend.until("redeemed") { "Invited by Leo" in texts(root) }
        assertTrue("Welcome gift received: 3 days of Premium + 50 coins" in texts(root))
        // A guest's Premium days wait for sign-in; the welcome says so.
        assertTrue("You're invited! 🎉" in texts(dialog()))
        assertEquals("", Invites.pending(root.context))
    }

    @Test
    fun inviteLinkIsRedeemedOnceAndTheOwnLinkOnlyGivesATip() {
        // The code from the link is redeemed while the page opens, so the page counts as ready
        // once the inviter's name shows.
        val (page, root) = open("MAYA777", ready = "Invited by Maya")
        assertTrue("Welcome gift received: 3 days of Premium + 50 coins" in texts(root))
        val redeems = backend.server.served.count { it == "POST /api/v1/onstream-client/invites/redeem" }
        assertEquals(1, redeems)
        page.pause().resume()
        // After a pause and resume, the page still shows the inviter.
        backend.until("re-rendered") { "Invited by Maya" in texts(page.get().window.decorView) }
        // The user's own code in lower case is still recognised and only brings a share tip; the
        // redeem count stays unchanged across the resume and this intent.
        page.newIntent(Intent().putExtra("sellania_invite_code", "inv0001"))
        backend.until("tip") { ShadowToast.getTextOfLatestToast() == "This is your invite link. Share it with friends!" }
        assertEquals(redeems, backend.server.served.count { it == "POST /api/v1/onstream-client/invites/redeem" })
    }

    @Test
    fun unreachableServerShowsTheErrorAndTryAgainLoadsThePage() {
        // Binds a free loopback port and releases it at once, so the page is pointed at a port
        // where nothing listens.
        val dead = java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { it.localPort }
        // The sellania.backend property sets the server the page calls, and Try again reads it
        // again, which is how the retry reaches the StubBackend server.
        System.setProperty("sellania.backend", "http://127.0.0.1:$dead")
        val (_, root) = open(null, ready = "Try again")
        assertTrue("Could not reach the Streamly API. Try again." in texts(root))
        System.setProperty("sellania.backend", backend.server.url())
        tap(root, "Try again")
        backend.until("loaded") { "You're on Basic" in texts(root) }
        // A successful load removes the retry button.
        assertFalse("Try again" in texts(root))
    }
}
