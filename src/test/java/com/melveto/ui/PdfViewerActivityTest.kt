/*
 * Runs PdfViewerActivity through opens from the shelf, page taps, the menu, the table of contents,
 * settings, moving to the next volume and rotation. ShelfBooks helpers put books on the shelf and
 * open them, and settle polls until the viewer's background work yields a value. Assertions read
 * shared BookPlayer state: pdfPlayer for the page shown and the open book, and myLibraryManager
 * for saved positions, bookmarks and read times. Activity results and started intents are carried
 * between activities in the test, because Robolectric does not pass them on. The LaidOutSpinner
 * shadow is installed for every test.
 */
package com.melveto.ui

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import java.util.concurrent.TimeUnit
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.Sort
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.stub.server.StubServer
import com.melveto.ui.ShelfBooks.openFromShelf
import com.melveto.ui.ShelfBooks.settle
import com.melveto.ui.ShelfBooks.shelfBook
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LaidOutSpinner::class])
class PdfViewerActivityTest {
    /** A finger's single tap at [x], [y] (shares of the width and height). */
    private fun tap(view: View, x: Float, y: Float = 0.5f) {
        // x and y are fractions of the view, so x = 0.9 taps nine tenths of the way across.
        val at = floatArrayOf(view.width * x, view.height * y)
        val time = SystemClock.uptimeMillis()
        // A down event and an up event 50 ms later at the same spot make one short tap.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, at[0], at[1], 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, at[0], at[1], 0))
        // Advancing the looper a full second lets delayed tap handling and the page change run
        // before the caller checks.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
    }

    /**
     * Each test gets its own stub server on a free port; shelfBook and the store checks read from
     * it.
     */
    private val server = StubServer().apply { start(0) }

    @After
    fun stop() {
        // The app's process ends with the test: its sync worker takes no job over to the next test's server.
        BookPlayer.instance.management?.stopManagement()
        server.stop()
    }

    @Test
    fun aBookOnTheShelfOpensInItsViewer() {
        // Puts book 202400011 on the shelf as a .ppdf file; openFromShelf returns the load
        // activity and the intent it started.
        val book = shelfBook(server, "202400011", "B", ".ppdf")
        val (_, intent) = openFromShelf(book)
        assertEquals(PdfViewerActivity::class.java.name, intent!!.component!!.className)

        val controller = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup()
        val viewer = controller.get()
        // The page view has a drawable only once the first page is drawn, so settle waits for it.
        val page = settle { viewer.findViewById<ImageView>(R.id.bookPage)!!.takeIf { it.drawable != null } }!!
        val player = BookPlayer.instance.pdfPlayer!!
        // Pages count from 0, so a newly opened book shows page 0.
        assertEquals(0, player.pageNum)
        assertTrue(player.pageCount > 1)

        // A tap right of the centre column turns the page; one on the column opens the menu.
        tap(page, 0.9f)
        // Waits for the turn to reach index 1 before the assert.
        settle { player.pageNum.takeIf { it == 1 } }
        assertEquals(1, player.pageNum)
        tap(viewer.findViewById(R.id.bookPage)!!, 0.5f)
        assertEquals(PdfMenuActivity::class.java.name, shadowOf(viewer).nextStartedActivity.component!!.className)

        // Leaving the viewer keeps the page for the next open.
        controller.pause().stop()
        // Stopping the viewer saves the last-read record; mark_position 1 is the page turned to
        // above.
        assertEquals(1L, BookPlayer.instance.myLibraryManager!!.getLastReadInfo("202400011", "00", "B")!!.mark_position)
    }

    @Test
    fun menuBookmarksAndJumpsThroughTheTableOfContents() {
        val (_, intent) = openFromShelf(shelfBook(server, "202400011", "B", ".ppdf"))
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        settle { viewer.findViewById<ImageView>(R.id.bookPage)!!.takeIf { it.drawable != null } }
        val player = BookPlayer.instance.pdfPlayer!!
        // Each call taps the centre column and builds the PdfMenuActivity that the viewer started.
        fun menu(): PdfMenuActivity {
            tap(viewer.findViewById(R.id.bookPage)!!, 0.5f)
            return Robolectric.buildActivity(PdfMenuActivity::class.java, shadowOf(viewer).nextStartedActivity).setup().get()
        }

        // Bookmark: the menu stores the page and the viewer shows the mark; a tap on the mark removes it.
        val withMark = menu()
        withMark.findViewById<View>(R.id.bookmarkBtn)!!.performClick()
        // The menu's result goes back to the viewer with the intent that started the menu, so the
        // viewer shows the large bookmark.
        shadowOf(viewer).receiveResult(shadowOf(viewer).nextStartedActivityForResult.intent, shadowOf(withMark).resultCode, null)
        val mark = viewer.findViewById<View>(R.id.bookmarkBig)!!
        assertEquals(View.VISIBLE, mark.visibility)
        // Rows flagged isDeleted are left out, so a removed mark counts as gone even if its row
        // remains.
        fun marks() = BookPlayer.instance.myLibraryManager!!.selectReadInfo("202400011", "00", "B").orEmpty().count { !it.isDeleted }
        assertEquals(1, marks())
        mark.performClick()
        assertEquals(View.INVISIBLE, mark.visibility)
        assertEquals(0, marks())

        // Contents: the second entry loads the second page and brings the viewer back.
        menu().findViewById<View>(R.id.tocBtn)!!.performClick()
        val toc = Robolectric.buildActivity(TocActivity::class.java, shadowOf(app()).nextStartedActivity).setup().get()
        val list = toc.findViewById<android.widget.ListView>(R.id.tocList)!!
        // This book's contents list has one entry per page.
        assertEquals(player.pageCount, list.adapter.count)
        // Clicking list position 1 picks the second entry, which loads page index 1.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        assertEquals(1, player.pageNum)
        assertEquals(PdfViewerActivity::class.java.name, shadowOf(toc).nextStartedActivity.component!!.className)
    }

    @Test
    fun aPositionSavedOnAnotherDeviceIsOfferedAndTaken() {
        val (_, intent) = openFromShelf(shelfBook(server, "202400011", "B", ".ppdf"))
        val controller = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup()
        settle { controller.get().findViewById<ImageView>(R.id.bookPage)!!.takeIf { it.drawable != null } }
        // Moves to index 2, the third page, which becomes the position saved on stop.
        BookPlayer.instance.pdfPlayer!!.loadPage(2)
        // Back leaves the viewer as a reader does, so its own last-read check, if still running, is dropped.
        controller.get().onBackPressed()
        controller.pause().stop()
        // The saved page reached the server; this device forgets it and opens the book again.
        val lib = BookPlayer.instance.myLibraryManager!!
        // Polls until the server's read info for member 1001 holds start_index 2, the page saved
        // when the viewer stopped.
        assertTrue(settle { server.store().readInfo("1001", "202400011").firstOrNull { it["start_index"] == "2" } } != null)
        // Deleting the local record and closing the book leave the server's copy as the only saved
        // position for the next open.
        lib.deleteReadInfo(lib.getLastReadInfo("202400011", "00", "B"))
        BookPlayer.instance.closeOpenedBook()

        val again = ShelfBooks.tapOnShelf("T202400011")
        Robolectric.buildActivity(PdfViewerActivity::class.java, again).setup()
        // The shelf's notice may show meanwhile: the offer is the dialog with the last-read title.
        val dialog = settle {
            ShadowDialog.getShownDialogs().lastOrNull { it.isShowing
                && it.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() == app().getString(R.string.last_read) }
        } as androidx.appcompat.app.AlertDialog
        val player = BookPlayer.instance.pdfPlayer!!
        // Until the offer is accepted the book stays on its first page.
        assertEquals(0, player.pageNum)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle { player.pageNum.takeIf { it == 2 } }
        assertEquals(2, player.pageNum)
    }

    @Test
    fun topToBottomReadingSetInTheSettingsTurnsOnATapBelowTheMiddle() {
        val (_, intent) = openFromShelf(shelfBook(server, "202400011", "B", ".ppdf"))
        val controller = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup()
        val viewer = controller.get()
        settle { viewer.findViewById<ImageView>(R.id.bookPage)!!.takeIf { it.drawable != null } }
        val settings = Robolectric.buildActivity(PdfSettingActivity::class.java,
            Intent(viewer, PdfSettingActivity::class.java).putExtra("isRightComics", false)).setup()
        // Position 1 in the direction spinner is stored as left-comics page direction 2, read back
        // below.
        settings.get().findViewById<android.widget.Spinner>(R.id.pageDirectionSpinner)!!.setSelection(1)
        shadowOf(Looper.getMainLooper()).idle()
        // Finishing and stopping the settings screen stores the choice and starts the viewer
        // again.
        settings.get().finish()
        settings.pause().stop()
        assertEquals(2, BookPlayer.instance.preference!!.getLeftComicsPageDirection())

        // The settings screen brings the viewer back, which now reads top to bottom.
        controller.newIntent(shadowOf(settings.get()).nextStartedActivity)
        // The gray loading image hides once the viewer has reloaded after the new intent.
        settle { viewer.findViewById<View>(R.id.loadingGifGray1)!!.takeIf { it.visibility != View.VISIBLE } }
        // A tap in the centre column at 0.9 of the height now turns to page index 1.
        tap(viewer.findViewById(R.id.bookPage)!!, 0.5f, 0.9f)
        settle { BookPlayer.instance.pdfPlayer!!.pageNum.takeIf { it == 1 } }
        assertEquals(1, BookPlayer.instance.pdfPlayer!!.pageNum)
    }

    @Test
    fun theLastPageOfAVolumeOpensTheNextVolume() {
        val store = server.store()
        // Both volumes are marked as paid for member 1001, so the store will serve the second one.
        store.setPaid("1001", "202400011", "00")
        store.setPaid("1001", "202400012", "00")
        val lib = BookPlayer.instance.myLibraryManager!!
        // The shelf's series head for both volumes of the store's sync; the first is downloaded.
        val first = shelfBook(server, "202400011", "B", ".ppdf", "200002")
        shelfBook(server, "202400012", "B", ".ppdf", "200002", download = false)
        val head = lib.findDownloadSeries("200002")!!
        // Finds the first volume's entry in the series list under the head that shelfBook created.
        val volume = lib.getSeriesList(head.id, Sort.SERIES_DESC, Asc.Asending, 0, 10, false, false, false)!!
            .first { it.book_num == "202400011" }
        // Copying the downloaded file's name and time onto the series row ties that volume to the
        // file that shelfBook fetched.
        volume.file_name = first.file_name
        volume.download_time = first.download_time
        lib.updateSeriesDownloadTimeAndFilePath(volume)

        // LoadActivity gets the series head and the volume's row, so the viewer opens as part of a
        // series.
        val load = Intent(app(), LoadActivity::class.java).putExtra("book", head).putExtra("series", lib.getSeries(volume.id))
        Robolectric.buildActivity(LoadActivity::class.java, load).setup()
        val intent = settle { shadowOf(app()).nextStartedActivity }
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        settle { viewer.findViewById<ImageView>(R.id.bookPage)!!.takeIf { it.drawable != null } }
        val player = BookPlayer.instance.pdfPlayer!!
        // On the last page, next() has no page left in this volume and starts the next volume's
        // activity instead.
        player.loadPage(player.pageCount - 1)
        viewer.next()
        val next = settle { shadowOf(app()).nextStartedActivity }!!
        assertEquals("202400012", next.getParcelableExtra<SeriesDTO>("series")!!.book_num)
        // The next volume is fetched from the store and opened in the viewer.
        Robolectric.buildActivity(ViewNextBookActivity::class.java, next).setup()
        assertEquals(PdfViewerActivity::class.java.name, settle { shadowOf(app()).nextStartedActivity }!!.component!!.className)
        assertEquals("202400012", BookPlayer.instance.pdfPlayer!!.book_num)
    }

    @Test
    fun aSecondBookOpenedOverTheViewerKeepsItsProgressAfterTheDeviceTurns() {
        val lib = BookPlayer.instance.myLibraryManager!!
        val first = shelfBook(server, "202400011", "B", ".ppdf")
        val second = shelfBook(server, "202400013", "B", ".ppdf")
        val controller = Robolectric.buildActivity(PdfViewerActivity::class.java, openFromShelf(first).second).setup()
        val viewer = controller.get()
        settle { viewer.findViewById<ImageView>(R.id.bookPage)!!.takeIf { it.drawable != null } }
        // The second book reaches the open viewer; then the device turns and the reader leaves.
        controller.newIntent(openFromShelf(second).second)
        // Rotating to landscape must leave the second book open in the viewer.
        controller.configurationChange(android.content.res.Configuration(viewer.resources.configuration)
            .apply { orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE })
        settle { viewer.findViewById<ImageView>(R.id.bookPage)!!.takeIf { it.drawable != null } }
        controller.pause().stop()
        assertEquals("202400013", BookPlayer.instance.pdfPlayer!!.book_num)
        // Only the second book gets a last-read time; the first, replaced before the reader left,
        // has none.
        assertNotNull(lib.getBook(second.id)!!.last_read_time)
        assertNull(lib.getBook(first.id)!!.last_read_time)
    }

    private fun app() = org.robolectric.RuntimeEnvironment.getApplication()

    @Test
    fun aProtectedPdfEndsInTheLicenceRefusal() {
        val book = shelfBook(server, "202400032", "B", ".bpdf")
        val (load, intent) = openFromShelf(book)
        // A null intent means the load activity started no viewer for the protected file.
        assertNull(intent)
        val dialog = settle { ShadowDialog.getLatestDialog() } as androidx.appcompat.app.AlertDialog
        // The refusal dialog's message must contain this failure text, and no PDF player is left
        // open.
        assertTrue(dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.contains("책읽기가 실패하였습니다"))
        assertNull(BookPlayer.instance.pdfPlayer)
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Confirming the dialog finishes the load activity.
        assertTrue(load.isFinishing)
    }
}
