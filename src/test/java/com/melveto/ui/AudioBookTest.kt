/*
 * Places a book on the stub server's shelf through ShelfBooks and follows it into its viewer. The
 * first test opens a .paud book in AudioActivity, hands the player the media notification
 * service's binder, plays after the user declines the phone permission, and checks the
 * notification, seeking, headset broadcasts, the notification's play action and the saved
 * position. The second opens a .baud book, which starts no viewer and leaves a refusal dialog and
 * no audio player. Each test instance starts its own stub server on a free port and stops it
 * afterwards.
 */
package com.melveto.ui

import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.SeekBar
import android.widget.TextView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.stub.server.StubServer
import com.melveto.ui.ShelfBooks.openFromShelf
import com.melveto.ui.ShelfBooks.settle
import com.melveto.ui.ShelfBooks.shelfBook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AudioBookTest {
    private val server = StubServer().apply { start(0) }
    private val app = RuntimeEnvironment.getApplication()

    /** Android hands AudioPlayer the media notification service's binder when it binds (after the book is open). */
    private fun bindableService(): NotificationPlayerService {
        val intent = Intent(app, NotificationPlayerService::class.java).putExtra("isAudioBook", true)
        // Created by Robolectric and returned, so the test can read its last foreground
        // notification.
        val service = Robolectric.buildService(NotificationPlayerService::class.java, intent).create().get()
        // A later bind to this component by the app receives this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, NotificationPlayerService::class.java), service.onBind(intent))
        return service
    }

    @After
    fun stop() = server.stop()

    @Test
    fun aBookOnTheShelfOpensInItsViewerAndPlays() {
        val book = shelfBook(server, "202400021", "D", ".paud")
        // The second value is the intent that would start the viewer, or null when none is
        // started.
        val (_, intent) = openFromShelf(book)
        assertEquals(AudioActivity::class.java.name, intent!!.component!!.className)
        // Set up before the activity starts, so the player's bind finds the binder.
        val service = bindableService()

        val controller = Robolectric.buildActivity(AudioActivity::class.java, intent).setup()
        val activity = controller.get()
        val player = BookPlayer.instance.audioPlayer!!
        activity.findViewById<android.view.View>(R.id.playBtn)!!.performClick()
        // Without the phone permission the app asks first; the user chooses to just listen.
        (ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Runs the tasks queued by the dialog answer so playback starts.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying)
        // The lambda gives null below 1000 ms, so the check passes only once the position reaches
        // a second.
        assertTrue(settle { player.currPos.takeIf { it >= 1000 } } != null)
        // Playing shows the media notification with the book and its three controls.
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals("T202400021", notification.extras.getCharSequence("android.title").toString())
        // Three actions, as the comment above says: the book's three controls.
        assertEquals(3, notification.actions.size)
        // Seeking back with the bar plays on from there.
        val bar = activity.findViewById<SeekBar>(R.id.durationBar)!!
        val seek = shadowOf(bar).onSeekBarChangeListener
        seek.onStartTrackingTouch(bar)
        bar.progress = 200
        // The seek takes effect when tracking stops, moving the position from at least 1000 ms
        // back near 200 ms.
        seek.onStopTrackingTouch(bar)
        assertTrue(player.currPos < 1000)
        assertTrue(player.isPlaying)

        // Unplugging the headset pauses; plugging it back resumes.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(player.isPlaying)
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.isPlaying)
        // The notification's play button toggles it.
        app.sendBroadcast(Intent("AUDIO_NOTIFICATION_PLAY"))
        shadowOf(Looper.getMainLooper()).idle()
        // The player was playing, so the notification's play action pauses it.
        assertFalse(player.isPlaying)

        // Leaving keeps the position for the next open.
        val at = player.currPos
        controller.pause().stop()
        // The saved entry is looked up by the book id with "00" and "D".
        assertEquals(at, BookPlayer.instance.myLibraryManager!!.getLastReadInfo("202400021", "00", "D")!!.mark_position)
    }

    @Test
    fun aProtectedAudioBookEndsInTheLicenceRefusal() {
        val book = shelfBook(server, "202400033", "D", ".baud")
        val (_, intent) = openFromShelf(book)
        // No intent means no viewer was started for the protected book.
        assertNull(intent)
        val dialog = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertTrue(dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("오디오실행에 실패하였습니다"))
        // The refused book leaves no player set on BookPlayer.
        assertNull(BookPlayer.instance.audioPlayer)
    }
}
