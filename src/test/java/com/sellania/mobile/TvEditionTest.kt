/*
 * Tests the TV layout of MainActivity against the local backend. It covers the landscape home with
 * its tagged top bar, the hero band of banner thumbnails, the QR sign-in card, the detail page's
 * player-and-details row and the premium gate. Views are found by tag or by walking the decor view
 * tree, and navigation is checked by destination id. Loads that finish in the background are
 * awaited with backend.until. idle() advances the main looper's clock so posted UI work runs
 * without real waiting.
 */
package com.sellania.mobile

import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.navigation.fragment.NavHostFragment
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.MediaItem
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import detail.DetailArgsBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The TV edition, on for this app's package: home, hero band, QR sign-in card, premium gate, title page. */
@RunWith(RobolectricTestRunner::class)
class TvEditionTest {
    @get:Rule val backend = StubBackend()
    /**
     * Moves the main looper's clock ahead by ms and runs everything that comes due.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * setup() takes MainActivity through create, start and resume.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * Returns the first TextView whose whole text equals t, or null. Partial matches do not count.
     */
    private fun text(a: MainActivity, t: String) = all(a.window.decorView).firstOrNull { it is TextView && it.text.toString() == t }

    @Test
    fun tvHomeIsLandscapeWithTheTvTopBarInsteadOfTheBottomBar() {
        val a = start()
        idle(600)
        // The TV home asks for landscape and hides the bottom navigation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bottom_nav)!!.visibility)
        val offer = a.window.decorView.findViewWithTag<TextView>("tv-top-bar")
        assertEquals("🎁  Get FREE Premium", offer.text.toString())
        // The header buttons are siblings of the offer inside its LinearLayout and are found by
        // content description.
        val header = offer.parent as LinearLayout
        fun button(name: String) = all(header).first { it.contentDescription == name }
        // The focused control wears the gold ring.
        button("Downloads").run { isFocusableInTouchMode = true; assertTrue(requestFocus()) }; idle(50)
        assertNotNull(button("Downloads").foreground)
        // Each tap is followed by a short idle, so the navigation runs before the destination is
        // read.
        button("Downloads").performClick(); idle(100)
        assertEquals(R.id.downloads, a.Y.currentDestination!!.id)
        button("Me").performClick(); idle(100)
        assertEquals(R.id.me, a.Y.currentDestination!!.id)
        offer.performClick()
        // The offer starts PremiumActivity instead of moving to a destination inside MainActivity.
        assertEquals(PremiumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun theHeroBandShowsTheBannerTitlesWithTheirPostersAndAThumbnailOpensItsTitle() {
        val a = start()
        // Waits until the tagged hero panel exists and its first child, the banner title, has
        // text.
        backend.until("hero band") { a.window.decorView.findViewWithTag<ViewGroup>("tv-hero")?.let { (it.getChildAt(0) as TextView).text.isNotEmpty() } == true }
        val panel = a.window.decorView.findViewWithTag<ViewGroup>("tv-hero")
        // The fourth child of the panel holds the thumbnail cells. From one to six are accepted.
        val thumbs = panel.getChildAt(3) as ViewGroup
        assertTrue(thumbs.childCount in 1..6)
        // The band shows the banner that the carousel stands on, one of the thumbnails.
        assertTrue((panel.getChildAt(0) as TextView).text in (0 until thumbs.childCount).map { thumbs.getChildAt(it).contentDescription })
        // Each cell gets its poster from the server's https artwork link.
        backend.until("thumbnail posters") { (0 until thumbs.childCount).all { ((thumbs.getChildAt(it) as ViewGroup).getChildAt(0) as ImageView).drawable != null } }

        // Tapping the second thumbnail opens the detail destination. Its media argument carries
        // the same title as that cell's description.
        thumbs.getChildAt(1).performClick(); idle(100)
        assertEquals(R.id.detail, a.Y.currentDestination!!.id)
        assertEquals(thumbs.getChildAt(1).contentDescription, (a.Y.currentBackStackEntry!!.arguments!!.getSerializable("media") as MediaItem).title)
    }

    @Test
    fun theQrSignInCardSignsTheTvInOnceThePhoneApproves() {
        // Unlike start(), this also reports window focus to the activity before the card is
        // opened.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true).get()
        // The tagged QR card is shown on the Me destination.
        a.Y.navigate(R.id.me); idle(300)
        val card = a.window.decorView.findViewWithTag<ViewGroup>("sellania-tv-login")
        // The card's waiting text shows that a code is out and pending approval.
        backend.until("code") { text(a, "Waiting for approval…") != null }
        val api = Api.get(a)
        // The challenge URL must pass AccountLink.safeUrl, and its code parameter is the one
        // approved below.
        assertTrue(AccountLink.safeUrl(api.challengeUrl()))
        // The phone signs in on the website and approves the code the TV shows.
        val code = android.net.Uri.parse(api.challengeUrl()).getQueryParameter("code")!!
        // Only the middle part of the dotted token carries data: base64url-encoded JSON with an
        // email and a name.
        val idToken = "h." + java.util.Base64.getUrlEncoder().encodeToString("""{"email":"tv@example.com","name":"TV Viewer"}""".toByteArray()) + ".s"
        (URL(backend.server.url() + "/login/device?code=$code").openConnection() as HttpURLConnection).run {
            requestMethod = "POST"; doOutput = true; setRequestProperty("Content-Type", "application/json")
            outputStream.use { it.write("""{"idToken":"$idToken"}""".toByteArray()) }
            assertEquals(200, responseCode); disconnect()
        }
        // The stand-in answers a poll sent within 1 s (real time, pollMillis) of the last one with 429; the looper's 5 s tick waits no real time.
        Thread.sleep(1_000); idle(5_100)
        // Sign-in counts only when the api reports it and the card has been hidden.
        backend.until("signed in") { api.signedIn() && card.visibility == View.GONE }
        assertEquals("Your SellaNia account is connected.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theTitlePageSetsThePlayerBesideItsDetailsWithBigButtons() {
        val a = start()
        val nav = (a.supportFragmentManager.findFragmentById(R.id.nav_host) as NavHostFragment).navController
        // Navigates straight to the detail destination with arguments built for one movie.
        nav.navigate(R.id.detail, DetailArgsBuilder.argsFor(MediaItem("1001", "Iron Harbor", "MOVIE")))
        // The tagged row appears only after the title has loaded, so it is awaited before being
        // read.
        backend.until("tv title row") { a.window.decorView.findViewWithTag<View>("tv-title-row") != null }
        val row = a.window.decorView.findViewWithTag<LinearLayout>("tv-title-row")
        // The row's second child holds the details and the play button. The first child holds the
        // player.
        val side = row.getChildAt(1) as ViewGroup
        val texts = all(side).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(texts.containsAll(listOf("Iron Harbor", "▶   Play in Full Screen")))
        // Example: on a 1000-pixel-wide screen the player is 520 pixels wide, since 52% of the
        // width is rounded to a whole pixel.
        assertEquals(Math.round(a.resources.displayMetrics.widthPixels * 0.52f), row.getChildAt(0).layoutParams.width)
    }

    @Test
    fun thePremiumGateClosesATitleOnTvAndOffersSignIn() {
        // Sets tvNeedsPremium in the catalog data the server returns, before the activity starts,
        // so the app finds it from its first request.
        backend.server.catalog.data.getAsJsonObject("host").getAsJsonObject("premium").addProperty("tvNeedsPremium", true)
        val a = start()
        a.Y.navigate(R.id.detail, DetailArgsBuilder.argsFor(MediaItem("1001", "Iron Harbor", "MOVIE")))
        // Returns a showing dialog that contains the exact text "Premium on TV", or null.
        fun gate() = ShadowDialog.getShownDialogs().firstOrNull { it.isShowing && all(it.window!!.decorView).any { v -> v is TextView && v.text.toString() == "Premium on TV" } }
        // The gate both sends the app back to the home destination and shows its dialog, so both
        // are awaited together.
        backend.until("gate") { a.Y.currentDestination?.id == R.id.home && gate() != null }
        all(gate()!!.window!!.decorView).first { it is TextView && it.text.toString() == "Sign in" }.performClick(); idle(100)
        // Sign in opens AccountActivity with its page extra set to account.
        shadowOf(a).nextStartedActivity.let { assertEquals(AccountActivity::class.java.name, it.component!!.className); assertEquals("account", it.getStringExtra("sellania_page")) }
    }
}
