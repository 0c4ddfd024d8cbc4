/*
 * Drives the EPUB viewer end to end under Robolectric, with a local StubServer standing in for the
 * network. Each test writes a generated book into the shelf directory and the library, and opens
 * it through LoadActivity. It then builds whichever activity LoadActivity started, from that same
 * intent. Readers act through touch events dispatched on epub_view at shares of its size. Results
 * are read from the shared BookPlayer.instance (its epubDocument, preference and myLibraryManager)
 * and from shadows of started activities, results and dialogs. Work completes on the main looper,
 * so every check after an action goes through await, which advances the looper in 100 ms steps
 * before testing its condition.
 */
package com.melveto.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.TranslateAnimation
import androidx.appcompat.app.AlertDialog
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.NextPageEffect
import com.melveto.bookplayer.ViewerEnvironment
import com.melveto.epubreader.TestEpub
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.stub.server.StubServer
import java.io.File
import java.util.Date
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** A book on the shelf opens through LoadActivity in the EPUB viewer, which turns, keeps and marks its pages. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Epub30ViewerActivityTest {
    /**
     * Application singleton: tests read the open document, preferences and library through it
     * rather than through the activities.
     */
    private val app = BookPlayer.instance
    /**
     * The library the shelf book is stored in, and where saved read positions, bookmarks and
     * scraps are read back from.
     */
    private val lib = app.myLibraryManager!!
    /**
     * One stub server per test instance, started on a free port in start and stopped in stop.
     */
    private val server = StubServer()
    /**
     * Eighty numbered paragraphs joined with no separator, so that each chapter spans several
     * pages and page turns have somewhere to go.
     */
    private val text = (1..80).joinToString("") { "<p>$it 번째 문단의 글입니다. 봄날은 간다.</p>" }

    @Before
    fun start() {
        // Port 0 lets the system pick a free port; baseUrl reports it, and it is published under
        // the melveto.server property before any activity is built.
        server.start(0)
        System.setProperty("melveto.server", server.baseUrl())
        // A spinner reports its selection after layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true")
        // Device key and member number are saved before every test; memberNum matches the user_num
        // "{1001}" the shelf book is stored with.
        app.preference!!.device_key = "AB-CD-EF"
        app.preference!!.memberNum = "{1001}"
        app.preference!!.save()
    }

    /**
     * Stopping after each test frees the port, so the next test's start(0) gets a fresh server.
     */
    @After
    fun stop() = server.stop()

    /** The book stored as the shelf keeps a downloaded one: its row, then its file and download time. */
    private fun shelfBook(ext: String = ".epub", chapters: Int = 2): DownloadDTO {
        // mkdirs makes sure the shelf directory exists before the book file is written into it.
        val dir = File(app.appEnvironment!!.defaultBookshelfPath).apply { mkdirs() }
        // Each chapter is a Triple(0, "N장", "Text/chN.xhtml") holding the same text; with chapters
        // = 3 the book has ch1 to ch3 in that order.
        val path = TestEpub.write(File(dir, "B100001$ext"), (1..chapters).map { Triple(0, "${it}장", "Text/ch$it.xhtml") },
            *Array(chapters) { text })
        // addMyLibrary returns the stored rows; [0] is the one just added, which carries the id
        // the library gave it.
        val book = lib.addMyLibrary(arrayListOf(DownloadDTO(service_type = 1, user_num = "{1001}", book_num = "B1000",
            split_num = "01", file_type = "A", title = "봄날")))!![0]
        // Path and download time are set on the stored row and written back together by
        // updateDownloadTimeAndFilePath.
        book.file_name = path
        book.download_time = BookPlayer.dateString(Date())
        lib.updateDownloadTimeAndFilePath(book)
        // Re-reading by id returns the book as the library now holds it, path and time included.
        return lib.getBook(book.id)!!
    }

    /**
     * Advances the main looper's clock by 100 ms, running every task that falls due in that time.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)

    /**
     * The block handed to TestEpub.await idles the looper before each check, so posted work and
     * delayed callbacks can make the condition true.
     */
    private fun await(condition: () -> Boolean) = TestEpub.await {
        idle()
        condition()
    }

    /** Opens the book the way the shelf has it opened and returns the intent LoadActivity starts. */
    private fun load(book: DownloadDTO): Pair<Activity, Intent?> {
        // setup() takes LoadActivity through create, start and resume, with the book passed as the
        // "book" extra.
        val load = Robolectric.buildActivity(LoadActivity::class.java,
            Intent(app, LoadActivity::class.java).putExtra("book", book)).setup().get()
        var next: Intent? = null
        // Waits until LoadActivity has either started the next activity or shown a dialog; a
        // refused book only shows a dialog, so next stays null.
        await {
            next = shadowOf(load).nextStartedActivity
            next != null || ShadowDialog.getLatestDialog()?.isShowing == true
        }
        // LoadActivity is returned too, so a test can check that it finishes after its dialog.
        return load to next
    }

    /**
     * Fails unless LoadActivity chose the EPUB viewer, then builds the viewer from that same
     * intent. It waits until the document has loaded and counted all its pages, because tests
     * compare page numbers and totalPageCount, which need the count.
     */
    private fun open(book: DownloadDTO): ActivityController<Epub30ViewerActivity> {
        val next = load(book).second!!
        assertEquals(Epub30ViewerActivity::class.java.name, next.component!!.className)
        val viewer = Robolectric.buildActivity(Epub30ViewerActivity::class.java, next).setup()
        await { app.epubDocument!!.isLoadFinished && app.epubDocument!!.isCalcAllPage }
        return viewer
    }

    /** A tap at a share of the page's width and height. */
    private fun tap(activity: Activity, fx: Float, fy: Float) {
        // Taps apart by more than the double-tap time, as a reader turns pages.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS)
        val view = activity.findViewById<View>(R.id.epub_view)!!
        // fx and fy are shares of the view's size: with a view 1000 pixels wide, 0.9 gives x =
        // 900. Tests use 0.9 to turn forward, 0.1 to turn back and 0.5 for the menu.
        val (x, y) = view.width * fx to view.height * fy
        val time = SystemClock.uptimeMillis()
        // DOWN and UP carry the same event time, so the viewer sees a tap; select holds the finger
        // down for a second to get a long press instead.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0))
        idle()
    }

    /** Pixels of the page view that are not the page background: the drawn text. */
    private fun ink(activity: Activity): Int {
        val view = activity.findViewById<View>(R.id.epub_view)!!
        // Native graphics mode makes view.draw paint real pixels. The bitmap is first filled with
        // the background colour, so only what the view paints differs from it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(app.preference!!.backgroundColor)
        view.draw(Canvas(bitmap))
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Counts every pixel that differs from the background; a blank page gives 0.
        return pixels.count { it != app.preference!!.backgroundColor }
    }

    @Test
    fun aBookOnTheShelfOpensInItsViewer() {
        val viewer = open(shelfBook()).get()
        val doc = app.epubDocument!!
        // The viewer opens at the first chapter's file.
        assertEquals("Text/ch1.xhtml", doc.getContentName())
        // totalPageNum counts from 0 across the whole book, so 0 is the first page.
        assertEquals(0, doc.totalPageNum)
        // More than 500 pixels off the background show that text was drawn on the page.
        assertTrue(ink(viewer) > 500)
    }

    @Test
    fun aViewerRecreatedWithoutItsDocumentOpensTheBookAgain() {
        // After the process was killed in the background no document is open, only the saved state.
        val book = shelfBook()
        val state = Bundle().apply { putParcelable("book", book) }
        // create(state) passes the bundle as saved instance state; the viewer gets no intent
        // extras.
        val viewer = Robolectric.buildActivity(Epub30ViewerActivity::class.java).create(state).get()
        val next = shadowOf(viewer).nextStartedActivity
        assertEquals(LoadActivity::class.java.name, next.component!!.className)
        // The same stored id goes back to LoadActivity, so the book that was open is opened again.
        assertEquals(book.id, next.getParcelableExtra<DownloadDTO>("book")!!.id)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun aTurnedPageIsSavedOnLeavingAndOpenedAgain() {
        val book = shelfBook()
        val controller = open(book)
        val viewer = controller.get()
        // Three forward taps, each awaited until the page number rises by one: 0 to 1, 1 to 2,
        // then 2 to 3.
        repeat(3) {
            val page = app.epubDocument!!.totalPageNum
            tap(viewer, 0.9f, 0.5f)
            await { app.epubDocument!!.totalPageNum == page + 1 }
        }
        val doc = app.epubDocument!!
        // getObjectIndex is the position inside the current chapter that is saved as
        // mark_position; a value above 0 shows the reader moved past the chapter's start.
        val position = doc.getObjectIndex()
        assertTrue(position > 0)
        // Pausing and stopping the viewer stores the last-read info, which is then looked up by
        // the book_num, split_num and file_type given in shelfBook.
        controller.pause().stop()
        val saved = lib.getLastReadInfo("B1000", "01", "A")!!
        assertEquals(doc.getContentName(), saved.content)
        assertEquals(position, saved.mark_position)

        // Destroying the viewer and closing the book makes the next open build a new document; the
        // identity check below proves it did.
        controller.destroy()
        app.closeOpenedBook()
        open(book)
        assertTrue(doc !== app.epubDocument)
        // The reopened book resumes at page 3 and at the same object index it was left at.
        assertEquals(3, app.epubDocument!!.totalPageNum)
        assertEquals(position, app.epubDocument!!.getObjectIndex())
    }

    @Test
    fun pageTurnsCrossEveryChapterToTheLastAndBack() {
        // Three chapters, so forward and backward turns both have to cross two chapter boundaries.
        val viewer = open(shelfBook(chapters = 3)).get()
        val doc = app.epubDocument!!
        // totalPageCount counts pages across the whole book; the last page's number is one less,
        // so 12 pages give 11.
        val last = doc.totalPageCount - 1
        for (page in 1..last) {
            tap(viewer, 0.9f, 0.5f)
            // isLoadFinished is awaited as well, because a turn across a chapter boundary loads
            // the next chapter's content.
            await { doc.isLoadFinished && doc.totalPageNum == page }
        }
        assertEquals("Text/ch3.xhtml", doc.getContentName())
        // Back from the second-to-last page down to 0, tapping at the left tenth of the page.
        for (page in last - 1 downTo 0) {
            tap(viewer, 0.1f, 0.5f)
            await { doc.isLoadFinished && doc.totalPageNum == page }
        }
        assertEquals("Text/ch1.xhtml", doc.getContentName())
    }

    @Test
    fun aProtectedBookWithoutLicenceIsRefusedWithTheAppsMessage() {
        // The book is stored with the .bpub extension instead of .epub.
        val book = shelfBook(".bpub")
        // The .hsc file sits beside the book under the same base name, so ".../B100001.bpub" gives
        // ".../B100001.hsc".
        File(book.file_name!!.removeSuffix(".bpub") + ".hsc").writeText("device_key=ABCDEF\n")
        val (load, next) = load(book)
        // No activity is started; the dialog alone ended load's wait.
        assertNull(next)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.startsWith("책읽기가 실패하였습니다"))
        // A refused book leaves no document open.
        assertNull(app.epubDocument)
        // Confirming the dialog finishes LoadActivity; idle lets that click's work run first.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(load.isFinishing)
    }

    @Test
    fun pagesTurnWithTheEffectTheSettingsChose() {
        val viewer = open(shelfBook()).get()
        val page = viewer.findViewById<View>(R.id.epub_view)!!
        // epub_turn_page holds the page that was turned away, drawn under the new one during the
        // effect.
        val turned = viewer.findViewById<View>(R.id.epub_turn_page)!!
        // The new page comes in, and the page that went (kept under it) goes, in the effect's animations.
        for ((effect, animations) in listOf(NextPageEffect.SLIDE to listOf(TranslateAnimation::class.java, TranslateAnimation::class.java),
                NextPageEffect.SPLASH_APPEAR to listOf(AlphaAnimation::class.java), NextPageEffect.NONE to emptyList())) {
            // The preference changes between turns without reopening the book, so the viewer has
            // to read the effect at each turn.
            app.preference!!.nextPageEffect = effect
            // Recorded animations are cleared, so that only this turn's animations are compared.
            shadowOf(page).clearAnimations()
            shadowOf(turned).clearAnimations()
            val number = app.epubDocument!!.totalPageNum
            tap(viewer, 0.9f, 0.5f)
            await { app.epubDocument!!.totalPageNum == number + 1 }
            // A full second lets the effect run out, after which the turned page must be hidden.
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS)
            // The page view's animations come before the turned view's. The effect's name is the
            // failure message, so a failing assertion shows which effect broke.
            assertEquals(effect.name, animations, (shadowOf(page).animations + shadowOf(turned).animations).map { it.javaClass })
            assertEquals(View.GONE, turned.visibility)
        }
    }

    @Test
    fun theMenuBookmarksThePageAndTheViewerShowsIt() {
        val viewer = open(shelfBook()).get()
        tap(viewer, 0.9f, 0.5f)
        await { app.epubDocument!!.totalPageNum == 1 }
        val icon = viewer.findViewById<View>(R.id.epub_bookmark)!!
        // Before any bookmark the icon keeps its space but is not shown.
        assertEquals(View.INVISIBLE, icon.visibility)
        // A tap in the page's centre opens EpubMenuActivity as a separate activity instead of
        // turning the page.
        tap(viewer, 0.5f, 0.5f)
        val menuIntent = shadowOf(viewer).nextStartedActivity
        assertEquals(EpubMenuActivity::class.java.name, menuIntent.component!!.className)
        val menu = Robolectric.buildActivity(EpubMenuActivity::class.java, menuIntent).setup().get()
        // A book's move buttons are named, a serial's are relabelled.
        assertEquals("이전 권" to "다음 권", menu.findViewById<android.widget.TextView>(R.id.movePrevBook)!!.text.toString() to
            menu.findViewById<android.widget.TextView>(R.id.moveNextBook)!!.text.toString())
        menu.findViewById<View>(R.id.bookmarkBtn)!!.performClick()
        idle()
        val doc = app.epubDocument!!
        // The lookup uses the current chapter, object index and objectCount; a result with a
        // position above 0 shows the mark was stored for page 1, not the book's start.
        val mark = lib.selectBookmark(ReadInfoDTO(book_num = "B1000", split_num = "01", file_type = "A",
            content = doc.getContentName(), mark_position = doc.getObjectIndex(), mark_position_end = doc.objectCount))!!
        assertTrue(mark.mark_position > 0)
        // Delivers the menu's result code and data to the viewer as if the menu had closed; the
        // viewer then shows the icon.
        shadowOf(viewer).receiveResult(menuIntent, shadowOf(menu).resultCode, shadowOf(menu).resultIntent)
        assertEquals(View.VISIBLE, icon.visibility)
    }

    /**
     * Opens the menu with a centre tap and returns it together with its intent, so a test can hand
     * the menu's result back through receiveResult.
     */
    private fun menu(viewer: Activity): Pair<EpubMenuActivity, Intent> {
        tap(viewer, 0.5f, 0.5f)
        val intent = shadowOf(viewer).nextStartedActivity
        assertEquals(EpubMenuActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(EpubMenuActivity::class.java, intent).setup().get() to intent
    }

    @Test
    fun theTableOfContentsAndTheProgressBarMoveTheViewer() {
        val viewer = open(shelfBook()).get()
        val doc = app.epubDocument!!
        // Pages count from 0, so the first page of chapter two is numbered with chapter one's page
        // count: a 6-page ch1 puts ch2 at page 6.
        val ch1 = doc.getPageCount("Text/ch1.xhtml")
        val (menu, _) = menu(viewer)
        menu.findViewById<View>(R.id.tocBtn)!!.performClick()
        val toc = Robolectric.buildActivity(TocActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        val list = toc.findViewById<android.widget.ListView>(R.id.tocList)!!
        // Row 1 is the second table-of-contents entry, chapter two.
        list.performItemClick(list.adapter.getView(1, null, list), 1, 1)
        // The table of contents moves the viewer by starting it again.
        assertEquals(Epub30ViewerActivity::class.java.name, shadowOf(toc).nextStartedActivity.component!!.className)
        await { doc.isLoadFinished && doc.getContentName() == "Text/ch2.xhtml" }
        assertEquals(ch1, doc.totalPageNum)

        // The bar counts pages from 1; letting go at 3 shows the third page of the book.
        val (menu2, _) = menu(viewer)
        val bar = menu2.findViewById<android.widget.SeekBar>(R.id.progressBar)!!
        bar.progress = 3
        // The stop-tracking callback is called directly, as lifting the finger from the bar would.
        shadowOf(bar).onSeekBarChangeListener.onStopTrackingTouch(bar)
        assertEquals(Epub30ViewerActivity::class.java.name, shadowOf(menu2).nextStartedActivity.component!!.className)
        await { doc.isLoadFinished && doc.totalPageNum == 2 }
        assertEquals("Text/ch1.xhtml", doc.getContentName())
    }

    /** A long press marks the word under the finger and shows the selection actions. */
    private fun select(activity: Activity, fx: Float, fy: Float) {
        // The same 400 ms gap as tap, so the previous touch is not joined to this one.
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS)
        val view = activity.findViewById<View>(R.id.epub_view)!!
        val (x, y) = view.width * fx to view.height * fy
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
        // A full second between DOWN and UP outlasts the long-press timeout; the UP carries the
        // later event time.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS)
        view.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        idle()
        // Every selection must show the selection menu, or the actions clicked after it are not
        // there.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.selection_menu)!!.visibility)
    }

    @Test
    fun highlightsAreListedByColourAtTheirPageAndJumpBackOrGo() {
        val viewer = open(shelfBook()).get()
        val doc = app.epubDocument!!
        tap(viewer, 0.9f, 0.5f)
        await { doc.isLoadFinished && doc.totalPageNum == 1 }
        // The selection is made on page 1, near the page's upper left.
        select(viewer, 0.3f, 0.2f)
        viewer.findViewById<View>(R.id.selection_highlight)!!.performClick()
        viewer.findViewById<View>(R.id.color2)!!.performClick()
        // single() also asserts that highlighting stored exactly one scrap.
        val red = lib.selectScrapList("B1000", "01", "A")!!.single()
        // The color2 button stores the red highlight colour.
        assertEquals(ViewerEnvironment.HIGHLIGHT_COLOR_RED, red.color)
        assertEquals(ReadInfoDTO.HIGHLIGHTER_PEN, red.info_type)

        // A memo on a selection of the first page, written in MemoActivity.
        tap(viewer, 0.1f, 0.5f)
        await { doc.isLoadFinished && doc.totalPageNum == 0 }
        select(viewer, 0.3f, 0.2f)
        viewer.findViewById<View>(R.id.selection_memo)!!.performClick()
        val memo = Robolectric.buildActivity(MemoActivity::class.java, shadowOf(viewer).nextStartedActivity).setup().get()
        memo.findViewById<android.widget.EditText>(R.id.memo_input)!!.setText("봄 메모")
        memo.findViewById<View>(R.id.memo_save)!!.performClick()
        // Saving the memo sets RESULT_MEMO_SAVE as MemoActivity's result.
        assertEquals(ActivityResult.RESULT_MEMO_SAVE, shadowOf(memo).resultCode)

        val (menu, _) = menu(viewer)
        menu.findViewById<View>(R.id.scrapBtn)!!.performClick()
        val scrap = Robolectric.buildActivity(ScrapActivity::class.java, shadowOf(menu).nextStartedActivity).setup().get()
        val list = scrap.findViewById<android.widget.ListView>(R.id.scrapList)!!
        scrap.findViewById<View>(R.id.highlighterPenBtn)!!.performClick()
        // The pen tab lists the highlight and the memo together.
        assertEquals(2, list.adapter.count)
        // The memo took the pen's last colour; the colour tabs filter by it.
        scrap.findViewById<View>(R.id.scrapColorTabYellow)!!.performClick()
        assertEquals(0, list.adapter.count)
        scrap.findViewById<View>(R.id.scrapColorTabRed)!!.performClick()
        assertEquals(2, list.adapter.count)
        // Once the book's pages are counted each row shows its page in the book.
        val rows = { (0 until list.adapter.count).map { list.adapter.getItem(it) as ReadInfoDTO } }
        // Page numbers are filled in only after the book's pages are counted, so every row is
        // awaited until its number is above 0.
        await { rows().all { it.page_num > 0 } }
        // Listed page numbers count from 1: the highlight made on page 1 shows 2, and the memo
        // made on page 0 shows 1.
        assertEquals(mapOf(red.id to 2), rows().filter { it.info_type == ReadInfoDTO.HIGHLIGHTER_PEN }.associate { it.id to it.page_num })
        assertEquals(listOf(1), rows().filter { it.info_type == ReadInfoDTO.MEMO }.map { it.page_num })
        scrap.findViewById<View>(R.id.memoBtn)!!.performClick()
        // The memo tab lists only memos, with the saved text on its first row.
        assertEquals("봄 메모", (list.adapter.getItem(0) as ReadInfoDTO).memo)

        // Deleting the memo in edit mode removes it from the library; the highlight stays.
        scrap.findViewById<View>(R.id.editBtn)!!.performClick()
        (list.adapter.getItem(0) as ReadInfoDTO).isChecked = true
        scrap.findViewById<View>(R.id.deleteBtn)!!.performClick()
        // Only the red highlight is left in the library.
        assertEquals(listOf(red.id), lib.selectScrapList("B1000", "01", "A")!!.map { it.id })

        // editBtn is clicked again before a row click is used to jump.
        scrap.findViewById<View>(R.id.editBtn)!!.performClick()
        scrap.findViewById<View>(R.id.highlighterPenBtn)!!.performClick()
        // Clicking the highlight restarts the viewer at the page it was made on, page 1.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        assertEquals(Epub30ViewerActivity::class.java.name, shadowOf(scrap).nextStartedActivity.component!!.className)
        await { doc.isLoadFinished && doc.totalPageNum == 1 }
    }

    @Test
    fun aTappedPictureOpensInTheImageViewer() {
        val book = shelfBook()
        // The first chapter begins with a picture (20x10) kept in the book.
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        // The picture is put at the start of the body, so it is the first object of chapter one.
        rewriteFirstChapter(book, mapOf("OEBPS/Images/a.png" to png)) { it.replace("<body>", "<body><p><img src=\"../Images/a.png\"/></p>") }
        val viewer = open(book).get()
        // The tap lands on the picture's rectangle rather than on a page-turn zone.
        tapFirstObject(viewer)
        val next = shadowOf(viewer).nextStartedActivity
        assertEquals(ImageViewerActivity::class.java.name, next.component!!.className)
        val image = Robolectric.buildActivity(ImageViewerActivity::class.java, next).setup().get()
        val drawable = image.findViewById<android.widget.ImageView>(R.id.imageView1)!!.drawable!!
        // The viewer shows the picture at its stored size of 20 by 10.
        assertEquals(20 to 10, drawable.intrinsicWidth to drawable.intrinsicHeight)
    }

    /** Rewrites the book's first chapter (and adds entries) in its file. */
    private fun rewriteFirstChapter(book: DownloadDTO, extra: Map<String, ByteArray>, change: (String) -> String) {
        val file = File(book.file_name!!)
        // Every entry is read into memory first, because opening the output stream on the same
        // file empties it.
        val entries = java.util.zip.ZipFile(file).use { zip -> zip.entries().toList().associate { it.name to zip.getInputStream(it).readBytes() } }
        java.util.zip.ZipOutputStream(file.outputStream()).use { zip ->
            val pages = entries + extra + ("OEBPS/Text/ch1.xhtml" to change(String(entries["OEBPS/Text/ch1.xhtml"]!!)).toByteArray())
            for ((name, bytes) in pages) {
                zip.putNextEntry(java.util.zip.ZipEntry(name))
                zip.write(bytes)
            }
        }
    }

    private fun tapFirstObject(viewer: Activity) {
        // The document gives object 0's rectangle in chapter one.
        val rect = app.epubDocument!!.getObjectRect("Text/ch1.xhtml", 0)!!
        val view = viewer.findViewById<View>(R.id.epub_view)!!
        // The rectangle's centre is turned back into shares for tap: a centre at x = 100 in a view
        // 400 wide gives 0.25.
        tap(viewer, rect.exactCenterX() / view.width, rect.exactCenterY() / view.height)
    }

    @Test
    fun aTappedNoteLinkShowsTheFootnoteUntilTheNextTap() {
        val book = shelfBook()
        rewriteFirstChapter(book, emptyMap()) {
            // The note link is the first object, and it points to a paragraph with id n1 at the
            // chapter's end.
            it.replace("<body>", "<body><p><a href=\"#n1\">주1</a></p>").replace("</body>", "<p id=\"n1\">각주의 글입니다.</p></body>")
        }
        val viewer = open(book).get()
        val doc = app.epubDocument!!
        // Ink of the plain page, used as the baseline.
        val page = ink(viewer)
        tapFirstObject(viewer)
        assertTrue(doc.isOpendFootnote)
        // An open footnote draws more on the page than the baseline.
        assertTrue(ink(viewer) > page)
        // A centre tap closes the footnote before it opens the menu.
        tap(viewer, 0.5f, 0.5f)
        assertFalse(doc.isOpendFootnote)
        // The page draws exactly as before the footnote was opened.
        assertEquals(page, ink(viewer))
    }

    @Test
    fun aSelectionIsSharedAsAQuoteOrLookedUp() {
        val viewer = open(shelfBook()).get()
        val doc = app.epubDocument!!
        select(viewer, 0.3f, 0.2f)
        // Text of the whole first chapter, from object 0 to objectCount; the shared quotation must
        // lie inside it.
        val word = doc.selectionText("Text/ch1.xhtml", 0, doc.objectCount)!!
        viewer.findViewById<View>(R.id.selection_share)!!.performClick()
        val share = shadowOf(viewer).nextStartedActivity
        assertEquals(ShareImageActivity::class.java.name, share.component!!.className)
        val quote = share.getParcelableExtra<com.melveto.mylibrary.dto.ShareDTO>("shareDTO")!!
        // The quote takes its title from the book's stored title.
        assertEquals("봄날", quote.title)
        assertTrue(quote.quotation!!.isNotBlank() && word.contains(quote.quotation!!))
        // Sharing hides the selection menu, so the selection is made again below.
        assertEquals(View.GONE, viewer.findViewById<View>(R.id.selection_menu)!!.visibility)

        select(viewer, 0.3f, 0.2f)
        viewer.findViewById<View>(R.id.selection_dictionary)!!.performClick()
        val search = shadowOf(viewer).nextStartedActivity
        assertEquals(SearchActivity::class.java.name, search.component!!.className)
        // The dictionary search gets the same selected text, trimmed.
        assertEquals(quote.quotation!!.trim(), search.getStringExtra("query"))
    }

    @Test
    fun theMenuLocksTheScreenTurnAndTheViewerKeepsIt() {
        // System auto-rotate is switched on before the viewer opens.
        android.provider.Settings.System.putInt(app.contentResolver, android.provider.Settings.System.ACCELEROMETER_ROTATION, 1)
        val viewer = open(shelfBook()).get()
        val (menu, intent) = menu(viewer)
        menu.findViewById<View>(R.id.rotateBtn)!!.performClick()
        assertEquals(false, app.preference!!.isEnableRotate)
        menu.finish()
        // The menu's result is delivered with code 0 and no data; the viewer applies the stored
        // rotate setting to its orientation.
        shadowOf(viewer).receiveResult(intent, 0, null)
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, viewer.requestedOrientation)

        val (again, intent2) = menu(viewer)
        again.findViewById<View>(R.id.rotateBtn)!!.performClick()
        assertEquals(true, app.preference!!.isEnableRotate)
        shadowOf(viewer).receiveResult(intent2, 0, null)
        // With rotation enabled again, the orientation request returns to unspecified.
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, viewer.requestedOrientation)
    }

    @Test
    fun theMenuMovesToTheNextEpisodeOfASerial() {
        // service_type 2 and split "00" store a serial rather than a single book.
        val book = lib.addMyLibrary(arrayListOf(DownloadDTO(service_type = 2, user_num = "{1001}", book_num = "S2000",
            split_num = "00", file_type = "A", title = "연재")))!![0]
        // Two episodes, 01 and 02, with serial counts 1 and 2.
        lib.putMyLibrarySerial(book, arrayListOf(1, 2).mapTo(ArrayList()) {
            SerialSplitDTO(download_id = book.id, split_num = "0$it", file_type = "A", serialcount = it, name = "${it}화", service_type = 2)
        })
        // The episode with serial count 1 is the one the viewer opens.
        val first = lib.findSerialBySerialCount(book.id, 1, "A")!!
        // The first episode is open, as LoadActivity leaves it for the viewer.
        TestEpub.open(shelfBook().file_name!!)
        // The viewer gets both the serial's row and the episode as extras.
        val viewer = Robolectric.buildActivity(Epub30ViewerActivity::class.java, Intent(app, Epub30ViewerActivity::class.java)
            .putExtra("book", book).putExtra("serial", first)).setup().get()
        val (_, intent) = menu(viewer)
        // The defaults are the opposite of the expected values, so a missing extra also fails:
        // only a next episode exists for the first one.
        assertEquals(true to false, intent.getBooleanExtra("enableViewNext", false) to intent.getBooleanExtra("enableViewPrev", true))

        // The move-next result makes the viewer start ViewNextBookActivity for the next episode
        // and finish itself.
        shadowOf(viewer).receiveResult(intent, ActivityResult.RESULT_MOVE_NEXT_BOOK, null)
        val next = shadowOf(viewer).nextStartedActivity
        assertEquals(ViewNextBookActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getParcelableExtra<SerialSplitDTO>("serial")!!.serialcount)
        assertTrue(viewer.isFinishing)
    }
}
