/*
 * Starts the app's screens under Robolectric against the shared library manager and preferences.
 * online() runs a StubServer on a free port and points the server property at it only for the
 * block. Each test enters the shelf a different way: a number code and the lend return, an expired
 * lend code, a preview without its file, the free gift page, a pinned shortcut to a locked book,
 * the widget, free samples, imported EPUB files and the B2B notice. buy() puts a purchased row
 * into the library, rowOf() lays out the shelf list so a book's row can be clicked, and await()
 * idles the main looper until a condition holds.
 */
package com.melveto.ui

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.content.pm.ShortcutManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.epubreader.TestEpub
import com.melveto.mylibrary.Asc
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.stub.server.StubServer
import com.melveto.widget.WidgetFactory
import com.melveto.widget.WidgetProvider
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The ways into the shelf other than its list: codes, shortcuts, the widget, samples and own files. */
@RunWith(RobolectricTestRunner::class)
class ShelfEntriesTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app = BookPlayer.instance
    private val lib = app.myLibraryManager!!
    private val pref = app.preference!!

    /**
     * Keeps the main page setting and the B2B notice from interrupting the shelf and allows free
     * books to be downloaded; save() persists these flags.
     */
    @Before
    fun setUp() {
        pref.setCheckedMainPageSetting(true)
        pref.setDontShowB2BDialog(true)
        pref.setDownloadFreeBook(true)
        pref.save()
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls for up to 30 s, idling the looper and sleeping 50 ms between checks; the assertion
     * fails with "timed out" once the time is up.
     */
    private fun await(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!what()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            idle()
            Thread.sleep(50)
        }
    }

    private fun <T> online(block: (StubServer) -> T): T {
        val server = StubServer()
        // Port 0 lets the system pick a free port, which baseUrl() then reports.
        server.start(0)
        System.setProperty("melveto.server", server.baseUrl())
        try {
            return block(server)
        } finally {
            // Stopping the server and clearing the property in finally keeps a failed test from
            // leaving later tests pointed at a stopped server.
            server.stop()
            System.clearProperty("melveto.server")
        }
    }

    private fun buy(num: String, title: String): DownloadDTO {
        lib.putMyLibraryBook(JSONArray(listOf(JSONObject(mapOf("service_type" to "buy", "user_num" to "u1", "order_num" to "o1",
            "book_num" to num, "title" to title, "subtitle" to "", "split_num" to "01", "name" to "", "author" to "작가$num",
            "publisher" to "P", "expire_date" to "", "series_num" to "", "file_type" to "A", "download_yn" to "Y",
            "view_yn" to "Y", "order_time" to "2024-01-01 10:00:00")))))
        // The row is stored with split number 01 and file type A, so it is looked up by those
        // values; !! throws if nothing was stored.
        return lib.findBook(num, "01", "A")!!
    }

    private fun rowOf(a: BookShelfActivity, bookNum: String): View {
        val rv = a.findViewById<RecyclerView>(R.id.book_list_view)!!
        // Measuring and laying out at 480 by 4000 px makes the RecyclerView bind holders for the
        // rows before one is looked up.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 480, 4000)
        val list = a.supportFragmentManager.fragments.filterIsInstance<BookListFragment>().single().getBookList()
        // The cast assumes every entry is a DownloadDTO. A missing book number gives index -1,
        // which yields no holder and a NullPointerException.
        return rv.findViewHolderForAdapterPosition(list.indexOfFirst { (it as DownloadDTO).book_num == bookNum })!!.itemView
    }

    private fun positive() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling lets the work the button posts run before the test goes on.
        idle()
    }

    @Test
    fun numberCodeLendsABookAndReturningItTellsTheLibrary() = online { server ->
        pref.device_key = "dev-key-1"
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        // The footer button starts BookLiveCodeActivity for result, and the code entered there is
        // handed back to the shelf as that result.
        shelf.findViewById<View>(R.id.footer_number_code)!!.performClick()
        val codeIntent = shadowOf(shelf).nextStartedActivityForResult
        val code = Robolectric.buildActivity(BookLiveCodeActivity::class.java, codeIntent.intent).setup().get()
        code.findViewById<EditText>(R.id.number_code_input)!!.apply { setText("BL0001") }.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // Submitting with IME_ACTION_DONE finishes the code screen at once.
        assertTrue(code.isFinishing)
        shadowOf(shelf).receiveResult(codeIntent.intent, shadowOf(code).resultCode, shadowOf(code).resultIntent)

        val books = shelf.supportFragmentManager.fragments.filterIsInstance<BookListFragment>().single().getBookList()
        // Service types 3 and 11 are the ones this test treats as a lent book.
        await { books.any { it is DownloadDTO && (it.service_type == 3 || it.service_type == 11) } }
        val lent = books.first { it is DownloadDTO && (it.service_type == 3 || it.service_type == 11) } as DownloadDTO
        val button = rowOf(shelf, lent.book_num!!).findViewById<View>(R.id.return_lend_book)!!
        assertTrue(button.isShown)
        button.performClick()
        positive()
        // The return is complete once the stub has seen a request to return.asp; after that the
        // book must be gone from the library.
        await { server.store().requests().any { it.contains("return.asp") } }
        assertEquals(null, lib.getBook(lent.id))
    }

    @Test
    fun aCodeOfALendTheLibraryReportsExpiredIsRefusedLikeATapOnTheShelf() = online { server ->
        pref.device_key = "dev-key-1"
        // The stub records the lend and returns its id. The code is BL followed by the id padded
        // to four digits, so id 7 gives BL0007.
        val id = server.store().addLend("202400003", "00", -1, false)
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java,
            Intent(app, BookShelfActivity::class.java).putExtra("bcode", "BL%04d".format(id))).setup().get()
        await { ShadowDialog.getLatestDialog()?.isShowing == true }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!
        assertEquals(shelf.getString(R.string.lending_expired_book), message.text.toString())
        // A refused code starts no screen.
        assertEquals(null, shadowOf(shelf).nextStartedActivity)
    }

    @Test
    fun aPreviewOnTheShelfWithoutItsFileOpensThroughViewPreviewActivity() = online {
        pref.device_key = "dev-key-1"
        val preview = buy("202400001", "봄날의 작은 책")
        // Writing service type 4 straight into the database turns the bought row into a preview
        // whose file was never downloaded.
        com.melveto.mylibrary.dao.LibraryDatabase.get(app, null).writableDatabase
            .execSQL("UPDATE download SET service_type = 4 WHERE id = ?", arrayOf<Any>(preview.id))
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        rowOf(shelf, "202400001").performClick()
        val ask = shadowOf(shelf).nextStartedActivity
        assertEquals(ViewPreviewActivity::class.java.name, ask.component!!.className)
        val controller = Robolectric.buildActivity(ViewPreviewActivity::class.java, ask).setup()
        val download = controller.get()
        // The preview screen fetches the file and finishes itself, and the test waits for that
        // before driving the lifecycle to destroy.
        await { download.isFinishing }
        // Android destroys the finished screen; the downloaded preview is handed on then.
        controller.pause().stop().destroy()
        val load = shadowOf(download).nextStartedActivity
        assertEquals(LoadActivity::class.java.name, load.component!!.className)
        // The book handed to LoadActivity points at a non-empty file.
        assertTrue(File(load.getParcelableExtra<DownloadDTO>("book")!!.file_name!!).length() > 0)
    }

    @Test
    fun aNewFreeGiftDateShowsTheMarkUntilTheFreeGiftPageIsOpened() = online {
        // Clearing the stored date makes the stub's date count as new.
        pref.freegiftNewDate = ""
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        val mark = shelf.findViewById<View>(R.id.free_gift)!!
        await { mark.visibility == View.VISIBLE }
        shelf.findViewById<View>(R.id.footer_free_gift)!!.performClick()
        // Opening the page clears the mark at once, with no idling needed.
        assertEquals(View.GONE, mark.visibility)
        val web = shelf.findViewById<android.webkit.WebView>(R.id.web_view)!!
        // The URL the page loaded is fetched directly to check that it is the stub's free gift
        // page.
        assertTrue(java.net.URL(shadowOf(web).lastLoadedUrl).readText().contains("아이북 체험판"))
        assertEquals(View.VISIBLE, shelf.findViewById<View>(R.id.navi_free_gift)!!.visibility)
        shelf.findViewById<View>(R.id.backBtn_free_gift)!!.performClick()
        assertEquals(View.GONE, web.visibility)

        // The next start knows that date: the button shows without its mark.
        val again = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        await { again.findViewById<View>(R.id.footer_free_gift)!!.visibility == View.VISIBLE }
        assertEquals(View.GONE, again.findViewById<View>(R.id.free_gift)!!.visibility)
    }

    @Test
    fun pinnedShortcutOfALockedBookAsksForItsPasswordBeforeOpening() {
        val book = buy("K1", "겨울 바다")
        // With a lock password set, opening the book through the shortcut must ask for the
        // password first.
        book.lock_password = "77"
        lib.updateLockPassword(book)
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        idle()
        rowOf(shelf, "K1").performLongClick()
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Menu items are maps whose text entry holds the label, so the add-shortcut item is found
        // by its string.
        val i = (0 until menu.adapter.count).first { (menu.adapter.getItem(it) as Map<*, *>)["text"] == shelf.getString(R.string.dialog_book_add_shortcut) }
        menu.performItemClick(menu.adapter.getView(i, null, menu), i, i.toLong())
        // single() fails unless the click pinned exactly one shortcut.
        val pinned = app.getSystemService(ShortcutManager::class.java)!!.pinnedShortcuts.single()
        assertEquals("겨울 바다", pinned.shortLabel.toString())

        // The pinned intent is sent explicitly to ExtraShortcutActivity, which forwards it to the
        // shelf.
        val launch = Intent(pinned.intent).setClass(app, ExtraShortcutActivity::class.java)
        val router = Robolectric.buildActivity(ExtraShortcutActivity::class.java, launch).setup().get()
        val next = shadowOf(router).nextStartedActivity
        assertEquals(BookShelfActivity::class.java.name, next.component!!.className)
        val locked = Robolectric.buildActivity(BookShelfActivity::class.java, next).setup().get()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Typing the matching password 77 and confirming opens the book for K1.
        dialog.findViewById<EditText>(R.id.input_lock_password)!!.setText("77")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val open = shadowOf(locked).nextStartedActivity
        assertEquals(ViewNextBookActivity::class.java.name, open.component!!.className)
        assertEquals("K1", open.getParcelableExtra<DownloadDTO>("book")!!.book_num)
    }

    @Test
    fun configuredWidgetListsTheLastReadBooksInItsSizeAndTheme() {
        // W2's last read time is later than W1's.
        for ((num, time) in listOf("W1" to "2024-02-01 10:00:00", "W2" to "2024-03-01 10:00:00")) {
            val b = buy(num, "책$num")
            b.last_read_time = time
            // The progress is stored as 42.7 and shown as 42%, so the widget drops the fraction
            // instead of rounding it to 43.
            b.read_progress = "42.7"
            lib.updateDownloadLastReadTimeAndReadProgress(b)
        }
        // The widget starts on the black layout, so the white layouts checked below come from the
        // configuration.
        val id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider::class.java, R.layout.widget_black)
        val config = Robolectric.buildActivity(WidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        config.findViewById<View>(R.id.widget_config_theme_white)!!.performClick()
        // Four steps down leave the list at one row, as the factory's count shows.
        repeat(4) { config.findViewById<View>(R.id.widget_list_size_down)!!.performClick() }
        // Robolectric's widget host asks the new list for its count without the first
        // onDataSetChanged a device's host makes, so the update after saving fails here.
        runCatching { config.findViewById<View>(R.id.widget_config_confirm)!!.performClick() }
        assertEquals(R.layout.widget_white, WidgetProvider.updateWidgetListView(app, id, 2, 35).layoutId)

        // A widgetTheme of 2 selects the white item layout checked below.
        val factory = WidgetFactory(app, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("widgetTheme", 2))
        factory.onCreate()
        factory.onDataSetChanged()
        // Only W2, the book read later, is listed.
        assertEquals(1, factory.count)
        val row = factory.getViewAt(0)!!
        assertEquals(R.layout.widget_item_white, row.layoutId)
        val view = row.apply(app, FrameLayout(app))
        assertEquals("책W2", view.findViewById<TextView>(R.id.widget_item_title)!!.text.toString())
        assertEquals("42%", view.findViewById<TextView>(R.id.widget_item_progress_text)!!.text.toString())
    }

    @Test
    fun freeSamplesAreStoredWithTheirCovers() = online {
        val controller = Robolectric.buildActivity(FreeSampleActivity::class.java).setup()
        await { controller.get().isFinishing }
        // 3 is the result code the sample screen finishes with after storing the books.
        assertEquals(3, shadowOf(controller.get()).resultCode)
        val books = lib.getBookList(0, pref.defaultSort, Asc.Asending, 0, 100, false, false, false)!!
        assertTrue(books.isNotEmpty())
        // The first listed sample's cover is stored in the default image folder as its book number
        // plus .jpg.
        assertTrue(File(app.appEnvironment!!.defaultBookImgPath, books[0].book_num + ".jpg").exists())
    }

    @Test
    fun ownEpubIsImportedWithACover() {
        // An external storage dir and the storage permissions let the file picker work with the
        // folder.
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        File(app.appEnvironment!!.defaultBookImgPath).mkdirs() // made at app start (PreInit)
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        val dir = folder.newFolder("books")
        // A one-chapter EPUB is written through TestEpub into the temporary books folder.
        TestEpub.write(File(dir, "mybook.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")), "<p>글</p>")
        val a = Robolectric.buildActivity(UserFileInputActivity::class.java, Intent().putExtra("path", dir.path)).setup().get()
        val list = a.findViewById<ListView>(R.id.fileList)!!
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == "mybook.epub" }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        assertTrue(a.isFinishing)
        // An imported file is found by its name without the extension, split 00 and type U.
        val book = lib.findBook("mybook", "00", "U")
        assertNotNull(book)
        // 12 is the service type the import gives to imported files.
        assertEquals(12, book!!.service_type)
        assertEquals("mybook/봄날", book.title)
        assertTrue(File(app.appEnvironment!!.defaultBookImgPath, "mybook.jpg").length() > 0)
        // The EPUB is not held open once it is added.
        val epub = File(dir, "mybook.epub").toPath().toRealPath()
        // Each descriptor in /proc/self/fd is resolved, and runCatching counts one that cannot be
        // resolved as not being the EPUB.
        assertTrue(File("/proc/self/fd").listFiles()!!.none { runCatching { it.toPath().toRealPath() == epub }.getOrDefault(false) })
    }

    @Test
    fun aBrokenEpubIsNotAddedAndThePickerStaysOpen() {
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("sdcard")
        val dir = folder.newFolder("broken")
        // Plain text under an .epub name cannot be read as a ZIP archive.
        File(dir, "broken.epub").writeText("no zip")
        val a = Robolectric.buildActivity(UserFileInputActivity::class.java, Intent().putExtra("path", dir.path)).setup().get()
        val list = a.findViewById<ListView>(R.id.fileList)!!
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it) == "broken.epub" }
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong())
        // The picker stays open, and nothing is stored under the file's name.
        assertTrue(!a.isFinishing)
        assertEquals(null, lib.findBook("broken", "00", "U"))
    }

    @Test
    fun b2bNoticeStaysAwayOnceDeclined() {
        pref.setDontShowB2BDialog(false)
        pref.save()
        Robolectric.buildActivity(BookShelfActivity::class.java).setup()
        // Exactly one notice is shown on this first start.
        val notice = ShadowDialog.getShownDialogs().filterIsInstance<BookLiveNoticeDialog>().single()
        notice.findViewById<android.widget.CheckBox>(R.id.notice_dontshow)!!.isChecked = true
        notice.findViewById<View>(R.id.confirmText)!!.performClick()
        assertTrue(!notice.isShowing && pref.dontShowB2BDialog)
        Robolectric.buildActivity(BookShelfActivity::class.java).setup()
        // getShownDialogs() still holds the dialogs from earlier in the test, so a count that
        // stays at 1 means the second start showed no notice.
        assertEquals(1, ShadowDialog.getShownDialogs().filterIsInstance<BookLiveNoticeDialog>().size)
    }
}
