/*
 * Tests read-aloud from EpubMenuActivity under Robolectric, with ShadowTextToSpeech recording what
 * is spoken. Each test writes and opens a small EPUB through TestEpub, puts a new TTSPlayer on the
 * app and builds the menu. It then clicks views and checks the player's command, the preferences
 * and the button labels. The engine's init callback is fired by hand, and idle and runUntil drive
 * the main looper so queued speech and UI tasks run. Tests that need the network wrap their body
 * in online, which runs a StubServer only for that block.
 */
package com.melveto.ui

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.epubreader.TestEpub
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.stub.server.StubServer
import com.melveto.tts.TTSPlayer
import java.io.File
import java.util.Locale
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowTextToSpeech

/** Read aloud from the EPUB menu: listen, pause from the TTS menu or the notification, speed and voice. */
@RunWith(RobolectricTestRunner::class)
class TTSMenuFragmentTest {
    /**
     * Gives each test its own folder for the EPUB file, removed after the test.
     */
    @get:Rule
    val folder = TemporaryFolder()
    private val app = BookPlayer.instance
    private val pref = app.preference!!

    /**
     * Advances the main looper by 100 ms and runs the tasks due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)

    /**
     * Runs one main-looper task at a time, up to 200, and checks the condition before each. The
     * final assert fails the test if the condition still does not hold. If it holds at once, no
     * task runs.
     */
    private fun runUntil(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        assertTrue(condition())
    }

    /** Runs [block] with the app pointed at a local stand-in server. */
    private fun online(block: (StubServer) -> Unit) {
        val server = StubServer()
        server.start(0)
        // The property is set before the block runs, so the app's requests made inside it reach
        // this server.
        System.setProperty("melveto.server", server.baseUrl())
        try {
            block(server)
        } finally {
            // Stopping in finally frees the port even when an assertion in the block fails.
            server.stop()
        }
    }

    @Test
    fun listenReadsTheBookAndTheMenusControlIt() {
        TestEpub.open(TestEpub.write(folder.newFile("book.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")),
            "<p>첫 문장입니다. 둘째 문장입니다.</p>"))
        // Without this, the engine would not report Korean as available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        // As the viewer opens its menu.
        app.ttsPlayer = TTSPlayer()
        val book = DownloadDTO(service_type = 1, user_num = "{1001}", book_num = "B1", split_num = "01", file_type = "A", title = "봄날")
        val intent = Intent(app, EpubMenuActivity::class.java).putExtra("book", book)
        val menu = Robolectric.buildActivity(EpubMenuActivity::class.java, intent).setup().get()

        // Without the phone permission the user may listen anyway.
        menu.findViewById<View>(R.id.listenBtn)!!.performClick()
        // Listening without the phone permission first raises this dialog, and its negative button
        // goes on.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        val player = app.ttsPlayer!!
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The engine's init callback is fired by hand, which is what lets the player start
        // speaking.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        // The stand-in engine ends each sentence at once, so the looper runs a task at a time.
        runUntil { tts.spokenTextList.isNotEmpty() }
        // The text is spoken a sentence at a time, so the first entry ends at the first period.
        assertEquals("첫 문장입니다.", tts.spokenTextList[0])
        assertEquals(menu.getString(R.string.reading), menu.findViewById<TextView>(R.id.listenBtn)!!.text.toString())

        // The TTS menu's play button pauses and then shows "play".
        menu.findViewById<View>(R.id.playBtn)!!.performClick()
        idle()
        assertEquals(TTSPlayer.COMMAND_PAUSE, player.command)
        assertEquals(menu.getString(R.string.play), menu.findViewById<TextView>(R.id.playBtnText)!!.text.toString())

        // The notification shows the book; its play button goes on reading.
        val service = Robolectric.buildService(NotificationPlayerService::class.java, intent).create().get()
        service.onBind(Intent(intent).putExtra("isAudioBook", false))
        TestEpub.await {
            idle()
            shadowOf(service).lastForegroundNotification != null
        }
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals("봄날", notification.extras.getString("android.title"))
        // Index 1 is the second action of the foreground notification.
        notification.actions[1].actionIntent.send()
        runUntil { player.command == TTSPlayer.COMMAND_PLAY }

        // Speed and voice are kept and handed to the player.
        menu.findViewById<View>(R.id.speedBtn)!!.performClick()
        menu.findViewById<View>(R.id.upBtn)!!.performClick()
        // One step up gives speed 120, shown as 120 / 100 = x1.2.
        assertEquals(120, pref.ttsSpeed)
        assertEquals("x1.2", menu.findViewById<TextView>(R.id.speedBtn)!!.text.toString())
        menu.findViewById<View>(R.id.speakerBtn)!!.performClick()
        menu.findViewById<View>(R.id.heajinBtn)!!.performClick()
        assertEquals(TTSPlayer.SPK_HEAJIN, pref.ttsSpk)
        // Changing the voice leaves the player in the play command.
        assertEquals(TTSPlayer.COMMAND_PLAY, player.command)

        // Listen again ends the reading.
        menu.findViewById<View>(R.id.listenBtn)!!.performClick()
        assertEquals(TTSPlayer.COMMAND_STOP, player.command)
        assertEquals(menu.getString(R.string.listen), menu.findViewById<TextView>(R.id.listenBtn)!!.text.toString())
    }

    @Test
    fun stopAfterPauseReportsThePlayTimeOnce() = online { server ->
        TestEpub.open(TestEpub.write(folder.newFile("book.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")),
            "<p>첫 문장입니다. 둘째 문장입니다.</p>"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        // With the permission granted, listening starts without the dialog.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE)
        app.ttsPlayer = TTSPlayer()
        val book = DownloadDTO(service_type = 1, user_num = "{1001}", book_num = "B1", split_num = "01", file_type = "A", title = "봄날")
        val menu = Robolectric.buildActivity(EpubMenuActivity::class.java, Intent(app, EpubMenuActivity::class.java).putExtra("book", book)).setup().get()
        menu.findViewById<View>(R.id.listenBtn)!!.performClick()
        idle()
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        runUntil { tts.spokenTextList.isNotEmpty() }
        // Three seconds read aloud, then pause and stop.
        BookPlayer.ttsStartTime -= 3000
        menu.findViewById<View>(R.id.playBtn)!!.performClick()
        val reports = { server.store().requests().filter { "app_tts_input.asp" in it } }
        // Pausing sends the first report.
        TestEpub.await { reports().isNotEmpty() }
        menu.findViewById<View>(R.id.listenBtn)!!.performClick()
        assertEquals(TTSPlayer.COMMAND_STOP, app.ttsPlayer!!.command)
        // The real wait gives a second report time to arrive if stop were to send one.
        Thread.sleep(500)
        assertEquals(1, reports().size)
        // The trailing & makes a value such as 30 not match.
        assertTrue(reports()[0], "play_time=3&" in reports()[0])
    }

    @Test
    fun englishVoiceIsDownloadedIntoTheVoiceFolder() = online {
        TestEpub.open(TestEpub.write(folder.newFile("book.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")), "<p>봄날.</p>"))
        // Copies the bundled voices first, as on first run.
        TTSPlayer.ttsVoiceCopyAll(app)
        app.ttsPlayer = TTSPlayer()
        val menu = Robolectric.buildActivity(EpubMenuActivity::class.java).setup().get()
        // Opens the voice menu directly, without the speaker button.
        menu.speakerMenu()
        menu.findViewById<View>(R.id.speakerDownloadBtn)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        TestEpub.await {
            idle()
            pref.isTtsSpkRichadDownload
        }
        // The downloaded voice's properties file must name the en_US language.
        val voice = File(app.filesDir, TTSPlayer.VOICE_FOLDER + "/richard_en_us/voice.properties")
        assertTrue(voice.readText().contains("language=en_US"))
    }
}
