/*
 * Drives TTSPlayer against Robolectric's shadow TextToSpeech engine, reading from a small EPUB
 * whose sentences are split over two content strings. openBook writes and opens the book, installs
 * the player on the shared BookPlayer and records the player's command on each TTS_STATE_CHANGED
 * broadcast. start creates the player, begins play from the first sentence and then completes
 * engine setup by calling onInit itself. Each test then runs the main looper and checks the spoken
 * texts, the command and the broadcast states.
 */
package com.melveto.tts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.speech.tts.TextToSpeech
import com.melveto.bookplayer.BookPlayer
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.TestEpub
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Read-aloud of the open EPUB, sentence by sentence, and its play/pause/stop commands. */
@RunWith(RobolectricTestRunner::class)
class TTSPlayerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The shared application object: the test sets its ttsPlayer and registers the state receiver
     * on it.
     */
    private val app = BookPlayer.instance
    private lateinit var doc: EpubDocument
    private val player = TTSPlayer()
    /**
     * Gets one entry per broadcast, so the same state can repeat.
     */
    private val states = ArrayList<Int>()

    @Before
    fun openBook() {
        val path = TestEpub.write(folder.newFile("book.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")),
            "<p>첫 문장입니다. 둘째 문장입니다.</p>", "<p>셋째 문장입니다.</p>")
        doc = TestEpub.open(path)
        app.ttsPlayer = player
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Reads the player's command when the broadcast arrives; nothing is taken from the
                // intent.
                states.add(player.command)
            }
        }, IntentFilter(BookPlayer.TTS_STATE_CHANGED))
    }

    private fun start(lang: Int): ShadowTextToSpeech {
        player.create(app, lang, 1, 100)
        // The player must be stopped after create and before the first play.
        assertEquals(TTSPlayer.COMMAND_STOP, player.command)
        player.play(doc.getSentence("Text/ch1.xhtml", 0, 0L, false)!!, Intent())
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // The shadow engine does not finish its own setup; this call stands in for the engine
        // reporting success.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        return tts
    }

    /**
     * Runs every queued main-looper task, including any posted as each sentence finishes.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun readsEverySentenceIntoTheNextContentThenStops() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val tts = start(TTSPlayer.LANG_KOREAN)
        idle()
        assertEquals(listOf("첫 문장입니다.", "둘째 문장입니다.", "셋째 문장입니다."), tts.spokenTextList)
        assertEquals(TTSPlayer.COMMAND_STOP, player.command)
        // distinct() collapses repeats, so only the order PLAY then STOP is checked, not how many
        // broadcasts came.
        assertEquals(listOf(TTSPlayer.COMMAND_PLAY, TTSPlayer.COMMAND_STOP), states.distinct())
    }

    @Test
    fun pauseHoldsTheSentenceAndResumeReadsItAgain() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        val tts = start(TTSPlayer.LANG_KOREAN)
        // Once the engine has started the first sentence is spoken.
        while (tts.spokenTextList.isEmpty()) shadowOf(Looper.getMainLooper()).runOneTask()
        assertEquals(listOf("첫 문장입니다."), tts.spokenTextList)

        player.pause(false)
        idle()
        assertEquals(TTSPlayer.COMMAND_PAUSE, player.command)
        // Paused, the player still counts as playing while the engine itself is stopped.
        assertTrue(player.isPlaying() && tts.isStopped)
        assertEquals(1, tts.spokenTextList.size)

        player.resume()
        assertEquals(TTSPlayer.COMMAND_PLAY, player.command)
        // Resuming speaks the held sentence again, so the spoken list grows from 1 to 2, as
        // checked below.
        assertEquals("첫 문장입니다.", tts.lastSpokenText)
        player.stop(true)
        idle()
        assertEquals(TTSPlayer.COMMAND_STOP, player.command)
        assertEquals(2, tts.spokenTextList.size)
    }

    @Test
    fun languageWithoutVoiceStopsTheReading() {
        // No language availability was added, so English has no voice: the player ends at STOP and
        // speaks nothing.
        val tts = start(TTSPlayer.LANG_ENGLISH)
        idle()
        assertEquals(TTSPlayer.COMMAND_STOP, player.command)
        assertTrue(tts.spokenTextList.isEmpty())
        // A voice picked then is applied, and the reading plays with it.
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        player.changeSpeaker(TTSPlayer.LANG_KOREAN, 1)
        player.play(doc.getSentence("Text/ch1.xhtml", 0, 0L, false)!!, Intent())
        idle()
        // After the full idle, the last text spoken is the third sentence, from the second content
        // string.
        assertEquals("셋째 문장입니다.", tts.lastSpokenText)
    }
}
