/*
 * These Robolectric tests cover the account code against the StubBackend rule's server. They
 * exercise Google and device-code sign-in in AccountActivity, token renewal and guest
 * re-registration in Api, the polling states, the account pages, the QR login scanner and the Me
 * tab. approve plays the website's part by minting an ID token through the shadowed Google sign-in
 * client and posting it to the verification link. Assertions read the shown TextViews found by
 * walking the view tree, and the request lines the server recorded in served, which some tests
 * clear first. Api keeps its tokens in the sellania_account preferences, so tests edit those
 * entries to stage stale, revoked or foreign credentials.
 */
package com.sellania.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSurfaceView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.auth.ApiClient
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.auth.api.identity.SignInClient
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** A camera preview surface that exists (Robolectric's holder has none). */
@Implements(SurfaceView::class)
class LiveSurfaceView : ShadowSurfaceView() {
    /**
     * The holder returns one Surface backed by a real SurfaceTexture on every getHolder call, so
     * preview code finds a surface.
     */
    private val live = object : FakeSurfaceHolder() { val s = Surface(SurfaceTexture(false)); override fun getSurface() = s }
    @Implementation override fun getHolder(): SurfaceHolder = live
}

@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val backend = StubBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    private val api get() = Api.get(app)
    private val prefs get() = app.getSharedPreferences("sellania_account", Context.MODE_PRIVATE)
    private val served get() = backend.server.served

    private fun open(page: String? = null): AccountActivity = Robolectric.buildActivity(AccountActivity::class.java,
        Intent(app, AccountActivity::class.java).putExtra("sellania_page", page)).setup().get()
    /**
     * This collects v and all its descendants depth-first, each parent before its children.
     */
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    /**
     * Only shown TextViews count, so text inside hidden or gone branches is left out.
     */
    private fun texts(a: Activity) = all(a.window.decorView).filter { it is TextView && it.isShown }.map { (it as TextView).text.toString() }
    /**
     * This clicks the first TextView in tree order whose text equals label, and throws if none
     * matches.
     */
    private fun tap(a: Activity, label: String) { all(a.window.decorView).first { it is TextView && it.text.toString() == label }.performClick() }
    /**
     * This keeps the recorded request lines that end in any of the given paths, in server order.
     */
    private fun ours(vararg paths: String) = served.filter { s -> paths.any { s.endsWith(it) } }

    /** The website's side of device sign-in: a Google account approves the code in the verification link. */
    private fun approve(link: String, who: Array<String>) {
        // The static account is set only long enough for the credential call to mint a token for
        // it, then cleared so that later sign-in attempts find none.
        SignInClient.account = who
        val idToken = Identity.getSignInClient(Robolectric.buildActivity(Activity::class.java).get()).getSignInCredentialFromIntent(Intent()).googleIdToken
        SignInClient.account = null
        // The link goes through ApiClient.host before connecting, and the POST carries the token
        // as JSON and must be accepted with 200.
        val c = URL(ApiClient.host(link)).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.outputStream.use { it.write("{\"idToken\":\"$idToken\"}".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    @Test
    fun googleSignInCarriesTheGuestShowsTheProfileAndSignOutEndsTheSession() {
        val a = open()
        tap(a, "Sign in with Google")
        // With no account set, the button shows the unavailable message instead of starting
        // sign-in.
        backend.until("no Google account") { texts(a).contains("Google sign-in is unavailable on this device. You can continue through the website.") }
        SignInClient.account = arrayOf("ann@mail.test", "Ann Reader")
        // This taps the button and then delivers the given result code to the intent-sender
        // request that the tap started.
        val choose = { result: Int ->
            tap(a, "Sign in with Google"); shadowOf(Looper.getMainLooper()).idle()
            shadowOf(a).callOnActivityResult(shadowOf(a).lastIntentSenderRequest.requestCode, result, Intent()); shadowOf(Looper.getMainLooper()).idle()
        }
        choose(Activity.RESULT_CANCELED)
        assertTrue(texts(a).contains("Google sign-in cancelled."))
        choose(Activity.RESULT_OK)
        backend.until("signed in") { texts(a).containsAll(listOf("Your account is connected.", "Ann Reader", "ann@mail.test")) }
        // Sign-in registers a guest, posts the Google token and then carries the guest over, after
        // which no guest session remains.
        assertEquals(listOf("POST /api/v1/app/register", "POST /api/v1/auth/google", "POST /api/v1/onstream-client/guest-carry"),
            ours("register", "google", "guest-carry"))
        assertTrue(api.signedIn()); assertFalse(api.hasGuestSession())
        // The refresh token is kept so that, after sign-out, restoring it shows the server ended
        // that session.
        val refresh = api.sessionKey()
        tap(a, "Sign out")
        backend.until("signed out") { texts(a).contains("Signed out.") }
        assertFalse(api.signedIn())
        assertTrue(texts(a).contains("Sign in with Google"))
        // The server ended that session: its refresh token no longer renews.
        prefs.edit().putString("refresh", refresh).putString("access", "gone").apply()
        // The stale access token forces a refresh with the kept refresh token, which fails, so the
        // call throws with status 401.
        assertEquals(401, assertThrows(Api.HttpError::class.java) { api.call("/app/me", null) }.status)
    }

    @Test
    fun websiteSignInShowsTheCodeAndConnectsOnceTheWebsiteApproves() {
        val a = open()
        tap(a, "Sign in through Flickbox website")
        backend.until("code shown") { texts(a).contains("Scan the code with your phone to sign in.") }
        val link = api.challengeUrl()
        // safeUrl must accept the challenge link.
        assertTrue(AccountLink.safeUrl(link))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        approve(link, arrayOf("bo@mail.test", "Bo"))
        // Advancing the looper five seconds lets the screen's scheduled work run after the
        // approval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        backend.until("connected") { texts(a).contains("Your account is connected.") && texts(a).contains("Bo") }
        assertTrue(api.signedIn()); assertFalse(api.hasChallenge())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // The code dialog closes by itself once the account is connected.
        assertFalse(dialog.isShowing)
    }

    @Test
    fun aRejectedTokenIsRenewedOnceThenTheCallRetried() {
        // begin, approve and one poll give a signed-in session without opening any screen.
        api.begin()
        approve(api.challengeUrl(), arrayOf("cy@mail.test", "Cy"))
        api.poll()
        prefs.edit().putString("access", "acc-stale").apply()
        served.clear()
        assertEquals("Cy", api.call("/app/me", null).getJSONObject("user").getString("displayName"))
        // A stale access token costs one refresh and one retry: the call, the refresh, then the
        // same call again.
        assertEquals(listOf("GET /api/v1/app/me", "POST /api/v1/auth/refresh", "GET /api/v1/app/me"), served.toList())
        // A refresh token the server no longer knows: one refresh, then the session is cleared.
        prefs.edit().putString("access", "acc-stale").putString("refresh", "ref-revoked").apply()
        served.clear()
        assertEquals(401, assertThrows(Api.HttpError::class.java) { api.call("/app/me", null) }.status)
        // With a revoked refresh token the failed refresh is not followed by a retry, and the
        // stored session is cleared.
        assertEquals(listOf("GET /api/v1/app/me", "POST /api/v1/auth/refresh"), served.toList())
        assertFalse(api.signedIn())
        // A rejected guest token is replaced by one new registration.
        prefs.edit().putString("guestToken", "gst-stale").apply()
        served.clear()
        assertTrue(api.call("/onstream-client/android-config", null).getBoolean("websiteSignIn"))
        // A stale guest token is handled the same way, with a new registration in place of a
        // refresh.
        assertEquals(listOf("GET /api/v1/onstream-client/android-config", "POST /api/v1/app/register", "GET /api/v1/onstream-client/android-config"), served.toList())
        assertTrue(api.hasGuestSession() && prefs.getString("guestToken", "") != "gst-stale")
    }

    @Test
    fun deviceCodePollingStates() {
        // With no challenge begun, poll reports EXPIRED without contacting the server.
        assertEquals("EXPIRED", api.poll().getString("status"))
        assertTrue(ours("/poll").isEmpty())
        api.begin()
        assertEquals("PENDING", api.poll().getString("status"))
        assertEquals("PENDING", api.poll().getString("status")) // polled too soon: the server's 429 reads as pending
        assertTrue(api.hasChallenge())
        approve(api.challengeUrl(), arrayOf("di@mail.test", "Di"))
        // The pause spaces this poll from the previous one, which the server answered as too soon.
        Thread.sleep(1000)
        assertEquals("SIGNED_IN", api.poll().getString("status"))
        assertTrue(api.signedIn()); assertFalse(api.hasChallenge())
        // Three polls reached the server: the two pending ones and the signed-in one, while the
        // first poll sent nothing.
        assertEquals(3, ours("/poll").size)
        api.signOut()
        // A poll with another device's secret is refused and ends the challenge.
        api.begin()
        // A replaced poll secret makes the server answer 403, which both throws and clears the
        // challenge.
        prefs.edit().putString("poll", "sec-other").apply()
        assertEquals(403, assertThrows(Api.HttpError::class.java) { api.poll() }.status)
        assertFalse(api.hasChallenge())
        // cancel ends a fresh challenge and sends exactly one cancel request.
        api.begin(); api.cancel()
        assertFalse(api.hasChallenge())
        assertEquals(1, ours("/cancel").size)
    }

    @Test
    fun accountPagesShowTheirServerData() {
        api.begin(); approve(api.challengeUrl(), arrayOf("ed@mail.test", "Ed")); api.poll()
        served.clear()
        val pages = mapOf("wallet" to "Wallet", "rewards" to "Rewards", "notifications" to "Notifications", "updates" to "App updates", "diagnostics" to "Ad diagnostics")
        for ((page, title) in pages) {
            val a = open(page)
            assertTrue(page, texts(a).contains(title))
        }
        // The pages load asynchronously, so the test waits for at least two wallet or config
        // requests.
        backend.until("pages asked the server") { ours("/app/wallet", "/android-config").size >= 2 }
        val d = open("diagnostics")
        // The diagnostics page shows Loading… until its data arrives.
        backend.until("diagnostics") { !texts(d).contains("Loading…") }
        assertTrue(texts(open("updates")).any { it.startsWith("Installed version ") })
    }

    @Test
    @Config(shadows = [LiveSurfaceView::class])
    fun qrScannerReturnsOnlyALoginLinkItReads() {
        assertEquals("Camera permission is off. You can paste the login link from your account.",
            Robolectric.buildActivity(DeviceQrScanner::class.java).setup().get().also { it.onRequestPermissionsResult(1, arrayOf(), intArrayOf()) }
                .let { texts(it).last() })
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(DeviceQrScanner::class.java).setup().get()
        // camera is a private field of the scanner and is read by reflection so that preview
        // frames can be pushed to it.
        val camera = DeviceQrScanner::class.java.getDeclaredField("camera").apply { isAccessible = true }.get(a) as Camera
        fun frame(text: String): ByteArray {
            val size = camera.parameters.previewSize
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160)
            // The frame is width times height times 3/2 bytes, a YUV 4:2:0 size. The luminance
            // part holds the 160 by 160 code offset 20 pixels from the corner, with dark modules
            // as 0 and everything else as -1, and the chroma part is all -1.
            return ByteArray(size.width * size.height * 3 / 2) { i -> val x = i % size.width - 20; val y = i / size.width - 20
                if (i < size.width * size.height && x in 0 until 160 && y in 0 until 160 && code[x, y]) 0 else -1 }
        }
        // A readable code that is not a login link is refused with a message, and the scanner
        // stays open.
        shadowOf(camera).invokePreviewCallback(frame("https://example.com/login/device"))
        backend.until("other code refused") { texts(a).contains("Scan a Cinebox Web or TV login QR code.") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val link = "https://signin.flickbox.example/login/device?code=AB12CD34"
        shadowOf(camera).invokePreviewCallback(frame(link))
        // A login link finishes the scanner with RESULT_OK and returns the link in the qr extra.
        backend.until("login code read") { a.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(link, shadowOf(a).resultIntent.getStringExtra("qr"))
    }

    @Test
    fun meShowsTheSignedInProfileAndSharesTheApp() {
        api.begin(); approve(api.challengeUrl(), arrayOf("fay@mail.test", "Fay")); api.poll()
        val a = Robolectric.buildActivity(com.nortano.app.MainActivity::class.java).setup().get()
        a.Y.navigate(com.sellania.movies.tv.R.id.me); shadowOf(Looper.getMainLooper()).idle()
        backend.until("profile") { texts(a).containsAll(listOf("Fay", "fay@mail.test", "Account")) }
        // The signed-in start checked in: the app open, then the reward session.
        backend.until("check-in") { ours("/app/reward-session").isNotEmpty() }
        // The signed-in start posts the app open before the reward session, one request each.
        assertEquals(listOf("POST /api/v1/app/open", "POST /api/v1/app/reward-session"), ours("/app/open", "/app/reward-session"))
        // share starts a chooser that wraps an intent whose text is the given message.
        AccountActivity.share(a, "Watch with me", "Share app")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT) == "Watch with me")
    }
}
