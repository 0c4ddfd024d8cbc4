/*
 * Robolectric tests of buying the next or previous volume of a series against a local StubServer,
 * whose base address is set as a system property before each test. Most tests build a
 * ContinuousOrderCheckHelper for a given volume and member with reading() and call its checks
 * directly. The resulting order is then followed through OrderTypeActivity, OrderActivity or a
 * reader activity by capturing the started intent, building that activity and feeding its result
 * back. The server's answers arrive asynchronously, so until() polls a condition while advancing
 * the main looper. owned() and fresh checkNext() calls then confirm what the library and the
 * server recorded.
 */
package com.melveto.ui

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.B2COrder
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.stub.server.StubServer
import com.melveto.ui.ShelfBooks.openFromShelf
import com.melveto.ui.ShelfBooks.settle
import com.melveto.ui.ShelfBooks.shelfBook
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Buying the next or previous volume of a series against the stand-in store: check, type, payment. */
@RunWith(RobolectricTestRunner::class)
class ContinuousOrderTest {
    /**
     * Started before and stopped after every test by start() and stop().
     */
    private val server = StubServer()
    private val lib = BookPlayer.instance.myLibraryManager!!
    private lateinit var host: AppCompatActivity

    @Before
    fun start() {
        server.start(0)
        // The app's requests go to the local server through this property, which is set before the
        // host activity exists.
        System.setProperty("melveto.server", server.baseUrl())
        BookPlayer.instance.preference!!.device_key = "AB12-CD34"
        // A bare host activity from which the helper's static methods start order screens, so
        // their intents can be captured.
        host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    }

    @After
    fun stop() = server.stop()

    /** The reader's helper for volume [num] of the spring series, read by member [user]. */
    private fun reading(num: String, user: String) = object : ContinuousOrderCheckHelper() {
        // Only the volume and the member vary. Series 200001, split 00, file type U and
        // service_type 8 on the book, with 1 on the series, are shared by every call.
        override val book = DownloadDTO().apply {
            user_num = user; book_num = num; split_num = "00"; file_type = "U"; series_num = "200001"; service_type = 8
        }
        override val serial = null
        override val series: SeriesDTO? = SeriesDTO(book_num = num, split_num = "00", file_type = "U", service_type = 1)
    }

    private fun until(what: String, done: () -> Boolean) {
        // Polls for up to 20 seconds and fails with the label on timeout.
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < end)
            // Each round advances the main looper by 100 ms, so posted callbacks and delayed work
            // run, then sleeps 20 ms so answers from the server can arrive.
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    private fun <T : Activity> started(type: Class<T>): T {
        // Takes the next activity that the host started for a result, checks its class and builds
        // it from the same intent.
        val intent = shadowOf(host).nextStartedActivityForResult.intent
        assertEquals(type.name, intent.component!!.className)
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    private fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!

    /**
     * A volume counts as owned once the local library holds it as a series entry with split 00 and
     * file type U.
     */
    private fun owned(num: String) = lib.findSeries(num, "00", "U") != null

    @Test
    fun freeTicketVolumeGoesThroughTheTypeScreenAndIsRedeemed() {
        // checkBuy(1) from volume 1 yields the order for volume 2.
        val order = reading("202400001", "{1001}").checkBuy(1)!!
        // Three ways to buy and a free ticket: nothing is carted, the type screen chooses.
        assertEquals("202400002", order.book_num)
        assertFalse(order.isBuyDone)
        assertTrue(order.isFreeTicketUseable)
        assertEquals(3, order.orderTypeCount())

        ContinuousOrderCheckHelper.openOrderTypeActivity(host, order, 1, 2)
        val screen = started(OrderTypeActivity::class.java)
        // With a free ticket usable, the type screen preselects it.
        assertTrue(screen.v<CompoundButton>(R.id.freeTicketRadio).isChecked)
        screen.v<View>(R.id.confirmBtn).performClick()
        until("free ticket") { screen.isFinishing }

        // Redeeming finishes the screen with RESULT_FREE_TICKET_DONE and returns the order marked
        // as bought. The volume is now in the library.
        assertEquals(OrderTypeActivity.RESULT_FREE_TICKET_DONE, shadowOf(screen).resultCode)
        val done = shadowOf(screen).resultIntent.getParcelableExtra<B2COrder.Order>("order")!!
        assertTrue(done.isBuyDone)
        assertTrue(owned("202400002"))
        // The server now holds the volume as bought.
        assertTrue(reading("202400001", "{1001}").checkNext(1)!!.isBuyDone)
    }

    /** The viewer's intent for volume [num] of series [seriesNum] as the shelf opens it, read by [member]. */
    private fun seriesVolume(num: String, fileType: String, ext: String, seriesNum: String, member: String): Intent {
        // The shelf's own intent is reused, with its book reassigned to the member and the series
        // with service_type 8. A series entry with service_type 1 is added, matching what
        // reading() builds.
        val (_, intent) = openFromShelf(shelfBook(server, num, fileType, ext))
        val book = intent!!.getParcelableExtra<DownloadDTO>("book")!!.apply { user_num = member; series_num = seriesNum; service_type = 8 }
        return intent.putExtra("book", book).putExtra("series", SeriesDTO(book_num = num, split_num = "00", file_type = fileType, service_type = 1))
    }

    private fun tap(page: View, x: Float, y: Float) {
        val time = SystemClock.uptimeMillis()
        // A down, then an up 50 ms later at the same point, sharing one down time, forms a single
        // tap.
        for ((action, at) in listOf(MotionEvent.ACTION_DOWN to 0L, MotionEvent.ACTION_UP to 50L)) {
            page.dispatchTouchEvent(MotionEvent.obtain(time, time + at, action, x, y, 0))
        }
    }

    /** A tap on the right of the page: the next page, or past the last one. */
    private fun tapRight(page: View) = tap(page, page.width * 0.9f, page.height / 2f)

    /** The PDF reader of volume 1 of the sea series (opened as a series volume), at its last page, read by [member]. */
    private fun lastPageOfSeaVolume1(member: String): PdfViewerActivity {
        val intent = seriesVolume("202400011", "B", ".ppdf", "200002", member)
        val viewer = Robolectric.buildActivity(PdfViewerActivity::class.java, intent).setup().get()
        // Waits until the first page has been drawn before jumping.
        val page = settle { viewer.v<ImageView>(R.id.bookPage).takeIf { it.drawable != null } }!!
        val player = BookPlayer.instance.pdfPlayer!!
        // Jumping to the last page and then tapping right moves past the end, which starts the
        // next-volume check.
        player.loadPage(player.pageCount - 1)
        tapRight(page)
        return viewer
    }

    /** The EPUB reader of volume [num] of the spring series, its pages counted, read by [member]. */
    private fun springVolume(num: String, member: String): Epub30ViewerActivity {
        val viewer = Robolectric.buildActivity(Epub30ViewerActivity::class.java, seriesVolume(num, "U", ".ppub", "200001", member)).setup().get()
        // Waits until the document has loaded and counted all its pages, then clears isFirstOpen
        // before any tap is made.
        settle { BookPlayer.instance.epubDocument!!.takeIf { it.isLoadFinished && it.isCalcAllPage } }!!.isFirstOpen = false
        return viewer
    }

    /** The next activity this one started as [type], passing over the others it started. */
    private fun Activity.startedAs(type: Class<*>): Intent? =
        generateSequence { shadowOf(this).nextStartedActivity }.firstOrNull { it.component!!.className == type.name }

    @Test
    fun epubReaderPastTheLastPageRedeemsAFreeTicketForTheNextVolume() {
        val viewer = springVolume("202400001", "1001")
        val doc = BookPlayer.instance.epubDocument!!
        // Loads the last page and waits until the document reports no further page, so the right
        // tap goes past the end.
        doc.loadTotalPage(doc.totalPageCount - 1)
        settle { doc.takeIf { it.isLoadFinished && !it.isMoreNext } }!!
        tapRight(viewer.v(R.id.epub_view))
        var intent: Intent? = null
        until("type screen") { viewer.startedAs(OrderTypeActivity::class.java)?.also { intent = it } != null }
        val screen = Robolectric.buildActivity(OrderTypeActivity::class.java, intent).setup().get()
        assertTrue(screen.v<CompoundButton>(R.id.freeTicketRadio).isChecked)
        screen.v<View>(R.id.confirmBtn).performClick()
        until("free ticket") { screen.isFinishing }

        // The type screen's result handed back to the reader makes it open volume 2 and finish.
        shadowOf(viewer).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        val next = viewer.startedAs(ViewNextBookActivity::class.java)!!
        assertEquals("202400002", next.getParcelableExtra<SeriesDTO>("series")!!.book_num)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun pdfReaderAtTheLastPageOffersTheUnboughtNextVolume() {
        // Member 1002 has no ticket, so the type screen asks for a choice and rental is picked.
        val viewer = lastPageOfSeaVolume1("1002")
        var intent: Intent? = null
        until("type screen") { viewer.startedAs(OrderTypeActivity::class.java)?.also { intent = it } != null }
        val screen = Robolectric.buildActivity(OrderTypeActivity::class.java, intent).setup().get()
        screen.v<CompoundButton>(R.id.rentalRadio).isChecked = true
        screen.v<View>(R.id.confirmBtn).performClick()
        until("cart") { screen.isFinishing }

        shadowOf(viewer).receiveResult(intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        val pay = viewer.startedAs(OrderActivity::class.java)!!
        // Carting from the reader leads to the payment screen with the rental price.
        assertEquals("500", pay.getParcelableExtra<B2COrder.Order>("order")!!.price)
    }

    @Test
    fun epubMenuButtonsOpenTheOrderScreenOrTheZeroPriceVolume() {
        val viewer = springVolume("202400002", "1002")
        // The menu's buttons are on once the server answered the viewer's check.
        var menu: Intent? = null
        until("both volumes offered") {
            // The middle of the page's foot, below the cover picture; taps apart by more than a double tap.
            shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS)
            val page = viewer.v<View>(R.id.epub_view)
            tap(page, page.width / 2f, page.height * 0.97f)
            menu = viewer.startedAs(EpubMenuActivity::class.java)
            // Each round taps again and pops intents, until a menu intent enables both moves.
            menu?.getBooleanExtra("enableViewNext", false) == true && menu!!.getBooleanExtra("enableViewPrev", false)
        }

        // Volume 3 is sold one way: carted at once, then the payment screen.
        shadowOf(viewer).receiveResult(menu, ActivityResult.RESULT_MOVE_NEXT_BOOK, null)
        var pay: Intent? = null
        until("order screen") { viewer.startedAs(OrderActivity::class.java)?.also { pay = it } != null }
        assertEquals("202400003", pay!!.getParcelableExtra<B2COrder.Order>("order")!!.book_num)
        // A cancelled payment leaves the reader open on the current volume.
        shadowOf(viewer).receiveResult(pay, ActivityResult.RESULT_ORDER_CANCELED, null)
        assertFalse(viewer.isFinishing)

        // Volume 1 costs nothing: it is taken without payment and opened.
        shadowOf(viewer).receiveResult(menu, ActivityResult.RESULT_MOVE_PREV_BOOK, null)
        var next: Intent? = null
        until("previous volume") { viewer.startedAs(ViewNextBookActivity::class.java)?.also { next = it } != null }
        assertEquals("202400001", next!!.getParcelableExtra<SeriesDTO>("series")!!.book_num)
        assertTrue(viewer.isFinishing)
    }

    @Test
    fun subscriptionSpendsATicketOnlyWhereTheVolumeTakesOne() {
        // subscription(1) on volume 1 redeems a ticket for volume 2. A later check shows one
        // ticket still left.
        val redeemed = reading("202400001", "{1001}").subscription(1)!!
        assertTrue(redeemed.isBuyDone)
        assertTrue(owned("202400002"))
        assertEquals("1", reading("202400001", "{1001}").checkNext(1)!!.use_able_free_ticket_count)

        // Volume 3 is sold for money only: the ticket is refused and nothing is owned.
        val refused = reading("202400002", "{1001}").subscription(1)!!
        assertTrue(refused.hasError())
        assertFalse(owned("202400003"))
    }

    @Test
    fun zeroPriceVolumeIsTakenWithoutPayment() {
        // Member 1002 moving back with checkBuy(0) gets volume 1, already bought since it costs
        // nothing.
        val order = reading("202400002", "{1002}").checkBuy(0)!!
        assertEquals("202400001", order.book_num)
        assertTrue(order.isBuyDone)
        assertTrue(owned("202400001"))
    }

    @Test
    fun balancePaymentStaysUnpaidUntilThePaymentIsMade() {
        val order = reading("202400002", "{1001}").checkBuy(1)!!
        // One way to buy (3000): carted at once, then the payment screen.
        assertEquals("202400003", order.book_num)
        assertFalse(order.isBuyDone)
        assertFalse(order.hasError())

        ContinuousOrderCheckHelper.openOrderActivity(host, order, 1, 2)
        val screen = started(OrderActivity::class.java)
        // The payment screen shows the member's login id fetched from the server.
        assertEquals("reader1001", screen.v<TextView>(R.id.userIdTv).text.toString())
        val spinner = screen.v<Spinner>(R.id.couponSpinner)
        until("coupons") { spinner.visibility == View.VISIBLE && spinner.selectedView != null }
        // Coupon 1 takes 1000 off: 3000 less 1000 makes the shown total 2000.
        spinner.setSelection(1, false)
        val total = screen.v<TextView>(R.id.amountTv)
        until("discount") { total.text.startsWith("2000") }

        val password = screen.v<EditText>(R.id.passwdText)
        password.setText("1234")
        val pay = screen.v<View>(R.id.payBtn)
        pay.performClick()
        // With the right password but the payment not yet made on the server, the screen shows an
        // unpaid toast, stays open, and nothing is owned.
        until("unpaid answer") { !screen.isPending }
        assertEquals("결제가 완료되지 않았습니다.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen.isFinishing)
        assertFalse(owned("202400003"))
        assertFalse(reading("202400002", "{1001}").checkNext(1)!!.isBuyDone)

        // A wrong password is refused with the mismatch message.
        password.setText("0000")
        pay.performClick()
        until("password answer") { !screen.isPending }
        assertEquals(screen.getString(R.string.mismatched_passwd), ShadowToast.getTextOfLatestToast())

        // Once the server records the payment, the same request finishes the screen with result
        // code 7 and the volume is owned.
        server.store().setPaid("1001", "202400003", "00")
        password.setText("1234")
        pay.performClick()
        until("paid") { screen.isFinishing }
        assertEquals(7, shadowOf(screen).resultCode)
        assertTrue(owned("202400003"))
        val next = reading("202400002", "{1001}").checkNext(1)!!
        assertTrue(next.isBuyDone)
        assertEquals("3000", next.bookcash) // 5000 less the price after the 1000 coupon
    }

    @Test
    fun passwordDialogLiftsTheRequirementOnlyForTheRightPassword() {
        val order = reading("202400002", "{1001}").checkBuy(1)!!
        ContinuousOrderCheckHelper.openOrderActivity(host, order, 1, 2)
        val screen = started(OrderActivity::class.java)
        val check = screen.v<CheckBox>(R.id.confirmPasswdCheckBox)
        // The password requirement starts on, so the box is checked.
        assertTrue(check.isChecked)

        for (typed in listOf("9999", "1234")) {
            // Unchecking opens a password dialog. A wrong entry puts the check back, and the right
            // one leaves it off and hides the password field.
            check.isChecked = false
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            dialog.findViewById<EditText>(R.id.editText1)!!.setText(typed)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            if (typed == "9999") until("mismatch") { check.isChecked }
        }
        until("match") { screen.v<View>(R.id.passwdText).visibility == View.GONE }
        assertFalse(check.isChecked)
        // The server no longer asks for it on this member's next order.
        assertEquals("N", reading("202400002", "{1001}").checkNext(1)!!.password_input_yn)
    }

    @Test
    fun buyChosenOnTheTypeScreenGoesOnToPayment() {
        val order = reading("202400001", "{1001}").checkBuy(1)!!
        ContinuousOrderCheckHelper.openOrderTypeActivity(host, order, 1, 2)
        val screen = started(OrderTypeActivity::class.java)
        // Choosing rental carts the volume and finishes with RESULT_ORDER. The order carries sell
        // type rental and price 1000, and it is neither bought nor owned yet.
        screen.v<CompoundButton>(R.id.rentalRadio).isChecked = true
        screen.v<View>(R.id.confirmBtn).performClick()
        until("cart") { screen.isFinishing }

        assertEquals(OrderTypeActivity.RESULT_ORDER, shadowOf(screen).resultCode)
        val carted = shadowOf(screen).resultIntent.getParcelableExtra<B2COrder.Order>("order")!!
        assertEquals("rental", carted.sell_type)
        assertEquals("1000", carted.price)
        assertFalse(carted.isBuyDone)
        assertFalse(owned("202400002"))
    }

    @Test
    fun typeScreenPreselectsTheOrdersOwnTypeOrAsksForOne() {
        fun screen(type: String): OrderTypeActivity {
            // The order is built locally, so the type screen is opened with no server check before
            // it.
            val order = B2COrder.Order().apply {
                user_num = "{1001}"; book_num = "202400003"; series_num = "200001"; sell_type = type
                own_price = "3000"; long_term_rental_price = "2000"
            }
            ContinuousOrderCheckHelper.openOrderTypeActivity(host, order, 1, 2)
            return started(OrderTypeActivity::class.java)
        }
        // sell_type rental_10 preselects the matching radio button and nothing else.
        val longRental = screen("rental_10")
        assertTrue(longRental.v<CompoundButton>(R.id.rental10Radio).isChecked)
        assertFalse(longRental.v<CompoundButton>(R.id.buyRadio).isChecked)

        // For sell_type rental nothing is preselected, so confirming only shows the ask-for-a-type
        // toast and the screen stays open.
        val none = screen("rental")
        none.v<View>(R.id.confirmBtn).performClick()
        assertEquals(none.getString(R.string.select_service_type), ShadowToast.getTextOfLatestToast())
        assertFalse(none.isFinishing)
    }

    @Test
    fun nextVolumeWithoutLoginIsOpenedFromTheOrderItself() {
        // The member free, with no braces, gets volume 1 marked as bought, yet the local library
        // does not receive it.
        val order = reading("202400002", "free").checkBuy(0)!!
        assertTrue(order.isBuyDone)
        assertEquals("free", order.user_num)
        assertFalse(owned("202400001"))

        // The viewer intent is built from the order alone, with service_type 8 on the book and 1
        // on the series and the title filled in.
        ContinuousOrderCheckHelper.noLoginOpenViewNextBookActivity(host, order)
        val intent: Intent = shadowOf(host).nextStartedActivity
        assertEquals(ViewNextBookActivity::class.java.name, intent.component!!.className)
        val book = intent.getParcelableExtra<DownloadDTO>("book")!!
        assertEquals("202400001", book.book_num)
        assertEquals(8, book.service_type)
        assertEquals(1, intent.getParcelableExtra<SeriesDTO>("series")!!.service_type)
        assertNotNull(book.title)

        // A visitor has no id, so a volume sold for money is not carted.
        val carts = { server.store().requests().count { "b2c_order_cart.asp" in it } }
        val before = carts()
        assertTrue(reading("202400002", "free").checkBuy(1)!!.id.isNullOrEmpty())
        assertEquals(before, carts())
    }
}
