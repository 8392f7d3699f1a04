/*
 * Checks how deep links and call-to-action links are parsed and routed. The first test opens
 * MainActivity with a VIEW intent and follows it into the native detail screen or into
 * WebTitleActivity. The second test calls the AppLinks parsing helpers directly. It then calls
 * action() and handle() on a set-up MainActivity and reads each started intent with
 * nextStartedActivity.
 */
package com.sellania.mobile

import android.content.Intent
import android.net.Uri
import android.webkit.WebView
import com.nortano.app.MainActivity
import com.nortano.app.domain.model.MediaItem
import com.sellania.movies.tv.R
import com.sellania.stubserver.StubBackend
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Deep links and CTA links (AppLinks) and the in-app web title page. */
@RunWith(RobolectricTestRunner::class)
class AppLinksTest {
    /**
     * The rule serves the web-title lookup that sends a link either to a native screen or to the
     * web page.
     */
    @get:Rule val backend = StubBackend()
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link))

    @Test
    fun aTitleLinkOpensTheNativeDetailAndAnUnknownTitleItsWebPage() {
        val c = Robolectric.buildActivity(MainActivity::class.java, view("movieviraltry://movie/1001")).setup()
        val a = c.get()
        // The link for title 1001 goes through the web-title GET, and the detail destination gets
        // the title as its media argument.
        backend.until("native detail") { a.Y.currentDestination?.id == R.id.detail }
        assertEquals(MediaItem("1001", "Iron Harbor", "MOVIE"), a.Y.currentBackStackEntry!!.arguments!!.getSerializable("media"))
        assertTrue("GET /api/v1/onstream-client/web-title/1001" in backend.server.served)
        // A title the backend does not know opens WebTitleActivity with the link in its url extra
        // instead.
        c.newIntent(view("https://web.example/watch/999"))
        backend.until("web page") { shadowOf(a).peekNextStartedActivity() != null }
        val web = shadowOf(a).nextStartedActivity
        assertEquals(WebTitleActivity::class.java.name, web.component!!.className)
        assertEquals("https://web.example/watch/999", web.getStringExtra("url"))
        val page = Robolectric.buildActivity(WebTitleActivity::class.java, web).setup().get()
        val webView = page.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        assertEquals("https://web.example/watch/999", shadowOf(webView).lastLoadedUrl)
        // A plain http url is refused, and the activity is already finishing after setup.
        assertTrue(Robolectric.buildActivity(WebTitleActivity::class.java, Intent().putExtra("url", "http://web.example/watch/1")).setup().get().isFinishing)
    }

    @Test
    fun linkRulesAndRouting() {
        fun u(s: String) = Uri.parse(s)
        // Invite codes are read from the https web host or from the app scheme. Another host, user
        // info, an explicit port, a short code or plain http all give null.
        assertEquals("ABCD12", AppLinks.inviteCode(u("https://web.example/invite/ABCD12")))
        assertEquals("ABCD12", AppLinks.inviteCode(u("movieviraltry://invite/ABCD12")))
        for (bad in listOf("https://evil.example/invite/ABCD12", "https://x@web.example/invite/ABCD12", "https://web.example:8443/invite/ABCD12", "https://web.example/invite/AB", "http://web.example/invite/ABCD12"))
            assertNull(bad, AppLinks.inviteCode(u(bad)))
        // titlePath keeps only movie or series paths with a single id without a leading zero.
        // Extra segments or other kinds give null.
        assertEquals("/movie/12", AppLinks.titlePath(u("https://web.example/movie/12")))
        assertEquals("/series/7", AppLinks.titlePath(u("movieviraltry://series/7")))
        for (bad in listOf("https://web.example/movie/012", "https://web.example/actor/12", "movieviraltry://movie/12/3"))
            assertNull(bad, AppLinks.titlePath(u(bad)))
        // label prefers the CTA text. With only a deep link, it uses a name taken from the link's
        // target.
        assertEquals("Go", AppLinks.label(JSONObject("""{"button":true,"cta":{"text":"Go"}}""")))
        assertEquals("Open Rewards", AppLinks.label(JSONObject("""{"deepLink":"movieviraltry://rewards"}""")))

        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun next() = shadowOf(a).nextStartedActivity
        // The wallet link opens AccountActivity on its wallet page. Title links re-enter as
        // SINGLE_TOP VIEW intents. open?url= unwraps an https url but returns false for http.
        assertTrue(AppLinks.action(a, "movieviraltry://wallet"))
        next().let { assertEquals(AccountActivity::class.java.name, it.component!!.className); assertEquals("wallet", it.getStringExtra("sellania_page")) }
        assertTrue(AppLinks.action(a, "movieviraltry://movie/1001"))
        next().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(u("movieviraltry://movie/1001"), it.data); assertTrue(it.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP != 0) }
        assertTrue(AppLinks.action(a, "movieviraltry://open?url=" + Uri.encode("https://movies.example/help")))
        assertEquals(u("https://movies.example/help"), next().data)
        assertFalse(AppLinks.action(a, "movieviraltry://open?url=" + Uri.encode("http://movies.example/help")))

        // handle sends invites to PremiumActivity with the code, and unmatched web titles to the
        // web page with the whole url, query included. The downloads link is changed in place: the
        // tab extra is set and the data removed.
        AppLinks.handle(a, view("https://web.example/invite/ABCD12"))
        next().let { assertEquals(PremiumActivity::class.java.name, it.component!!.className); assertEquals("ABCD12", it.getStringExtra("sellania_invite_code")) }
        AppLinks.handle(a, view("https://web.example/series/7?s=2"))
        assertEquals("https://web.example/series/7?s=2", next().getStringExtra("url"))
        val downloads = view("movieviraltry://downloads")
        AppLinks.handle(a, downloads)
        assertEquals("downloads", downloads.getStringExtra("extra_tab"))
        assertNull(downloads.data)
    }
}
