/*
 * Exercises Invites against the StubBackend server. It covers redeeming a kept code on first
 * launch, the daily activity report, and carrying a guest's invite Premium across a Google
 * sign-in. It also covers the Me tab's member card, the banner cache, and reading a code from an
 * APK signing block. Assertions read the sellania_invites preferences, dialog text and the
 * server's log of served request lines, while waits go through backend.until with a named
 * condition.
 */
package com.sellania.mobile

import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.nortano.app.MainActivity
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneOffset

@RunWith(RobolectricTestRunner::class)
class InvitesTest {
    @get:Rule val backend = StubBackend()
    @get:Rule val folder = TemporaryFolder()

    // Invites.start runs once per process: leave its guard and ping clock as a new process has them.
    @After fun asNewProcess() = listOf("started" to false, "lastPing" to 0L).forEach { (name, value) ->
        Invites::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, value) }

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private fun texts(v: View): List<String> = (if (v is TextView) listOf(v.text.toString()) else emptyList()) +
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) } else emptyList()
    private fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
    private fun prefs() = app.getSharedPreferences("sellania_invites", Context.MODE_PRIVATE)
    /**
     * Counts how often the server logged a POST to one invites endpoint, matching the whole
     * request line.
     */
    private fun served(path: String) = backend.server.served.count { it == "POST /api/v1/onstream-client/invites/$path" }

    @Test
    fun firstLaunchRedeemsTheKeptCodeThenReportsActivityOnceADay() {
        // The code is kept before the activity starts, so the first launch finds a pending code to
        // redeem.
        Invites.remember(app, "MAYA777", "link")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // Three seconds of looper time let the launch's delayed invite work run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        backend.until("welcome") { ShadowDialog.getLatestDialog()?.let { "You're invited! 🎉" in texts(it.window!!.decorView) } == true }
        assertTrue("Maya invited you to Movies SellaNia" in texts(ShadowDialog.getLatestDialog().window!!.decorView))
        assertEquals("", Invites.pending(app))
        // A guest's invite Premium waits for sign-in; the redeemed invite is tracked until it counts.
        assertEquals(3, prefs().getInt("signInDays", 0))
        // Once the activity report has been sent, today's local date is stored as activityDay.
        backend.until("activity") { prefs().getString("activityDay", "") == LocalDate.now().toString() }
        assertTrue(prefs().getBoolean("tracking", false))
        assertEquals(30, prefs().getInt("verifyMinutes", 0))
        // A second ping on the same day adds no activity request, and the kept code was redeemed
        // exactly once.
        val pings = served("activity")
        Invites.ping(app, Api.get(app))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(pings, served("activity"))
        assertEquals(1, served("redeem"))
    }

    @Test
    fun afterSignInTheHeldInvitePremiumStartsAndIsCelebrated() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val api = Api.get(activity)
        var redeemed: org.json.JSONObject? = null
        // api.run hands the redeem result to its callback, which records it and passes it to
        // Invites.joined; the redeem leaves signInDays at 3.
        api.run({ Invites.redeem(api, "LEOFILM", "manual") }) { value, _ -> redeemed = value; Invites.joined(activity, value) }
        backend.until("redeemed") { redeemed != null }
        assertEquals(3, prefs().getInt("signInDays", 0))
        // Google sign-in through the server, which carries the guest's invite over.
        com.google.android.gms.auth.api.identity.SignInClient.account = arrayOf("ann@mail.test", "Ann")
        // With the account set just above, the sign-in client yields an ID token from an empty
        // intent.
        val idToken = com.google.android.gms.auth.api.identity.Identity.getSignInClient(activity).getSignInCredentialFromIntent(android.content.Intent()).googleIdToken
        // googleLogin runs on its own thread, and the test waits up to five seconds for it before
        // calling afterSignIn.
        Thread { api.googleLogin(idToken) }.apply { start(); join(5000) }
        Invites.afterSignIn(activity)
        // 1.6 seconds of looper time let the celebration dialog be posted; after that, signInDays
        // reads 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        backend.until("celebrated") { ShadowDialog.getLatestDialog()?.let { "Your invite Premium has started!" in texts(it.window!!.decorView) } == true }
        assertEquals(0, prefs().getInt("signInDays", -1))
    }

    @Test
    fun meShowsTheServersMembershipCardAndRedeemShowsItsOffer() {
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        a.Y.navigate(com.sellania.movies.tv.R.id.me)
        // Re-reads the tagged member card's texts on each call, and returns an empty list while
        // the card is absent.
        val card = { a.window.decorView.findViewWithTag<View>("sellania-member-card")?.let { texts(it) }.orEmpty() }
        backend.until("member card") { card().any { it.startsWith("🔗  ") } }
        // The server's plan for a guest and the session's invite code in its link.
        assertTrue(card().containsAll(listOf("SellaNia Free", "FREE")))
        assertTrue(card().any { Regex("🔗  streamly\\.example/invite/INV\\d{4}").matches(it) })
        var redeem = all(a.window.decorView).first { it is TextView && it.text.toString() == "Redeem Code" }
        // Climbs from the label to the first view, itself or an ancestor, that has a click
        // listener.
        while (!redeem.hasOnClickListeners()) redeem = redeem.parent as View
        redeem.performClick()
        assertTrue("You've been invited! Enter your invite code to unlock 3 days of Premium + 50 coins." in texts(ShadowDialog.getLatestDialog().window!!.decorView))
    }

    @Test
    fun bannerIsCachedForTenMinutesAndFallsBackToTheCacheWhenTheFetchFails() {
        val api = Api.get(app)
        val titles = mutableListOf<String?>()
        val banner = { Invites.banner(api) { value, _ -> titles += value?.optString("title") } }
        val fetches = { backend.server.served.count { it == "GET /api/v1/onstream-client/invites/banner" } }
        Invites.forgetBanner()
        banner()
        backend.until("banner") { titles.size == 1 }
        // Two more calls within ten minutes are answered without a fetch, giving three titles from
        // one GET.
        banner(); banner()
        assertEquals(listOf("Invite friends & get Premium free"), titles.distinct())
        assertEquals(1, fetches())
        // After ten minutes of looper time the next call fetches again, giving two GETs and four
        // titles.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10))
        banner()
        backend.until("refetched") { fetches() == 2 && titles.size == 4 }
        // With the server closed and the cache forgotten, the fetch fails, yet the callback still
        // receives the last title.
        backend.server.close()
        Invites.forgetBanner()
        banner()
        backend.until("fallback") { titles.size == 5 }
        assertEquals("Invite friends & get Premium free", titles.last())
    }

    @Test
    fun inviteCodeIsReadFromTheApkSigningBlock() {
        // Builds a file that holds a signing block with one ID-value pair, followed by a 22-byte
        // ZIP end record. For the 19-byte JSON of the first case, the pair is 31 bytes, both size
        // fields hold 55, and the block is 63 bytes.
        fun apk(id: Int, json: String): File {
            val value = json.toByteArray()
            val entries = ByteBuffer.allocate(12 + value.size).order(ByteOrder.LITTLE_ENDIAN).putLong(4L + value.size).putInt(id).put(value).array()
            val size = entries.size + 24L
            val block = ByteBuffer.allocate(8 + entries.size + 24).order(ByteOrder.LITTLE_ENDIAN).putLong(size).put(entries).putLong(size)
                .put("APK Sig Block 42".toByteArray()).array()
            // The end record's central-directory offset is block.size, so the signing block ends
            // right where the central directory is said to start.
            val end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN).putInt(0x06054b50).putLong(0).putInt(0).putInt(block.size).putShort(0).array()
            return folder.newFile().apply { writeBytes(block + end) }
        }
        assertEquals("AB_cd-12", Invites.apkCode(apk(Invites.APK_BLOCK_ID, """{"code":"AB_cd-12"}""")))
        // A two-character code is refused, the right JSON under another block ID is ignored, and
        // 64 zero bytes have no end record at all.
        assertNull(Invites.apkCode(apk(Invites.APK_BLOCK_ID, """{"code":"ab"}""")))
        assertNull(Invites.apkCode(apk(0x7109871a, """{"code":"AB_cd-12"}""")))
        assertNull(Invites.apkCode(folder.newFile().apply { writeBytes(ByteArray(64)) }))
    }
}
