/*
 * Drives the app's store, library-lend, font, voice and reading-position flows under Robolectric
 * against a StubServer, with one server per test instance. Most tests build an activity, trigger
 * an action, then use waitFor to run the main looper and the app's own threads until the app
 * starts the next activity or a condition holds. The test then builds the next activity from the
 * returned intent, step by step along the app's path. The system property and preference values
 * set in init give the app its server, member number and device key before any activity is built.
 * BookPlayer.instance, its preference and its library manager are shared app state that each step
 * reads back.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.melveto.bookplayer.BookPlayer
import com.melveto.stub.server.StubServer
import java.io.File
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The store page's download bridge, the download queue and the viewer's start, against the local server. */
@RunWith(RobolectricTestRunner::class)
class StoreDownloadTest {
    /**
     * Port 0 lets the system pick a free port, and baseUrl reports it. JUnit makes a new test
     * instance per test, so each test gets its own server with its notices cleared.
     */
    private val server = StubServer().apply { start(0); store().clearNotices() }
    private val app = BookPlayer.instance
    private val pref = app.preference!!
    private val lib = app.myLibraryManager!!

    init {
        // This is set in init, so the server address is in place before any test body builds an
        // activity.
        System.setProperty("melveto.server", server.baseUrl())
        // The stored member number carries braces, while the server calls and the device-page URL
        // use the bare 1001. The device key's dashes are dropped in that URL, as the device-limit
        // test asserts with ABCDEF01.
        pref.memberNum = "{1001}"
        pref.device_key = "AB-CD-EF-01"
        pref.checkedMainPageSetting = true
        pref.downloadFreeBook = true
    }

    /**
     * Runs after every test, including failed ones, so the port is freed.
     */
    @After
    fun stop() = server.stop()

    /** Runs the main looper and the app's threads until the app starts an activity or [done] holds. */
    private fun waitFor(done: () -> Boolean = { false }): Intent? {
        // Runs up to 300 rounds of 100 ms looper time plus 50 ms real sleep, so about 15 s of real
        // waiting at most. A timeout also returns null, so callers that apply !! fail when no
        // activity starts.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            // A started activity is checked before done, so a start wins even when done also
            // holds. Taking the intent removes it from Robolectric's queue.
            shadowOf(app).nextStartedActivity?.let { return it }
            if (done()) return null
            // Idling only advances the main looper, so the real sleep gives the app's background
            // threads time to run.
            Thread.sleep(50)
        }
        return null
    }

    /**
     * Walks the view tree depth first and collects every TextView's text, including buttons and
     * edit fields since they extend TextView. Any other leaf view adds nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The texts of the last dialog shown after the first [after] ones, if it still shows. */
    private fun dialogText(after: Int): String? = ShadowDialog.getShownDialogs().drop(after).lastOrNull { it.isShowing }
        ?.let { texts(it.window!!.decorView).joinToString("|") }

    /** What the store page's script does when the member orders or re-downloads: melvetoApp.down(cb). */
    private fun storeDown(order: String, view: String) = storeDown("order_num=$order&view=$view")

    /**
     * Calls the shelf's MelvetoApp bridge the way the store page's script does, with the
     * order-download callback address URL-encoded. The !! requires the app to start some activity
     * in response.
     */
    private fun storeDown(query: String): Intent {
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        val cb = "https://www.ebookstore.example/xml/b2c_order_down.asp?$query"
        shelf.MelvetoApp().down(URLEncoder.encode(cb, "utf-8"))
        return waitFor()!!
    }

    /**
     * The series table is tried first, then the single-book table, both with split 00. The result
     * is null when neither holds a file name.
     */
    private fun fileOf(bookNum: String, fileType: String): File? =
        (lib.findSeries(bookNum, "00", fileType)?.file_name ?: lib.findBook(bookNum, "00", fileType)?.file_name)?.let(::File)

    @Test
    fun anOrderDownloadsItsPlainBooksTheProtectedOnesAreRefusedAndAnotherVolumeJoinsItsSeries() {
        // Order O20240001 with view 202400021 is the store call that this test and the
        // device-limit test both make.
        val download = storeDown("O20240001", "202400021")
        assertEquals(DownloadActivity::class.java.name, download.component!!.className)

        // The licence server gives no certificate: the protected books end in the app's download error.
        val shown = ShadowDialog.getShownDialogs().size
        // The dialog count is taken before the queue is built, so dialogText only sees dialogs the
        // queue shows.
        val queue = Robolectric.buildActivity(DownloadActivity::class.java, download).setup().get()
        waitFor { dialogText(shown) != null }
        assertTrue("${dialogText(shown)}", dialogText(shown)?.contains("책파일 다운로드가 실패하였습니다.(오류코드:70004)") == true)
        // After the download error the queue stays open instead of finishing.
        assertFalse(queue.isFinishing)
        // Each triple is a book number, a file type and the expected file extension. Extensions
        // beginning with .b mark the books that must not be stored.
        for ((num, type, ext) in listOf(Triple("202400001", "U", ".ppub"), Triple("202400011", "B", ".ppdf"),
                Triple("202400021", "D", ".paud"), Triple("202400031", "A", ".bpub"), Triple("202400032", "B", ".bpdf"))) {
            val file = fileOf(num, type)
            val stored = file != null && file.length() > 0
            // Expected is true only for the .p extensions, and then the file must be non-empty and
            // named with that extension. For example, 202400031/A with .bpub expects nothing
            // stored.
            assertEquals("$num on the shelf as $file", !ext.startsWith(".b"), stored && file!!.name.endsWith(ext))
        }
        // The cover is named by book number with .jpg in the default book image folder. It can
        // arrive after the book files, hence the wait below.
        val cover = File(app.appEnvironment!!.defaultBookImgPath, "202400021.jpg")
        waitFor { cover.length() > 0 }
        assertTrue(cover.length() > 0)

        // Volume 2 of the sea series, ordered later, stands beside volume 1.
        val second = Robolectric.buildActivity(DownloadActivity::class.java, storeDown("O20240003", "202400012")).setup().get()
        // The second queue finishing marks the end of its download.
        waitFor { second.isFinishing }
        // Both volumes must be found as series entries of type B with non-empty files.
        for (num in listOf("202400011", "202400012")) assertTrue(num, File(lib.findSeries(num, "00", "B")?.file_name ?: "").length() > 0)
    }

    @Test
    fun overTheDeviceLimitNothingDownloadsAndTheDevicePageOpens() {
        // Five other devices are registered for the member before the order is placed.
        for (i in 1..5) server.store().addDevice("1001", "OTHER-$i")
        val queue = Robolectric.buildActivity(DownloadActivity::class.java, storeDown("O20240001", "202400021")).setup().get()
        // dialogText(0) looks at every shown dialog and takes the last one still showing.
        waitFor { dialogText(0)?.contains("이용 단말기 대수 초과") == true }
        // Over the limit, the audio book from the order is never stored.
        assertEquals(null, fileOf("202400021", "D"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The dialog's positive button is what starts the device page.
        val page = waitFor()!!
        assertEquals(MyDeviceManageActivity::class.java.name, page.component!!.className)
        assertTrue(queue.isFinishing)
        val url = page.getStringExtra("url")!!
        // The page URL carries the bare member number and the device key without dashes.
        assertTrue(url, url.contains("page_type=device") && url.contains("1001") && url.contains("device_key=ABCDEF01"))
        // Still five devices: this device was not registered by the refused order.
        assertEquals(5, server.store().devicesOf("1001").size)
    }

    @Test
    fun anUpdatedFileIsFoundAndDownloadedAgainBeforeTheBookOpens() {
        // The library returns the added entries, and [0] is the one just added, whose id is read
        // back below.
        val book = lib.addMyLibrary(arrayListOf(com.melveto.mylibrary.dto.DownloadDTO(service_type = 1, user_num = "{1001}",
            book_num = "202400021", split_num = "00", file_type = "D", title = "바람의 노래")))!![0]
        val update = Robolectric.buildActivity(CheckForBookFileUpdateActivity::class.java,
            Intent().putExtra("book", book)).setup().get()
        // After the file is fetched again, the update screen hands over to LoadActivity and
        // finishes.
        val open = waitFor()!!
        assertEquals(LoadActivity::class.java.name, open.component!!.className)
        assertTrue(update.isFinishing)
        // The entry is re-read by id so the file name and download time written by the download
        // are seen.
        val stored = lib.getBook(book.id)!!
        assertTrue(File(stored.file_name!!).length() > 0)

        // Only protected formats are checked.
        val check = { com.melveto.hyoyeon.job.CheckBookFileUpdated("202400031", "00", "20240003100.bpub").isUpdated(stored.download_time) }
        // The .bpub check compares the server's file time with the stored download time. Touching
        // the server file flips the result from false to true.
        assertEquals(false, check())
        server.store().touchFile("202400031", "00")
        assertEquals(true, check())
        server.store().touchFile("202400021", "00")
        // Even after its server file is touched, the .paud book reports no update.
        assertEquals(false, com.melveto.hyoyeon.job.CheckBookFileUpdated("202400021", "00", stored.file_name).isUpdated(stored.download_time))
    }

    @Test
    fun aBookLiveCodeLendsTheBookAndOpensItFromTheLibrary() {
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        // The footer code button starts the code screen, and the next line takes its intent.
        shelf.findViewById<View>(com.melveto.booklive.R.id.footer_number_code)!!.performClick()
        val ask = shadowOf(shelf).nextStartedActivity
        val code = Robolectric.buildActivity(BookLiveCodeActivity::class.java, ask).setup().get()
        code.findViewById<android.widget.EditText>(com.melveto.booklive.R.id.number_code_input)!!.apply {
            setText("bl0001")
            // Sending IME_ACTION_DONE submits the code as the keyboard's done key would.
            onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE)
        }
        // The code screen and the shelf are built separately, so the shelf gets the code screen's
        // result code and data by hand.
        shadowOf(shelf).receiveResult(ask, shadowOf(code).resultCode, shadowOf(code).resultIntent)

        val viewer = waitFor()!!
        assertEquals(ViewNextBookActivity::class.java.name, viewer.component!!.className)
        val lent = lib.findBook("202400003", "00", "U")!!
        // Service type 3 is the value that the scan and B2B lend tests also expect for a lent
        // book.
        assertEquals(3, lent.service_type)
        // The lent plain EPUB downloads and opens in the EPUB viewer.
        Robolectric.buildActivity(ViewNextBookActivity::class.java, viewer).setup()
        assertEquals(Epub30ViewerActivity::class.java.name, waitFor()!!.component!!.className)
        assertTrue(File(lib.getBook(lent.id)!!.file_name!!).length() > 0)

        // The library ends the lend; the next refresh moves the book's expiry to the return time.
        val due = lib.getBook(lent.id)!!.expire_date!!
        // This server address ends lend 1 on the server side.
        java.net.URL(server.baseUrl() + "/library.example/lend/1/return.asp").readText()
        // The refresh runs synchronously on the test thread, so the new expiry is readable at
        // once.
        com.melveto.hyoyeon.manage.UpdateLendInfo(lent.id, 0L, null).run()
        val ended = lib.getBook(lent.id)!!.expire_date!!
        // The expiry strings are compared as strings. The new expiry must be earlier than the old
        // one and no later than now.
        assertTrue("$ended before $due", ended < due && ended <= BookPlayer.dateString(java.util.Date()))
    }

    @Test
    fun aScannedLendAddressLendsTheBookAndOpensIt() {
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        // The footer QR button starts the scanner, whose intent is taken next.
        shelf.findViewById<View>(com.melveto.booklive.R.id.footer_qr_code)!!.performClick()
        val scan = shadowOf(shelf).nextStartedActivity
        // The scanner's answer is built by hand, with the lend address in ZXing's scan result
        // extra.
        val scanned = Intent().putExtra(com.google.zxing.client.android.Intents.Scan.RESULT, "https://library.example/lend/1/applend.asp")
        shadowOf(shelf).receiveResult(scan, android.app.Activity.RESULT_OK, scanned)

        assertEquals(ViewNextBookActivity::class.java.name, waitFor()!!.component!!.className)
        assertEquals(3, lib.findBook("202400003", "00", "U")!!.service_type)
    }

    @Test
    fun theKoPubFontPackDownloadsIntoTheFontList() {
        val fonts = Robolectric.buildActivity(EpubFontActivity::class.java).setup().get()
        // Before the download, the font list does not yet show the KoPub name.
        assertFalse(texts(fonts.window.decorView).contains("KoPub돋움체 Medium"))
        fonts.findViewById<View>(com.melveto.booklive.R.id.downloadBtn)!!.performClick()
        waitFor { texts(fonts.window.decorView).contains("KoPub돋움체 Medium") }
        assertTrue(texts(fonts.window.decorView).toString(), texts(fonts.window.decorView).contains("KoPub돋움체 Medium"))
        assertTrue(pref.isInstalledKopubFonts)
        // The font file is named from BookPlayer.KOPUB_DOTUM_MEDIUM with .ttf in the app's files
        // folder.
        assertTrue(File(fonts.filesDir, BookPlayer.KOPUB_DOTUM_MEDIUM + ".ttf").length() > 0)
    }

    @Test
    fun aPositionSavedOnAnotherDeviceIsOfferedWhenTheBookOpens() {
        val queue = Robolectric.buildActivity(DownloadActivity::class.java, storeDown("O20240003", "202400012")).setup().get()
        // The queue must start an activity as it finishes, and the !! fails otherwise.
        val next = waitFor { queue.isFinishing }!!
        // Another device of the member read up to page 2.
        java.net.URL(server.baseUrl() + "/www.shop.example/xml/member_book_file_input.asp?member_num=1001&book_num=202400012" +
            "&split_num=00&file_type=B&scrapFlag=0&start_index=2&scrap_date=2024-05-01%2010:00:00").readText()
        // Built from the queue's intent, the next-book screen opens the PDF viewer for this type B
        // volume.
        Robolectric.buildActivity(ViewNextBookActivity::class.java, next).setup()
        val pdf = waitFor()!!
        assertEquals(PdfViewerActivity::class.java.name, pdf.component!!.className)
        // The dialog count is taken before the viewer starts, so only its position offer is read.
        val shown = ShadowDialog.getShownDialogs().size
        Robolectric.buildActivity(PdfViewerActivity::class.java, pdf).setup()
        waitFor { dialogText(shown) != null }
        // The offer shows the save time that the other device sent with its position.
        assertTrue(dialogText(shown), dialogText(shown)!!.contains("2024-05-01 10:00"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the offer moves the PDF player to page 2, matching the start_index of 2 sent
        // to the server.
        waitFor { app.pdfPlayer?.pageNum == 2 }
        assertEquals(2, app.pdfPlayer!!.pageNum)
        // Opening the bought book also reported it to the member's view history.
        val viewed = { server.store().requests().filter { it.contains("view_history_input.asp") } }
        waitFor { viewed().isNotEmpty() }
        // single() also fails if the view history was reported more than once for the one opening.
        assertTrue(viewed().toString(), viewed().single().contains("series_num=200002"))
    }

    @Test
    fun aFreeBookOpensWithoutLoginAndAStoredOneWithoutAQueue() {
        // A store call with only a book number and no order.
        val free = storeDown("book_num=202400001")
        assertEquals(ViewNextBookActivity::class.java.name, free.component!!.className)
        // The viewer gets a DownloadDTO whose user number is "free", and nothing is added to the
        // library.
        assertEquals("free", free.getParcelableExtra<com.melveto.mylibrary.dto.DownloadDTO>("book")!!.user_num)
        assertEquals(null, lib.findBook("202400001", "00", "U"))

        val queue = Robolectric.buildActivity(DownloadActivity::class.java, storeDown("O20240003", "202400012")).setup().get()
        waitFor { queue.isFinishing }
        // The same order a second time skips the queue: the viewer is started at once with the
        // stored series entry.
        val again = storeDown("O20240003", "202400012")
        assertEquals(ViewNextBookActivity::class.java.name, again.component!!.className)
        assertEquals("202400012", again.getParcelableExtra<com.melveto.mylibrary.dto.SeriesDTO>("series")!!.book_num)
    }

    @Test
    fun theEnglishVoicePackDownloadsFromTheReadAloudMenu() {
        com.melveto.tts.TTSPlayer.ttsVoiceCopyAll(app) // first-run init
        // Writes a one-chapter EPUB into the app's files folder and opens it, so the menu has a
        // book.
        val book = com.melveto.epubreader.TestEpub.write(File(app.filesDir, "v.epub"), listOf(Triple(0, "1장", "Text/ch1.xhtml")), "<p>글</p>")
        com.melveto.epubreader.TestEpub.open(book)
        // The player is set before the menu is built.
        app.ttsPlayer = com.melveto.tts.TTSPlayer()
        val menu = Robolectric.buildActivity(EpubMenuActivity::class.java).setup().get()
        // The count is taken so the confirmation dialog raised by the download button is found.
        val shown = ShadowDialog.getShownDialogs().size
        menu.findViewById<View>(com.melveto.booklive.R.id.speakerDownloadBtn)!!.performClick()
        (ShadowDialog.getShownDialogs().drop(shown).last() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { pref.isTtsSpkRichadDownload }
        assertTrue(pref.isTtsSpkRichadDownload)
        // Any file under the DioTTSMini folder whose path contains richard_en_us counts as the
        // downloaded voice.
        assertTrue(File(app.filesDir, "DioTTSMini").walk().any { it.isFile && it.path.contains("richard_en_us") })
    }

    /** Follows a library's B2B link for lend [lendId] from IntentActivity, as the app starts on it. */
    private fun followB2BLink(lendId: Int, until: (android.app.Activity) -> Boolean): android.app.Activity? {
        // The lend-info address is encrypted by the server's helper and then URL-encoded into the
        // callUrl query of a bookcubebooklive b2b link.
        val call = URLEncoder.encode(StubServer.encryptCallUrl(StubServer.lendInfoUrl(lendId)), "utf-8")
        val link = Intent(Intent.ACTION_VIEW, android.net.Uri.parse("bookcubebooklive://b2b?callUrl=$call"))
        // AppStart is given the link aimed at IntentActivity and the until test. Its result is the
        // activity the callers check as the last one reached.
        return com.melveto.start.AppStart().apply { patience = 160 }.walk(link.setClass(app, IntentActivity::class.java), until)
    }

    @Test
    fun aB2BLinkLendsTheBookAndOpensIt() {
        val last = followB2BLink(1) { it is Epub30ViewerActivity }
        assertTrue("stopped on $last", last is Epub30ViewerActivity)
        assertEquals(3, lib.findBook("202400003", "00", "U")!!.service_type)
    }

    @Test
    fun aLendReturnedAtTheLibraryIsRefreshedWhenItsLinkOpensItAndThenRefused() {
        // The first link lends the book and opens it.
        followB2BLink(1) { it is Epub30ViewerActivity }
        java.net.URL(server.baseUrl() + "/library.example/lend/1/return.asp").readText()
        // Following the link again after the return refreshes the lend info.
        followB2BLink(1) { it is Epub30ViewerActivity }
        val lent = lib.findBook("202400003", "00", "U")!!
        val now = BookPlayer.dateString(java.util.Date())
        // Keeps calling waitFor while it returns started intents, since the viewer may start more
        // screens. The loop ends when the lend's expiry is no later than now or on a timeout, and
        // both give null.
        while (waitFor { lib.findLend(lent.id)!!.expire_time!! <= now } != null) Unit // past the viewer's own starts
        val shelf = Robolectric.buildActivity(BookShelfActivity::class.java).setup().get()
        val shown = ShadowDialog.getShownDialogs().size
        // The shelf's item click on the lent entry is what raises the ended-lend dialog.
        shelf.onItemClick(lib.getBook(lent.id)!!)
        assertTrue("${dialogText(shown)}", dialogText(shown)?.contains("대출 기간이 끝난 도서입니다") == true)
    }

    @Test
    fun aB2BLinkForBothVolumesLendsAPackageWhoseVolumesFetchTheirOwnLendInfo() {
        // Lend 2 lists volume 1 as a program with only its lendinfo_path; its file comes after a refresh.
        val last = followB2BLink(2) { it is PdfViewerActivity }
        assertTrue("stopped on $last", last is PdfViewerActivity)
        // The single-argument findBook looks the package up by book number alone.
        val lent = lib.findBook("202400014")!!
        // A lend of both volumes is stored with service type 11.
        assertEquals(11, lent.service_type)
        val volumes = lib.getSeriesList(lent.id, pref.defaultSort, com.melveto.mylibrary.Asc.Asending, 0, 10, false, false, false)!!
        // Both volume split numbers 01 and 02 must be listed, and each must have a non-empty file.
        assertEquals(setOf("01", "02"), volumes.map { it.split_num }.toSet())
        assertTrue(volumes.all { File(it.file_name!!).length() > 0 })
    }
}
