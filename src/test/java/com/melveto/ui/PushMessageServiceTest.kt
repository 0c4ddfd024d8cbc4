/*
 * Hands two push messages to PushMessageService as the messaging service would deliver them. It
 * checks the push channel's importance and that both notifications are posted. It then follows the
 * tap intent of the notification whose message carries a url, through AppStart.walk to the shelf,
 * whose WebView must load that page.
 */
package com.melveto.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.WebView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.start.AppStart
import com.melveto.stub.server.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushMessageServiceTest {
    private val server = StubServer().apply { start(0); System.setProperty("melveto.server", baseUrl()) }
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun stop() = server.stop()

    @Test
    fun pushMessageShowsANotificationWhoseTapOpensItsPageOnTheShelf() {
        // Skipping the permission overlay and the main-page setting lets the tap's launch reach
        // the shelf without prompts; save() stores both flags.
        BookPlayer.getInstance().preference!!.apply {
            isFirstPermissionCheck = false
            checkedMainPageSetting = true
            save()
        }
        // As the push service hands two messages to the app's messaging service.
        val service = Robolectric.setupService(PushMessageService::class.java)
        // Each message has its own google.message_id; the first carries a url, the second only a
        // title and content.
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m1")
            .putExtra("title", "새 책").putExtra("content", "봄날 시리즈 3권")
            .putExtra("url", "https://www.melveto.com/mRoute.asp?page_type=book&book_num=202400003"))
        service.handleIntent(Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("google.message_id", "m2")
            .putExtra("title", "알림").putExtra("content", "두 번째 소식"))
        val channel = app.getString(R.string.notification_channel_id_push)

        val system = app.getSystemService(NotificationManager::class.java)!!
        // The push channel must be created with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, system.getNotificationChannel(channel).importance)
        val manager = shadowOf(system)
        assertEquals(2, manager.allNotifications.size)
        // single fails unless exactly one posted notification has that title.
        val message = manager.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "새 책" }
        // The content intent is a PendingIntent; its shadow exposes the intent it was made from,
        // which must target IntentActivity.
        val tap = shadowOf(message.contentIntent).savedIntent
        assertEquals(IntentActivity::class.java.name, tap.component!!.className)

        val shelf = AppStart().apply { patience = 600 }.walk(tap) { it is BookShelfActivity }!!
        val web = shelf.requireViewById<WebView>(R.id.web_view)
        assertTrue(web.isShown)
        // The assert message shows lastLoadedUrl on failure; the check only needs the page address
        // to appear inside it.
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("www.melveto.com/mRoute.asp?page_type=book&book_num=202400003"))
    }
}
