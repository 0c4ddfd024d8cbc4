/*
 * Checks, under Robolectric, that saved reader settings are read back by a fresh Preference. It
 * also checks how MelvetoURLUtil adds the member number to URLs, and that the font list starts
 * with the book's own font only for argument 3. Every test uses the application's shared
 * preference and environment from BookPlayer.instance.
 */
package com.melveto.bookplayer

import com.melveto.booklive.R
import com.melveto.epubreader.EpubSetting
import com.melveto.mylibrary.Sort
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PreferenceTest {
    private val app get() = BookPlayer.instance

    @Test
    fun savedSettingsSurviveARestart() {
        val pref = app.preference!!
        pref.fontSize = "15pt"
        pref.nextPageEffect = NextPageEffect.NONE
        pref.defaultSort = Sort.TITLE
        pref.isScrollView = true
        // Reader settings and TTS settings are stored by separate calls, so ttsSpeed needs
        // ttsSave.
        pref.save()
        pref.ttsSpeed = 250
        pref.ttsSave()
        // Changed after the last save; the reloaded copy is expected to read 1, not 4.
        pref.viewerTheme = 4

        // A new instance reads only what was written to storage.
        val again = Preference(app)
        assertEquals("15pt", again.fontSize)
        assertEquals(NextPageEffect.NONE, again.nextPageEffect)
        assertEquals(Sort.TITLE, again.defaultSort)
        // The isScrollView flag is read back as the EPUB page view setting.
        assertEquals(EpubSetting.SCROLL_VIEW, again.epubPageView)
        assertEquals(250, again.ttsSpeed)
        assertEquals(1, again.viewerTheme)
    }

    @Test
    fun memberNumberIsAddedOnlyWhenSignedIn() {
        val pref = app.preference!!
        // With the member number cleared, the URL is expected back unchanged.
        pref.memberNum = ""
        assertEquals("https://www.melveto.com/mRoute.asp?page_type=device",
            MelvetoURLUtil.appendMemberNum("https://www.melveto.com/mRoute.asp?page_type=device"))

        pref.memberNum = MelvetoURLUtil.memberNumBrace("1234")
        // With no query string in the URL, member_num starts a new one, and its braces are
        // percent-encoded.
        assertEquals("https://www.reviews.example/mRoute.asp?member_num=%7B1234%7D",
            MelvetoURLUtil.appendMemberNum("https://www.reviews.example/mRoute.asp"))
        // Bracing is idempotent: an already braced number stays as it is.
        assertEquals(pref.memberNum, MelvetoURLUtil.memberNumBrace("{1234}"))
        assertEquals("%7B1234%7D", MelvetoURLUtil.memberNumUtf8("{1234}"))
    }

    @Test
    fun fontListStartsWithTheBooksOwnFontOnlyWhileABookIsOpen() {
        val env = app.appEnvironment!!
        // Puts a font file in the external font folder; its file name is expected back without the
        // extension.
        File(env.externalFontPath2).apply { mkdirs() }.resolve("MyFont.otf").writeText("font")

        // Called with 3, the list starts with the original-font entry; called with 2, it holds the
        // same paths without that entry.
        val open = env.getFontList(app, 3)
        assertEquals(app.getString(R.string.original_font), open[0].fontName)
        assertEquals("MyFont", open.last().fileName)
        assertEquals(open.drop(1).map { it.path }, env.getFontList(app, 2).map { it.path })
    }
}
