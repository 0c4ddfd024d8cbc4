/*
 * Tests EpubSettingActivity and EpubAddInfoActivity over an open viewer. openViewer writes a
 * one-chapter book into a temporary folder, opens it as the shared document and returns the
 * Epub30ViewerActivity controller. Each test changes a setting by clicking in the settings screen.
 * It then checks the stored preference and what the viewer does with it: key handling, scroll
 * layout, touch brightness or the add-info label. The settings reach the viewer through the shared
 * BookPlayer preferences, and the scroll view through a new intent to the viewer.
 */
package com.melveto.ui

import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.epubreader.TestEpub
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader settings and the add-info slots, opened over the EPUB viewer. */
@RunWith(RobolectricTestRunner::class)
class EpubSettingActivityTest {
    @get:Rule
    val folder = TemporaryFolder()
    private val pref = BookPlayer.instance.preference!!

    /**
     * let drops the opened document and returns the viewer's controller.
     */
    private fun openViewer() = TestEpub.open(TestEpub.write(folder.newFile("book.epub"),
        listOf(Triple(0, "1장", "Text/ch1.xhtml")), "<p>봄날은 간다.</p>".repeat(80))).let {
        Robolectric.buildActivity(Epub30ViewerActivity::class.java).setup()
    }

    @Test
    fun volumeKeysAndScrollViewReachTheViewer() {
        val viewer = openViewer()
        val volumeDown = KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)
        // With page moves on volume keys off, the viewer does not consume the key and returns
        // false.
        assertFalse(viewer.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown))
        val settings = Robolectric.buildActivity(EpubSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.volumeKeySwitch)!!.performClick()
        assertTrue(pref.isPageMoveOnVolumeKey)
        // With the switch on, the same key is consumed.
        assertTrue(viewer.get().onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, volumeDown))

        // Scroll view changes the layout: closing the settings starts the viewer again, which
        // lays the book out as one scroll.
        settings.findViewById<View>(R.id.changeScrollView)!!.performClick()
        assertTrue(pref.isScrollView)
        // Closing the settings starts the viewer, and newIntent delivers that start to the
        // existing viewer.
        settings.findViewById<View>(R.id.backBtn)!!.performClick()
        val restart = shadowOf(settings).nextStartedActivity
        assertEquals(Epub30ViewerActivity::class.java.name, restart.component!!.className)
        viewer.newIntent(restart)
        assertTrue(BookPlayer.instance.epubDocument!!.isScrollView)
    }

    @Test
    fun brightnessByTouchFollowsAVerticalDragOnceSwitchedOn() {
        val viewer = openViewer().get()
        // Manual brightness from 0.5, so that a change is visible.
        pref.isAutoBrithness = false
        pref.screenBrightness = 0.5f
        val page = viewer.findViewById<View>(R.id.epub_view)!!
        fun dragUp() {
            val time = SystemClock.uptimeMillis()
            val x = page.width / 2f
            // Four points 30 ms apart: DOWN at 0.8 of the height, moves to 0.6 and 0.4, and UP at
            // 0.4, a rise of 0.4 of the page.
            for ((i, y) in listOf(0.8f, 0.6f, 0.4f, 0.4f).withIndex()) {
                val action = if (i == 0) MotionEvent.ACTION_DOWN else if (i == 3) MotionEvent.ACTION_UP else MotionEvent.ACTION_MOVE
                page.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 30L, action, x, page.height * y, 0))
            }
        }
        dragUp()
        // Before the switch is on, the drag leaves brightness unchanged.
        assertEquals(0.5f, pref.screenBrightness, 0f)

        val settings = Robolectric.buildActivity(EpubSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.brightnessSwitch)!!.performClick()
        assertTrue(pref.isViewBrightControlOnTouch)
        dragUp()
        // A drag up over two fifths of the page brightens by as much.
        assertEquals(0.9f, pref.screenBrightness, 0.01f)
        // The new brightness is applied to the viewer's window as well.
        assertEquals(pref.screenBrightness, viewer.window.attributes.screenBrightness, 0f)
    }

    @Test
    fun addInfoSlotsNeverShowTheSameItemTwice() {
        openViewer()
        val settings = Robolectric.buildActivity(EpubSettingActivity::class.java).setup().get()
        settings.findViewById<View>(R.id.addInfoBtn)!!.performClick()
        // The add-info screen is opened for a result.
        val open = shadowOf(settings).nextStartedActivityForResult
        assertEquals(EpubAddInfoActivity::class.java.name, open.intent.component!!.className)

        val addInfo = Robolectric.buildActivity(EpubAddInfoActivity::class.java, open.intent).setup().get()
        // Left takes the page info the right side shows; the right side is emptied.
        addInfo.findViewById<View>(R.id.pageInfoLeft)!!.performClick()
        assertEquals(BookPlayer.ADD_INFO_PAGE, pref.viewerAddInfoLeft)
        assertEquals(4, pref.viewerAddInfoRight)
        addInfo.findViewById<View>(R.id.backBtn)!!.performClick()
        // Leaving the add-info screen sets result code 13.
        assertEquals(13, shadowOf(addInfo).resultCode)

        // Handing code 13 back to the settings refreshes the label, which shows left and right
        // joined by " / ".
        shadowOf(settings).receiveResult(open.intent, 13, null)
        assertEquals(settings.getString(R.string.page_info) + " / " + settings.getString(R.string.add_info_none),
            settings.findViewById<TextView>(R.id.addInfoText)!!.text.toString())
    }
}
