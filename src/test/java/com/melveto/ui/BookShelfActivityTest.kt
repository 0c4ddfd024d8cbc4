/*
 * Robolectric tests that drive BookShelfActivity with no network, over a library seeded with two
 * bought books and a serial of two episodes. Each test starts the activity with start() and reads
 * the shelf from the one BookListFragment's list. Rows are found by their shown name after the
 * RecyclerView is forced through a layout, so their view holders exist. Dialog helpers pick
 * long-press menu entries and answer the password dialog. Each step idles the main looper before
 * asserting. Flows that cross screens take the started intent, build that activity and hand its
 * result back.
 */
package com.melveto.ui

import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.PendingDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The bookshelf screen driven through its own rows, bars and menus, offline. */
@RunWith(RobolectricTestRunner::class)
class BookShelfActivityTest {
    private val app = BookPlayer.instance
    /**
     * Both come from the application singleton, so the tests seed and read the same store and
     * settings that the activity uses.
     */
    private val lib = app.myLibraryManager!!
    private val pref = app.preference!!

    @Before
    fun setUp() {
        // With no active network the screen sees no connection and works from the seeded library.
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        // A main page already marked as chosen and the B2B dialog turned off let start() land
        // straight on the shelf. save() stores both before the activity reads them.
        pref.setCheckedMainPageSetting(true)
        pref.setDontShowB2BDialog(true)
        pref.save()
        // The two titles sort before the serial's title, and their authors AB1 and AB2 sort after
        // the serial's author A. The sort test depends on both orders.
        lib.putMyLibraryBook(JSONArray(listOf(book("B1", "가을 편지"), book("B2", "나무 이야기"))))
        // Both episodes share serial_num SR and one title. The shelf shows them as a single row
        // under that title and lists E1 and E2 by name only once the row is opened.
        fun episode(n: Int) = JSONObject(mapOf("serial_num" to "SR", "user_num" to "u1", "order_num" to "o", "title" to "다리 연재",
            "author" to "A", "publisher" to "P", "serialcount" to "$n", "split_num" to "00$n", "file_type" to "A",
            "name" to "E$n", "expire_date" to "", "download_yn" to "Y"))
        lib.putMyLibrarySerial(JSONArray(listOf(episode(1), episode(2))))
    }

    /**
     * Every seeded book has split_num 01 and file_type A, which is the key the tests later pass to
     * findBook.
     */
    private fun book(num: String, title: String) = JSONObject(mapOf("service_type" to "buy", "user_num" to "u1", "order_num" to "o1",
        "book_num" to num, "title" to title, "subtitle" to "", "split_num" to "01", "name" to "", "author" to "A$num",
        "publisher" to "P", "expire_date" to "", "series_num" to "", "file_type" to "A", "download_yn" to "Y",
        "view_yn" to "Y", "order_time" to "2024-01-01 10:00:00"))

    /**
     * Runs everything queued on the paused main looper, so posted list updates are in place before
     * an assert reads them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() takes the activity through create, start and resume. The idle afterwards flushes
     * work posted during startup.
     */
    private fun start(): BookShelfActivity = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get().also { idle() }

    private fun list(a: BookShelfActivity): RecyclerView = a.findViewById<RecyclerView>(R.id.book_list_view)!!.also {
        // Measuring and laying out at 480 by 4000 pixels gives rows real sizes and binds view
        // holders. The tall height keeps every row of the small seeded list bound at once.
        it.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        it.layout(0, 0, 480, 4000)
    }

    /**
     * single() fails if the activity holds no list fragment or more than one.
     */
    private fun fragment(a: BookShelfActivity) = a.supportFragmentManager.fragments.filterIsInstance<BookListFragment>().single()

    /**
     * Serial rows give their name and book rows their title, and a null becomes an empty string.
     * Any other row type fails the cast, so this is only used on lists of books and serials.
     */
    private fun names(a: BookShelfActivity) = fragment(a).getBookList().map { if (it is SerialSplitDTO) it.name else (it as DownloadDTO).title }.map { it ?: "" }

    private fun row(a: BookShelfActivity, name: String): View {
        // The name's index in the fragment's list is taken as its adapter position. A missing name
        // gives -1, and the !! on the holder then fails.
        val i = names(a).indexOf(name)
        return list(a).findViewHolderForAdapterPosition(i)!!.itemView
    }

    private fun pick(label: String) {
        // Uses the latest dialog, which must be the long-press menu the caller just opened.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val items = app.resources.getStringArray(R.array.array_dialog_bookshelf_text_1) +
            app.resources.getStringArray(R.array.array_dialog_bookshelf_text_1_lock)
        val lv = dialog.listView
        // Each list entry is a map, and the entry whose text value equals the label is the one
        // clicked.
        val i = (0 until lv.adapter.count).first { (lv.adapter.getItem(it) as Map<*, *>)["text"] == label }
        // The label must be one of the shelf menu strings, from either the unlocked or the locked
        // set.
        assertTrue(items.contains(label))
        // Clicks through the list view with a freshly made row view, as a real tap would reach the
        // dialog's item listener.
        lv.performItemClick(lv.adapter.getView(i, null, lv), i, i.toLong())
        idle()
    }

    private fun confirm(password: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Both the password and its confirmation get the same value. The one helper answers the
        // lock, unlock and open prompts.
        dialog.findViewById<EditText>(R.id.input_lock_password)!!.setText(password)
        dialog.findViewById<EditText>(R.id.input_lock_password_confirm)!!.setText(password)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun shelfListsBooksOpensSerialEpisodesAndABookAndGoesBack() {
        val a = start()
        // Three rows: the two books and the single serial row.
        assertEquals(listOf("가을 편지", "나무 이야기", "다리 연재"), names(a).sorted())
        val title = row(a, "가을 편지").findViewById<android.widget.TextView>(R.id.row_text)!!
        // isShown and a nonzero width show that the row was laid out, not only bound.
        assertTrue(title.isShown && title.width > 0 && title.text.contains("가을 편지"))

        // Opening the serial row moves the page state to 2 and replaces the list with its
        // episodes.
        row(a, "다리 연재").performClick()
        idle()
        assertEquals(2, a.listPageInfo.state)
        assertEquals(listOf("E1", "E2"), names(a).sorted())
        // Back returns to state 0 and the three top-level rows.
        a.onBackPressed()
        idle()
        assertEquals(0, a.listPageInfo.state)
        assertEquals(3, names(a).size)

        // An unlocked book starts ViewNextBookActivity at once and passes its DownloadDTO under
        // the key book.
        row(a, "가을 편지").performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(ViewNextBookActivity::class.java.name, next.component!!.className)
        assertEquals("B1", (next.getParcelableExtra<DownloadDTO>("book"))!!.book_num)
    }

    @Test
    fun settingsChangeTheShelfSortAndLastReadMarkAndTurningTheLockOffAsksItsNumber() {
        // A last read time makes B2 the only book that should carry the last-read mark. The update
        // is written through the library so the shelf reads it.
        lib.findBook("B2", "01", "A")!!.let { it.last_read_time = "2024-02-01 10:00:00"; lib.updateDownloadLastReadTimeAndReadProgress(it) }
        // The lock is on with a known number, so turning it off later must ask for that number.
        pref.lockBookshelfApp = true
        pref.lockPassword = "2580"
        val a = start()
        a.findViewById<View>(R.id.footer_app_setting)!!.performClick()
        val ask = shadowOf(a).nextStartedActivity
        // The settings screen is built from the intent the footer started, so its views can be
        // driven directly.
        val setting = Robolectric.buildActivity(AppSettingActivity::class.java, ask).setup().get()
        // Each sort change is followed by handing the settings result to the shelf, as returning
        // from settings would. That is what makes the shelf sort again.
        fun sortBy(label: String) {
            val spinner = setting.requireViewById<android.widget.Spinner>(R.id.setting_sort)
            spinner.setSelection((0 until spinner.count).first { spinner.getItemAtPosition(it) == label })
            idle()
            shadowOf(a).receiveResult(ask, shadowOf(setting).resultCode, null)
            idle()
        }
        sortBy("저자순")
        // By author the serial's A comes before AB1 and AB2, so the serial leads.
        assertEquals(listOf("다리 연재", "가을 편지", "나무 이야기"), names(a))
        sortBy("제목순")
        assertEquals(listOf("가을 편지", "나무 이야기", "다리 연재"), names(a))
        // The mark stays hidden until the setting is switched. Afterwards only the book with a
        // last read time shows it.
        assertEquals(View.INVISIBLE, row(a, "나무 이야기").findViewById<View>(R.id.read_book_img)!!.visibility)
        setting.requireViewById<View>(R.id.setting_read_book).performClick()
        shadowOf(a).receiveResult(ask, shadowOf(setting).resultCode, null)
        idle()
        assertEquals(View.VISIBLE, row(a, "나무 이야기").findViewById<View>(R.id.read_book_img)!!.visibility)
        assertEquals(View.INVISIBLE, row(a, "가을 편지").findViewById<View>(R.id.read_book_img)!!.visibility)

        // Switching the lock off starts LockNumberActivity and waits for its result.
        setting.requireViewById<View>(R.id.setting_lock).performClick()
        val release = shadowOf(setting).nextStartedActivity
        val lock = Robolectric.buildActivity(LockNumberActivity::class.java, release).setup().get()
        // The wrong number leaves the lock screen open, and only the stored 2580 finishes it.
        for (number in listOf("1111", "2580")) {
            lock.requireViewById<EditText>(R.id.lock_number_input).setText(number)
            lock.requireViewById<View>(R.id.lock_number_ok).performClick()
            assertEquals(number == "2580", lock.isFinishing)
        }
        // That result, handed back to settings, clears lockBookshelfApp.
        shadowOf(setting).receiveResult(release, shadowOf(lock).resultCode, null)
        assertEquals(false, pref.lockBookshelfApp)
    }

    @Test
    fun theMainPageChoiceShowsItsMarkAndAMoveLinksPageStaysOnAFreshInstall() {
        // With no main page chosen, the shelf first starts InitMainSelectActivity and waits for
        // its result.
        pref.setCheckedMainPageSetting(false)
        val a = Robolectric.buildActivity(BookShelfActivity::class.java, android.content.Intent(app, BookShelfActivity::class.java)
            .putExtra("url", "https://www.shop.example/event.asp?id=7")).setup().get()
        val ask = shadowOf(a).nextStartedActivity
        val select = Robolectric.buildActivity(InitMainSelectActivity::class.java, ask).setup().get()
        select.findViewById<View>(R.id.init_set_melveto)!!.performClick()
        val mark = select.findViewById<android.widget.ImageView>(R.id.init_set_melveto_checkbox)!!
        // Selecting the option shows its check mark with a drawable set.
        assertTrue(mark.visibility == View.VISIBLE && mark.drawable != null)
        select.findViewById<View>(R.id.init_set_okbtn)!!.performClick()
        // Once the choice returns, the web view loads the page given in the url extra.
        shadowOf(a).receiveResult(ask, shadowOf(select).resultCode, null)
        val web = a.findViewById<android.webkit.WebView>(R.id.web_view)!!
        assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.contains("event.asp?id=7"))
        // A store link loads in the page; a link to another site opens in the browser.
        val client = shadowOf(web).webViewClient
        // false lets the web view load the address itself. true means the activity took it and
        // started a view intent carrying that address.
        assertEquals(false, client.shouldOverrideUrlLoading(web, "https://www.ebookstore.example/mRoute.asp?site=stories"))
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/page"))
        assertEquals("https://elsewhere.example/page", shadowOf(a).nextStartedActivity.dataString)
    }

    @Test
    fun menuOpensTheTermsPrivacyAndLoginPagesOnTheServer() {
        val a = start()
        val menu = (a.findViewById<View>(R.id.toolBar) as androidx.appcompat.widget.Toolbar).menu
        // Menu items 6 and 7 each start a screen known here only by its class name, so it is built
        // by reflection and checked for the page it loads.
        for ((item, page) in listOf(6 to "notice_view.asp?num=24007", 7 to "privacy.asp")) {
            menu.performIdentifierAction(item, 0)
            val screen = Robolectric.buildActivity(Class.forName(shadowOf(a).nextStartedActivity.component!!.className)
                .asSubclass(android.app.Activity::class.java)).setup().get()
            val web = screen.findViewById<android.webkit.WebView>(R.id.web_view_app_setting)!!
            // Everything before the host is compared, which checks that the page comes from the
            // configured server prefix.
            assertEquals("http://127.0.0.1:9/", shadowOf(web).lastLoadedUrl.substringBefore("www."))
            assertTrue(shadowOf(web).lastLoadedUrl, shadowOf(web).lastLoadedUrl.endsWith(page))
            (screen.findViewById<View>(R.id.access_terms_back_btn) ?: screen.findViewById(R.id.privacy_policy_back_btn))!!.performClick()
            assertTrue(screen.isFinishing)
        }
        // Item 8 opens the login page in its own web view.
        menu.performIdentifierAction(8, 0)
        val login = Robolectric.buildActivity(LoginWebViewActivity::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals("http://127.0.0.1:9/www.shop.example/mRoute.asp?site=shop&page_type=login",
            shadowOf(login.findViewById<android.webkit.WebView>(R.id.webView)!!).lastLoadedUrl)
    }

    @Test
    fun editModeDeletesTheSelectedBooks() {
        val a = start()
        // Menu item 2 puts the shelf into edit mode, state 1.
        a.findViewById<View>(R.id.toolBar)!!.let { (it as androidx.appcompat.widget.Toolbar).menu.performIdentifierAction(2, 0) }
        idle()
        assertEquals(1, a.listPageInfo.state)
        row(a, "나무 이야기").performClick()
        idle()
        // Delete asks first. Confirming removes the selected book from the library and returns to
        // state 0.
        a.findViewById<View>(R.id.edit_delete)!!.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(0, a.listPageInfo.state)
        assertEquals(listOf("가을 편지", "다리 연재"), names(a).sorted())
        assertNull(lib.findBook("B2", "01", "A"))
    }

    @Test
    fun searchListsOnlyMatchingOwnBooks() {
        val a = start()
        // Menu item 1 shows the search field, and the IME search action submits it.
        a.findViewById<View>(R.id.toolBar)!!.let { (it as androidx.appcompat.widget.Toolbar).menu.performIdentifierAction(1, 0) }
        val query = a.findViewById<EditText>(R.id.search_query_text)!!
        query.setText("나무")
        query.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        idle()
        // Search results use state 6 and hold only the titles that contain the query. Back
        // restores all three rows.
        assertEquals(6, a.listPageInfo.state)
        assertEquals(listOf("나무 이야기"), names(a))
        a.onBackPressed()
        idle()
        assertEquals(3, names(a).size)
    }

    @Test
    fun longPressLocksAndUnlocksABookWithItsPassword() {
        val a = start()
        // A long press opens the book menu. Choosing lock and entering 1234 stores that number on
        // the book.
        row(a, "가을 편지").performLongClick()
        pick(a.getString(R.string.dialog_book_lock))
        confirm("1234")
        assertEquals("1234", lib.findBook("B1", "01", "A")!!.lock_password)

        // A locked book opens only after its password.
        row(a, "가을 편지").performClick()
        // A wrong number starts nothing, so the next started activity is null.
        confirm("0000")
        assertNull(shadowOf(a).nextStartedActivity)
        confirm("1234")
        assertEquals(ViewNextBookActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // The menu of a locked book offers lock cancel instead. Answering with the right number
        // clears the stored number, and null or empty both count as cleared.
        row(a, "가을 편지").performLongClick()
        pick(a.getString(R.string.dialog_book_lock_cancel))
        confirm("1234")
        assertEquals("", lib.findBook("B1", "01", "A")!!.lock_password ?: "")
    }

    @Test
    fun addedShelfTakesMovedBooksAndASwipeSwitchesShelves() {
        val a = start()
        // The add button shows NaviBookAddDialogFragment. OK stores a shelf under the typed name.
        a.findViewById<View>(R.id.navi_add_btn)!!.performClick()
        idle()
        val add = a.supportFragmentManager.fragments.filterIsInstance<NaviBookAddDialogFragment>().single()
        add.requireView().findViewById<EditText>(R.id.bookshelf_name)!!.setText("여행")
        add.requireView().findViewById<View>(R.id.ok_btn)!!.performClick()
        idle()
        assertEquals("여행", lib.getBookshelf("여행")!!.name)

        // In edit mode, move lists the shelves in a dialog.
        a.findViewById<View>(R.id.toolBar).let { (it as androidx.appcompat.widget.Toolbar).menu.performIdentifierAction(2, 0) }
        row(a, "나무 이야기").performClick()
        a.findViewById<View>(R.id.edit_move)!!.performClick()
        val shelves = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val i = (0 until shelves.adapter.count).first { shelves.adapter.getItem(it) == "여행" }
        shelves.performItemClick(shelves.adapter.getView(i, null, shelves), i, i.toLong())
        // Moving also switches the current shelf to the target, so only the moved book is listed.
        idle()
        assertEquals("여행", pref.bookshelfName)
        assertEquals(listOf("나무 이야기"), names(a))

        // A move from x 400 to x 20 with a negative x velocity is a leftward fling. onFling
        // returns true and switches back to the default shelf.
        val down = android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 400f, 100f, 0)
        val up = android.view.MotionEvent.obtain(0, 100, android.view.MotionEvent.ACTION_UP, 20f, 110f, 0)
        assertTrue(com.melveto.hyoyeon.job.SwipeBookShelf(a).onFling(down, up, -3000f, 0f))
        idle()
        assertEquals(a.getString(R.string.default_book_shelf), pref.bookshelfName)
        // The default shelf keeps the book and the serial that were not moved.
        assertEquals(listOf("가을 편지", "다리 연재"), names(a).sorted())
    }

    @Test
    fun pendingRowTurnsToTheNextPageOfAHundredBooks() {
        // These 100 books come on top of the seeded ones, giving 103 entries. The first page shows
        // 100 of them and a PendingDTO row, 101 rows in all.
        lib.putMyLibraryBook(JSONArray((1..100).map { book("P%03d".format(it), "페이지 %03d".format(it)) }))
        val a = start()
        val rows = fragment(a).getBookList()
        assertEquals(101, rows.size)
        assertTrue(rows.last() is PendingDTO)
        // The row at position 100 is bound only after scrolling to it.
        list(a).scrollToPosition(100)
        list(a).findViewHolderForAdapterPosition(100)!!.itemView.performClick()
        idle()
        assertEquals(1, a.listPageInfo.pageNum)
        // Page 1 holds the remaining 3 entries, since 103 minus 100 is 3, plus a leading
        // PendingDTO row, 4 rows in all.
        assertEquals(4, fragment(a).getBookList().size)
        assertTrue(fragment(a).getBookList().first() is PendingDTO)
    }

    @Test
    fun aLongPressOnThePendingRowOpensNoMenu() {
        lib.putMyLibraryBook(JSONArray((1..100).map { book("P%03d".format(it), "페이지 %03d".format(it)) }))
        val a = start()
        list(a).scrollToPosition(100)
        // The long press is consumed, since performLongClick returns true, yet no dialog is
        // showing.
        assertTrue(list(a).findViewHolderForAdapterPosition(100)!!.itemView.performLongClick())
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "sw600dp-w800dp-h1280dp")
    fun tabletShowsTwoColumnsAndTheMenuSwitchesToTheCoverGrid() {
        val a = start()
        val rv = list(a)
        assertTrue(rv.adapter is BookListForTabletAdapter)
        // The tablet list uses its own adapter in a grid of 2 columns.
        assertEquals(2, (rv.layoutManager as androidx.recyclerview.widget.GridLayoutManager).spanCount)
        (a.findViewById<View>(R.id.toolBar) as androidx.appcompat.widget.Toolbar).menu.performIdentifierAction(3, 0)
        idle()
        assertEquals(1, pref.isListOrThumnail)
        val grid = list(a)
        assertTrue(grid.adapter is BookGridAdapter)
        // The tall forced layout binds all three cover cells.
        assertEquals(3, grid.childCount)
    }
}
