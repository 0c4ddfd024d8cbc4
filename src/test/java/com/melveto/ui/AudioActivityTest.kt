/*
 * Builds a small audio book as a zip holding four seconds of silent audio, a 40-pixel-wide cover,
 * an 80-pixel-wide page image and a timeline, then opens it in an AudioPlayer set on BookPlayer
 * before AudioActivity starts. The test moves the duration bar by hand and reads back the subtitle
 * text and the width of the shown bitmap, so 40 means the cover and 80 the page image. The checks
 * follow the timeline's ranges, including their end points and seeks back.
 */
package com.melveto.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import com.melveto.audio.AudioPlayer
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An audio book shows each subtitle within its time range and each page image from its start on. */
@RunWith(RobolectricTestRunner::class)
class AudioActivityTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** Four seconds of 8 kHz mono silence. */
    private fun wave(): ByteArray {
        // 8000 × 4 × 2 = 64000 bytes of samples; the buffer is that plus 44 header bytes.
        val data = 8000 * 4 * 2
        // ByteBuffer.allocate zero-fills, so every byte after the header stays 0.
        return ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(0x46464952); putInt(36 + data); putInt(0x45564157)
            putInt(0x20746d66); putInt(16); putShort(1); putShort(1); putInt(8000); putInt(16000); putShort(2); putShort(16)
            putInt(0x61746164); putInt(data)
        }.array()
    }

    /**
     * Only the width is read back by the test, to tell the two images apart.
     */
    private fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun book(): String {
        val file = folder.newFile("book.paud")
        // The page image starts at 2.00 s; the subtitles span 1.00 to 2.00 s and 3.00 to 3.50 s;
        // the vib entry is not checked here.
        val timeline = """<timeline><img start="0:02.00" href="images/p1.png"/>
            <sub start="0:01.00" end="0:02.00">첫 자막</sub><sub start="0:03.00" end="0:03.50">둘째 자막</sub>
            <vib start="0:01.00" end="0:01.20" level="1"/></timeline>"""
        ZipOutputStream(FileOutputStream(file)).use { zip ->
            for ((name, bytes) in listOf("audio.wav" to wave(), "cover.png" to png(40, 40),
                    "images/p1.png" to png(80, 20), "timeline.xml" to timeline.toByteArray())) {
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return file.path
    }

    @Test
    fun subtitlesAndImagesFollowThePlayPosition() {
        // With this on, the cover is the image shown before the first page image starts.
        BookPlayer.instance.preference!!.isAudioViewCoverImage = true
        val player = AudioPlayer(book(), "B1", "01", "D", null)
        player.open("AB-CD-EF", 0)
        // The activity built next takes the player from here, so it must be opened and set first.
        BookPlayer.instance.audioPlayer = player

        val activity = Robolectric.buildActivity(AudioActivity::class.java).setup().get()
        activity.onWindowFocusChanged(true)
        val bar = activity.findViewById<SeekBar>(R.id.durationBar)!!
        val subtitle = activity.findViewById<TextView>(R.id.subtitleTv)!!
        val image = activity.findViewById<ImageView>(R.id.imageView1)!!
        // Sets the bar's position in milliseconds and reads the views at once, so the bar's change
        // handling must update them directly.
        fun at(ms: Int): Pair<String, Int> {
            bar.progress = ms
            return subtitle.text.toString() to (image.drawable as BitmapDrawable).bitmap.width
        }

        // 4000 ms matches the four seconds of audio.
        assertEquals(4000, bar.max)
        // 500 ms is before both the first subtitle (1000) and the page image (2000), so the text
        // is empty and the cover shows.
        assertEquals("" to 40, at(500))
        assertEquals("첫 자막" to 40, at(1500))
        // At 2000 ms the first subtitle still shows at its end while the page image begins.
        assertEquals("첫 자막" to 80, at(2000))
        assertEquals("" to 80, at(2500))
        // 3500 ms is the second subtitle's end, which still counts as inside its range.
        assertEquals("둘째 자막" to 80, at(3500))
        // A seek back by the user starts both lists over: the first subtitle and the cover again.
        val seek = shadowOf(bar).onSeekBarChangeListener
        seek.onStartTrackingTouch(bar)
        // A seek back to 1200 ms shows the first subtitle and the cover again.
        assertEquals("첫 자막" to 40, at(1200))
        seek.onStopTrackingTouch(bar)
        // Back from a gap to the line shown before it, the line shows again.
        assertEquals("" to 80, at(2500))
        seek.onStartTrackingTouch(bar)
        assertEquals("첫 자막" to 40, at(1200))
        activity.finish()
    }
}
