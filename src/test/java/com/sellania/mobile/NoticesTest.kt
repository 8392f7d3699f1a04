/*
 * Checks Notices and SupportNotices against the StubBackend server. It covers NoticeJob posting
 * unread notices to the notification bar, and the badge count falling as notices are read. It also
 * covers the notifications page with its opt-in switch and scheduled job, and a support reply that
 * is notified once and opens its conversation. optIn grants POST_NOTIFICATIONS and sets opt_in so
 * that posting is allowed.
 */
package com.sellania.mobile

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NoticesTest {
    @get:Rule val backend = StubBackend()
    private val app get() = RuntimeEnvironment.getApplication()
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!
    /** The notices' and support's notifications (the rewards feed, which NoticeJob also polls, posts its own "vt-reward-" ones). */
    private fun tags() = manager.activeNotifications.map { it.tag }.filterNot { it.startsWith("vt-reward-") }.toSet()
    private fun views(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun optIn() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // commit writes synchronously, so the flag is in place before the job or a fetch reads it.
        Notices.prefs(app).edit().putBoolean("opt_in", true).commit()
    }

    private fun runNoticeJob() {
        val job = Robolectric.setupService(NoticeJob::class.java)
        // onStartJob returning true means the work carries on after the call returns; the wait
        // ends only when the job reports itself finished.
        assertTrue(job.onStartJob(null))
        backend.until("notice job") { shadowOf(job).isJobFinished }
    }

    @Test
    fun noticeJobPostsEachUnreadNoticeOnceAndReadingClearsIt() {
        optIn()
        runNoticeJob()
        assertEquals(setOf("sellania_notice101", "sellania_notice102", "sellania_notice103"), tags())
        manager.cancelAll()
        // After the bar is cleared, a second run posts nothing, so each notice is posted only
        // once.
        runNoticeJob()
        assertEquals(emptySet<String>(), tags())
        var badge = -1
        val listener = Notices.BadgeListener { badge = it }
        Notices.addBadgeListener(listener)
        val api = Api.get(app)
        Notices.fetch(app, null)
        // Fetching reports three unread notices to the badge listener; reading notice 102 then
        // drops the count to 2 and logs that notice's read request.
        backend.until("badge") { badge == 3 }
        api.run({ Notices.markRead(api, "", 102) }) { value, _ -> Notices.readFinished(app, "", 102, value) }
        backend.until("read") { badge == 2 }
        Notices.removeBadgeListener(listener)
        assertTrue("POST /api/v1/onstream-client/notifications/102/read" in backend.server.served)
    }

    @Test
    fun notificationsPageReadsOnTapAndItsOptInSchedulesTheJobWhileListedNoticesStayOffTheBarForGuests() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val page = Robolectric.buildActivity(AccountActivity::class.java,
            Intent(app, AccountActivity::class.java).putExtra("sellania_page", "notifications")).setup().get()
        backend.until("inbox") { views(page.window.decorView).any { it is TextView && it.text == "Coins waiting" } }
        // Opening the page on its own does not switch notices on.
        assertFalse(Notices.isEnabled(app))
        (views(page.window.decorView).first { it is TextView && it.text == "Coins waiting" }.parent as View).performClick()
        backend.until("read on tap") { "POST /api/v1/onstream-client/notifications/103/read" in backend.server.served }
        val toggle = views(page.window.decorView).first { it is Switch } as Switch
        // The switch turns notices on and schedules job 870124; turning it off again removes that
        // job.
        toggle.performClick()
        assertTrue(Notices.isEnabled(app))
        assertNotNull(jobs.getPendingJob(870124))
        var done = false
        Notices.fetch(app) { done = true }
        backend.until("fetch") { done }
        // A fetch for an opted-in guest still posts nothing to the bar.
        assertEquals(emptySet<String>(), tags())
        toggle.performClick()
        assertNull(jobs.getPendingJob(870124))
    }

    @Test
    fun supportReplyIsNotifiedOnceAndOpensItsConversation() {
        optIn()
        val api = Api.get(app)
        var created = false
        api.run({ api.callWithSession("", "/onstream-client/support/tickets",
            Api.data("category", "download", "subject", "Stuck at 99%", "message", "The download stops.")) }) { v, _ -> created = v != null }
        // Waits for the support ticket created through the session call above; the server's answer
        // to it gives one unread item.
        backend.until("ticket") { created }
        var done = false
        SupportNotices.check(app) { done = true }
        backend.until("summary") { done }
        assertEquals(1, SupportNotices.unread())
        val notice = manager.activeNotifications.single { it.tag == SupportNotices.TAG }
        // Clearing the bar and checking again posts nothing, so the reply is notified only once.
        manager.cancelAll()
        done = false
        SupportNotices.check(app) { done = true }
        backend.until("summary again") { done }
        assertEquals(emptySet<String>(), tags())
        // The earlier notification's saved content intent opens SupportActivity on that
        // conversation, and loading it brings unread down to 0.
        val open = shadowOf(notice.notification.contentIntent).savedIntent
        val thread = Robolectric.buildActivity(SupportActivity::class.java, open).setup().get()
        backend.until("conversation") { views(thread.window.decorView).any { it is TextView && it.text.startsWith("Thanks for writing to us") } }
        backend.until("read") { SupportNotices.unread() == 0 }
    }
}
