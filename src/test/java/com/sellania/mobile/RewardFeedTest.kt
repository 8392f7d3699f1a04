/*
 * Checks that the background reward feed, run for a newly registered guest, posts one notification
 * per reward notice, and that running it again posts nothing new. The guest is registered on a
 * worker thread first. Each feed run reports its end through the callback, which bumps done. The
 * test waits on done through backend.until and then reads the notification manager's shadow.
 */
package com.sellania.mobile

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.robolectric.RuntimeEnvironment
import com.sellania.stubserver.StubBackend
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RewardFeedTest {
    @get:Rule val backend = StubBackend()

    @Test
    fun backgroundFeedPostsEachRewardNoticeOnceAsANotification() {
        val app = RuntimeEnvironment.getApplication()
        // Registration runs off the main thread and is joined for up to five seconds, so the feed
        // starts with a registered guest. join(5000) returns after the timeout without failing.
        Thread { Api.get(app).registerGuest() }.apply { start(); join(5000) }
        var done = 0
        Celebrate.backgroundFeed(app) { done++ }
        // The callback fires once per finished run, so done reaching 1 marks the end of the first
        // run.
        backend.until("notified") { done == 1 }
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        assertEquals(3, manager.allNotifications.size)
        // Each notice's notification is looked up by a tag built from the notice number, with id
        // 0.
        fun posted(id: Int) = manager.getNotification("vt-reward-$id", 0)
        // The friend who counted brought coins: the wallet's rewards page; the ready tier: the Premium page.
        assertEquals("Ana joined with your invite", posted(1).extras.getString(Notification.EXTRA_TITLE))
        val coins = shadowOf(posted(1).contentIntent).savedIntent
        assertEquals(AccountActivity::class.java.name, coins.component!!.className)
        assertEquals("rewards", coins.getStringExtra("sellania_page"))
        assertEquals("3 days of Premium is ready to claim", posted(2).extras.getString(Notification.EXTRA_TITLE))
        assertEquals(PremiumActivity::class.java.name, shadowOf(posted(2).contentIntent).savedIntent.component!!.className)
        Celebrate.backgroundFeed(app) { done++ }
        backend.until("second run") { done == 2 }
        // Still three after the second run, so notices already posted are not posted again.
        assertEquals(3, manager.allNotifications.size)
    }
}
