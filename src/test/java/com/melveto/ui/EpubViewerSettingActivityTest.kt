/*
 * Opens a generated one-chapter EPUB in Epub30ViewerActivity and waits for the engine's page
 * count. It then clicks buttons on EpubViewerSettingActivity and checks that each change reaches
 * both the shared preference and the open document. The settings screen is built after the viewer,
 * so both act on the same BookPlayer state. Robolectric does not pass activity results between
 * activities, so the theme test hands the settings result back to the viewer itself.
 */
package com.melveto.ui

import android.os.Looper
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.TestEpub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The viewer's display settings change the open book at once and are kept. */
@RunWith(RobolectricTestRunner::class)
class EpubViewerSettingActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * The shared BookPlayer preference, read after the clicks to show each setting was stored and
     * not only applied.
     */
    private val pref = BookPlayer.instance.preference!!
    private lateinit var viewer: Epub30ViewerActivity

    /** The book open in the viewer, counted in the viewer's layout. */
    private fun openBook(): EpubDocument {
        // 150 numbered paragraphs make the chapter span several pages, so a larger font or a
        // narrower text area raises the count measurably.
        val text = (1..150).joinToString("") { "<p>$it 번째 문단의 글입니다. 봄날은 간다.</p>" }
        val doc = TestEpub.open(TestEpub.write(folder.newFile("book.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")), text))
        viewer = Robolectric.buildActivity(Epub30ViewerActivity::class.java).setup().get()
        // Waits for the first full count, so the baseline total is complete before any setting
        // changes.
        return doc.also { counted(it) }
    }

    /** The page count once the engine has counted the book in its current layout (a change starts a new count). */
    private fun counted(doc: EpubDocument): Int {
        TestEpub.await {
            // Idling the main looper lets queued layout and counting steps run; await repeats this
            // until isCalcAllPage turns true.
            shadowOf(Looper.getMainLooper()).idle()
            doc.isCalcAllPage
        }
        return doc.totalPageCount
    }

    @Test
    fun largerFontAndWiderMarginsGiveMorePages() {
        val doc = openBook()
        val pages = doc.totalPageCount
        val settings = Robolectric.buildActivity(EpubViewerSettingActivity::class.java).setup().get()
        // After six clicks on the larger-font button the size is expected to be 18pt, in the
        // preference and in the document alike.
        repeat(6) { settings.findViewById<View>(R.id.fontSizeLargerBtn)!!.performClick() }
        assertEquals("18pt", pref.fontSize)
        assertEquals("18pt", doc.fontSize)
        // counted waits for the fresh count that the font change started; bigger text fits less on
        // a page, so the total must rise.
        assertTrue(counted(doc) > pages)

        val width = doc.viewRect!!.width()
        settings.findViewById<View>(R.id.leftRightLargerBtn)!!.performClick()
        // One click leaves the stored margin at three steps of leftRightMarginIncrease, and the
        // wider margin must narrow the document's viewRect.
        assertEquals(3 * BookPlayer.leftRightMarginIncrease, pref.leftRightMargin)
        assertTrue(doc.viewRect!!.width() < width)
    }

    @Test
    fun pickedThemeIsKeptAndTheViewerTakesItsColours() {
        openBook()
        val settings = Robolectric.buildActivity(EpubViewerSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.theme3)!!.performClick()
        assertEquals(3, pref.viewerTheme)
        // Picking a theme closes the settings screen at once, with RESULT_THEME_CHANGED as its
        // result.
        assertTrue(settings.isFinishing)
        val result = shadowOf(settings).resultCode
        assertEquals(ActivityResult.RESULT_THEME_CHANGED, result)

        // The viewer repaints in the theme's background and opens the settings again.
        shadowOf(viewer).callOnActivityResult(ActivityResult.REQUEST_VIEWER, result, null)
        // The content root's first child carries the viewer background, so its ColorDrawable
        // colour must equal theme 3's colour resource.
        val root = viewer.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals(ContextCompat.getColor(viewer, R.color.viewerBackgroundColor3), (root.background as ColorDrawable).color)
        assertEquals(EpubViewerSettingActivity::class.java.name, shadowOf(viewer).nextStartedActivity.component!!.className)
    }
}
