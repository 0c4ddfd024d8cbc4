/*
 * Runs a full-screen PDF reader. It takes the book, serial and series DTOs from the launching
 * intent, has the shared PdfPlayer render the current page to a bitmap, and shows that page in one
 * of two swappable containers whose zoom and taps go through CustomImageViewAttacher. Taps and
 * keys reach next() and prev(). These render the new page into the spare container, animate it in
 * and swap the two roles in swapPages(), and isPending blocks further input until then. At either
 * end of the content the reader moves to the neighbouring serial or series entry, or runs a
 * purchase check through ContinuousOrderCheckHelper. The reading position is written to
 * MyLibraryManager on stop, shutdown and error, and a background task offers to jump to a newer
 * position fetched from the server.
 */
package com.melveto.ui

import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.RectF
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.PowerManager
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.RelativeLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityPdfViewerBinding
import com.melveto.hyoyeon.job.B2COrder
import com.melveto.hyoyeon.manage.DownloadLastReadInfo
import com.melveto.hyoyeon.manage.ManagementDTO
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.pdfreader.PdfPlayer
import com.melveto.widget.CustomImageView
import com.melveto.widget.CustomImageViewAttacher
import com.melveto.widget.SafeAlertDialog
import com.melveto.widget.WidgetProvider

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.sql.SQLException
import java.text.ParseException
import java.util.Date

class PdfViewerActivity : AppCompatActivity() {
    private lateinit var binding: ActivityPdfViewerBinding
    private var book: DownloadDTO? = null
    private var series: SeriesDTO? = null
    private var serial: SerialSplitDTO? = null
    /**
     * Holds the "loadContentState" extra, or -1 when it is absent. downloadLastReadInfo skips the
     * server sync when it is 10.
     */
    private var pdfPlayerState = -1
    private var pdfPlayer: PdfPlayer? = null
    /**
     * The central band of the canvas that opens the menu when tapped. initNaviRect builds it from
     * canvasRect, so it must be rebuilt whenever canvasRect or pageDirection changes.
     */
    private var naviMenuRect: Rect?=null
    private lateinit var continueCheck: ContinuousOrderCheckHelperImpl
    /**
     * True when the series has reader_type "R", ignoring case; without a series the book's
     * reader_type decides. It selects the right-comics direction preference and is passed to the
     * page-turn animation.
     */
    private var isRightComics = false
    /**
     * Selects the tap layout in createAttacher. With 0, taps right of the menu band go forward.
     * With 1, taps right of the band go back. With 2, taps below the band go forward.
     */
    var pageDirection = 0
        private set
    /**
     * Written by CheckContinuesViewTasker on a background thread and passed to PdfMenuActivity.
     * Both stay false until that task finishes, and they stay false for content it never runs for.
     */
    private var enableViewPrev = false
    private var enableViewNext = false
    private lateinit var postHandler: Handler
    /**
     * Set while a page loads, renders or animates, or while a purchase check runs. Taps, page
     * turns, menu-driven book changes and bookmark refreshes are ignored while it is true.
     */
    private var isPending = false

    /**
     * Records when isPending was last set. onBackPressed honours the pending block only for 2000
     * ms after this time.
     */
    private var timeMillis: Long = 0
    private lateinit var myLibraryManager: MyLibraryManager
    private lateinit var pref: Preference
    private lateinit var canvasRect: Rect
    private lateinit var curr: RelativeLayout // 직접적으로 인터렉션 되는 레이아웃
    private lateinit var currIv: CustomImageView
    private lateinit var next: RelativeLayout // 직접적으로 인터렉션 되는 레이아웃
    private lateinit var nextIv: CustomImageView
    /**
     * Makes the start*Serial and start*Series launchers drop repeat requests while a lookup runs.
     * It is reset only in onCreate, because each launch ends in shutdown.
     */
    private var isLoadingBook = false
    /**
     * Replaced by drawPage for every rendered page, so it always belongs to the page shown most
     * recently.
     */
    private var customImageViewAttacher: CustomImageViewAttacher? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * The display rectangle last reported by the attacher's matrix listener. createAttacher uses
     * it to carry zoom and position over to the next page, and onConfigurationChanged clears it.
     */
    private var lastDrawnRectF: RectF? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityPdfViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Applies immersive full-screen flags. onWindowFocusChanged reapplies the same set each
        // time focus returns.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        if (BookPlayer.hasPie()) window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        postHandler = Handler()
        pref = BookPlayer.getInstance()!!.preference!!
        myLibraryManager = BookPlayer.getInstance()!!.myLibraryManager!!
        continueCheck = ContinuousOrderCheckHelperImpl()
        BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)
        // The order of these calls matters. initBookDto sets the DTOs and pageDirection, and
        // initLayout binds curr and currIv. initPdf draws into curr and sets canvasRect, which
        // initNaviRect then reads.
        initBookDto(intent)
        initLayout()
        // FLAG_SECURE keeps page content out of screenshots and the recents thumbnail. errorStop
        // clears it before showing its dialog.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        try {
            initPdf()
            initNaviRect(pageDirection)
            isLoadingBook = false
            // For iBook content the view history upload and both read-info syncs are skipped.
            if (!BookPlayer.isIBook(book!!)) {
                uploadViewHistory()
                downloadReadInfo()
                downloadLastReadInfo()
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            // Any failure while opening ends in the non-cancelable error dialog, which finishes
            // the activity. This includes the IOException initPdf throws when no player exists.
            errorStop(e)
        }
        BookPlayer.getInstance()!!.ttsPlayer = null
        if (book != null) {
            // The continuous-view check runs only for non-iBook content whose service_type is not
            // 3, 4, 5 or 11. Otherwise enableViewPrev and enableViewNext keep their false values.
            if (book!!.service_type != 3 && book!!.service_type != 11 && book!!.service_type != 4 && book!!.service_type != 5 && !BookPlayer.isIBook(book!!)) {
                enableViewPrev = false
                enableViewNext = false
                CheckContinuesViewTasker().execute()
            }
        }
        if (isRightComics) BookPlayer.showToast(this, getString(R.string.notice_pdf_right_comics), Toast.LENGTH_SHORT)
        // checkFileUpdate dereferences book with !!, so this line relies on the intent having
        // supplied a book.
        checkFileUpdate()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the extras of the original intent rather than the current page position.
        // loadContentState is stored under the key "pdfPlayerState".
        if (intent != null) {
            outState.putParcelable("book", intent.getParcelableExtra<DownloadDTO>("book"))
            outState.putParcelable("serial", intent.getParcelableExtra<SerialSplitDTO>("serial"))
            outState.putParcelable("series", intent.getParcelableExtra<SeriesDTO>("series"))
            outState.putInt("pdfPlayerState", intent.getIntExtra("loadContentState", -1))
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The activity does not rebuild itself in place. It relaunches LoadActivity with the saved
        // extras and finishes, so the book is reopened through the loading path.
        val intent = Intent(this, LoadActivity::class.java)
        intent.putExtra("book", savedInstanceState.getParcelable<DownloadDTO>("book"))
        intent.putExtra("serial", savedInstanceState.getParcelable<SerialSplitDTO>("serial"))
        intent.putExtra("series", savedInstanceState.getParcelable<SeriesDTO>("series"))
        intent.putExtra("loadContentState", savedInstanceState.getInt("pdfPlayerState"))
        startActivity(intent)
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Detaches the bitmaps from both image views before the layout is inflated again and new
        // containers replace them.
        currIv!!.setImageBitmap(null)
        nextIv!!.setImageBitmap(null)
        if (customImageViewAttacher != null) {
            customImageViewAttacher!!.cleanup()
            lastDrawnRectF = null
        }
        binding = ActivityPdfViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // An empty Intent carries no extras, so book, serial and series keep their values.
        // pdfPlayerState resets to -1 and pageDirection is recomputed from preferences.
        initBookDto(Intent())
        initLayout()
        try {
            // initPdf compares the new screen rectangle with pdfPlayer.viewRect. When they differ,
            // as they usually do after rotation, the page is reloaded in the background.
            initPdf()
            initNaviRect(pageDirection)
            BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)
        } catch (e: Throwable) {
            e.printStackTrace()
            errorStop(e)
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A missing extra gives 1.0. With automatic brightness on, -1 is passed, which clears the
        // window override so the system setting applies again.
        val screenBrightness = intent.getFloatExtra("screenBrightness", 1.0f)
        if (!pref.isAutoBrithness) changeScreenBrightness(screenBrightness) else changeScreenBrightness(-1f)
        // Must run before initBookDto, which overwrites book, serial and series with the new
        // extras.
        val isChanged = isChangedBook(intent)
        initBookDto(intent)
        initNaviRect(pageDirection)
        if (isChanged) {
            try {
                // closeBook nulls the DTOs and the player, so initBookDto runs a second time to
                // refill them before initPdf fetches the player again.
                closeBook()
                initBookDto(intent)
                initPdf()
            } catch (e: Throwable) {
                e.printStackTrace()
                errorStop(e)
            }
        } else {
            BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)
            // When the content is unchanged, the current page is reloaded in the background
            // without replacing the DTOs' content.
            backgroundLoading()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ACTIVITY_REQ_PDF_MENU -> {
                when (resultCode) {
                    RESULT_FINISH_READER -> shutdown(null)

                    // The bookmark marker is not refreshed while a page is in flight, because curr
                    // is about to be swapped.
                    RESULT_REFRESH_BOOKMARK -> {
                        if (!isPending) {
                            drawBookmark(curr)
                        }
                    }

                    // Each answer lets OrderTypeActivity open again on the next purchase check.
                    RESULT_MOVE_MEMUPAGE, RESULT_OPEN_ORDER_LIST, RESULT_CANCEL_ORDER_LIST ->
                        if (continueCheck.onOrderResult(this, resultCode, data, ACTIVITY_REQ_PDF_MENU)) shutdown(null)
                    // Repaints the page background with the possibly changed colour before
                    // settings open again.
                    RESULT_GO_TO_SETTING -> {
                        binding!!.pageView.setBackgroundColor(pref.backgroundColor)
                        startActivityForResult(Intent(this, PdfViewerSettingActivity::class.java), ACTIVITY_REQ_PDF_MENU)
                        overridePendingTransition(R.anim.push_left_in, 0)
                    }

                    RESULT_OPEN_SETTING -> {
                        startActivityForResult(Intent(this, PdfViewerSettingActivity::class.java), ACTIVITY_REQ_PDF_MENU)
                        overridePendingTransition(R.anim.push_left_in, 0)
                    }

                    RESULT_NEXTBOOK -> nextBook()
                    RESULT_PREVBOOK -> prevBook()
                    else -> BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (!pref.isAutoBrithness) changeScreenBrightness(pref.screenBrightness) else changeScreenBrightness(-1f)
        changeToWakeMode(pref.isWakeMode)
    }

    override fun onPause() {
        changeToWakeMode(false)
        super.onPause()
    }

    override fun onStop() {
        try {
            // Saving here covers leaving through home, another activity or screen-off. An
            // SQLException is logged and ignored.
            saveLastRead()
            WidgetProvider.refreshWidgetList(this)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        super.onStop()
    }

    override fun onBackPressed() {
        // Example: if a page turn started at time t, a back press at t+1500 ms is ignored. A press
        // at t+2500 ms shuts down even if the page is still pending.
        if (isPending && timeMillis + 2000 >= System.currentTimeMillis()) return
        shutdown(null)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys act only once a player exists. While the first-open guide is showing, any handled
        // key dismisses it instead of turning the page.
        if (pdfPlayer != null) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                // Volume keys turn pages only when isPageMoveOnVolumeKey is on; otherwise they
                // fall through and change the volume as usual.
                if (pref.isPageMoveOnVolumeKey) {
                    if (pdfPlayer!!.isFirstOpen) {
                        onClickBookNaviInfo()
                    } else {
                        next()
                    }
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (pref.isPageMoveOnVolumeKey) {
                    if (pdfPlayer!!.isFirstOpen) {
                        onClickBookNaviInfo()
                    } else {
                        prev()
                    }
                    return true
                }
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
                if (pdfPlayer!!.isFirstOpen) {
                    onClickBookNaviInfo()
                } else {
                    prev()
                }
                return true
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
                if (pdfPlayer!!.isFirstOpen) {
                    onClickBookNaviInfo()
                } else {
                    next()
                }
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // With the preference on, the matching key-up events are consumed too. With it off, every
        // key-up goes to super.
        if (pref.isPageMoveOnVolumeKey) {
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_UP || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) return true
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT -> return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onDestroy() {
        // Detaches both bitmaps from the image views before the activity is destroyed.
        currIv!!.setImageBitmap(null)
        nextIv!!.setImageBitmap(null)
        super.onDestroy()
    }

    @Synchronized
    private fun initBookDto(intent: Intent?) {
        if (intent == null) return
        // An absent extra leaves the current DTO in place. An intent carrying only a serial
        // therefore keeps the existing book and series.
        if (intent.getParcelableExtra<DownloadDTO?>("book") != null) book = intent.getParcelableExtra("book")
        if (intent.getParcelableExtra<SerialSplitDTO?>("serial") != null) serial = intent.getParcelableExtra("serial")
        if (intent.getParcelableExtra<SeriesDTO?>("series") != null) series = intent.getParcelableExtra("series")
        // Always overwritten, and set to -1 when the extra is missing.
        pdfPlayerState = intent.getIntExtra("loadContentState", -1)
        isRightComics = false
        // The series' reader_type takes priority over the book's. With neither DTO present,
        // isRightComics stays false.
        if (series != null) isRightComics = "R".equals(series!!.reader_type, ignoreCase = true) else if (book != null) isRightComics = "R".equals(book!!.reader_type, ignoreCase = true)
        pageDirection = if (!isRightComics) pref.getLeftComicsPageDirection() else pref.getRightComicsPageDirection()
    }

    private fun initLayout() {
        binding.pdfLeftRightInfo.booknaviLtr.setOnClickListener(View.OnClickListener { onClickBookNaviInfo() })
        binding.pdfRightLeftInfo.booknaviRtl.setOnClickListener(View.OnClickListener { onClickBookNaviInfo() })
        binding.pdfTopBottomInfo.booknaviTtb.setOnClickListener(View.OnClickListener { onClickBookNaviInfo() })
        // All three guides start hidden. initNaviRect shows the one that matches pageDirection on
        // first open.
        binding.pdfLeftRightInfo.booknaviLtr.setVisibility(View.GONE)
        binding.pdfRightLeftInfo.booknaviRtl.setVisibility(View.GONE)
        binding.pdfTopBottomInfo.booknaviTtb.setVisibility(View.GONE)
        binding.pageView.setBackgroundColor(pref.backgroundColor)
        curr = binding.naviPdfView1.page1
        currIv = binding.naviPdfView1.bookPage
        next = binding.naviPdfView2.page2
        nextIv = binding.naviPdfView2.bookPage
        // next starts out detached. Each page turn adds it back to pageView and swapPages removes
        // the outgoing container, so between turns only curr is attached.
        binding.pageView.removeView(next)
        // Tapping the large bookmark marker deletes the bookmark for the current page and hides
        // the marker immediately, without querying again.
        binding.naviPdfView1.bookmarkBig.setOnClickListener { v: View ->
            deleteBookmark()
            v.visibility = View.INVISIBLE
        }
        binding.naviPdfView2.bookmarkBig.setOnClickListener { v: View ->
            deleteBookmark()
            v.visibility = View.INVISIBLE
        }
    }

    @Synchronized
    @Throws(IOException::class)
    private fun initPdf() {
        // The player belongs to the BookPlayer singleton. When it is null, an IOException carrying
        // the not-enough-memory text is thrown, and callers show it through errorStop.
        pdfPlayer = BookPlayer.getInstance()!!.pdfPlayer
        if (pdfPlayer == null) throw IOException(getString(R.string.not_enough_memory))
        isPending = true
        timeMillis = System.currentTimeMillis()
        BookPlayer.getInstance()!!.makeViewRect(this, false)
        // canvasRect is read from BookPlayer.SCREEN_SIZE after makeViewRect has run.
        canvasRect = Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y)
        // If the player's viewRect already matches the screen, the page is rendered synchronously
        // and shown without animation (0 equals ACTIVITY_REQ_NOANIMTYPE). Otherwise the new size
        // is stored and backgroundLoading reloads the page and clears isPending itself.
        val equal = canvasRect == pdfPlayer!!.viewRect
        if (!equal) {
            pdfPlayer!!.viewRect = canvasRect
            backgroundLoading()
        } else {
            pdfPlayer!!.drawPage()
            drawBookmark(curr)
            drawPage(curr, 0)
            isPending = false
        }
    }

    private fun initNaviRect(pageDirection: Int) {
        val w = canvasRect.width()
        val h = canvasRect.height()
        // Example for direction 2 on a 1080x1920 canvas: height 640 and top 640 give a band from y
        // 640 to 1280 across the full width.
        naviMenuRect = if (pageDirection == 2) {
            val height = h / 3
            val top = (h - height) / 2
            Rect(0, top, w, top + height)
        } else {
            // measure(0, 0) asks for UNSPECIFIED in both dimensions, which yields the centre
            // view's natural width. A width of 300 on a 1080-wide canvas gives left 390 and a band
            // from x 390 to 690 over the full height.
            binding.pdfLeftRightInfo.bookNaviCenter.measure(0, 0)
            val width = binding.pdfLeftRightInfo.bookNaviCenter.measuredWidth
            val left = (w - width) / 2
            Rect(left, 0, left + width, h)
        }
        // The guide overlay is shown only while the player reports a first open. Unknown
        // directions show no guide.
        if (pdfPlayer!!.isFirstOpen) {
            when (pageDirection) {
                0 -> {
                    binding.pdfLeftRightInfo.booknaviLtr.visibility = View.VISIBLE
                }

                1 -> {
                    binding.pdfRightLeftInfo.booknaviRtl.visibility = View.VISIBLE
                }

                2 -> {
                    binding.pdfTopBottomInfo.booknaviTtb.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun moveReviewActivity() {
        // Only shows the last-page toast. next() and the BuyCheckTasker callback use it as the
        // end-of-content fallback.
        BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT)
    }

    private fun errorStop(e: Throwable) {
        try {
            // The position is saved while pdfPlayer is still set. closeOpenedBook is called only
            // after that.
            saveLastRead()
        } catch (ex: SQLException) {
            ex.printStackTrace()
        }
        BookPlayer.getInstance()!!.closeOpenedBook()
        // The stack trace is captured as text for the dialog message. The initial capacity of 200
        // grows as needed.
        val baos = ByteArrayOutputStream(200)
        e.printStackTrace(PrintStream(baos))
        // Posted to the main thread, because errorStop is also reached from the backgroundLoading
        // thread and from AsyncTask background work through findNextSeries and findPrevSeries.
        postHandler.post {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            val dlg = SafeAlertDialog(this@PdfViewerActivity)
            dlg.setTitle(getString(R.string.app_error_raise))
            try {
                dlg.setMessage(baos.toString("utf-8"))
            } catch (ex: UnsupportedEncodingException) {
            }
            // The dialog cannot be cancelled. Only the confirm button dismisses it, and that
            // button finishes the activity.
            dlg.setCancelable(false)
            dlg.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialog: DialogInterface?, which: Int -> finish() }
            dlg.show()
        }
    }

    private fun backgroundLoading() {
        isPending = true
        timeMillis = System.currentTimeMillis()
        // The loading indicator stays visible until the posted UI step below hides it.
        binding.loadingGifGray1.visibility = View.VISIBLE
        object : Thread("backgroundLoading") {
            override fun run() {
                try {
                    // Loading and rendering run off the main thread. Every view change is posted
                    // back through postHandler.
                    pdfPlayer!!.load()
                    pdfPlayer!!.drawPage()
                    postHandler.post {
                        binding.loadingGifGray1.visibility = View.INVISIBLE
                        // curr stays hidden until the posted step in createAttacher makes it
                        // visible again on the NOANIMTYPE path.
                        curr.visibility = View.INVISIBLE
                        drawPage(curr, ACTIVITY_REQ_NOANIMTYPE)
                        drawBookmark(curr)
                        // At the last page, when the following entry can be viewed, a long toast
                        // tells the user they can continue.
                        if (!pdfPlayer!!.isMoreNext && enableViewNext) BookPlayer.showToast(this@PdfViewerActivity, getString(R.string.enable_continues_view), Toast.LENGTH_LONG)
                        // Clearing isPending here ends the pending state, since this path has no
                        // animation that would reach swapPages.
                        isPending = false
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    errorStop(e)
                }
            }
        }.start()
    }

    private fun isChangedBook(intent: Intent?): Boolean {
        if (intent != null) {
            val book = intent.getParcelableExtra<DownloadDTO?>("book")
            val serial = intent.getParcelableExtra<SerialSplitDTO?>("serial")
            val series = intent.getParcelableExtra<SeriesDTO?>("series")
            // Only extras that are present and differ from the current DTOs count as a change. An
            // intent without DTO extras never reports one.
            if (book != null && book != this.book || serial != null && serial != this.serial || series != null && series != this.series) {
                return true
            }
        }
        return false
    }

    @Synchronized
    private fun shutdown(url: String?) {
        // The position is saved before closeBook nulls pdfPlayer and book, because saveLastRead
        // returns early without them.
        try {
            saveLastRead()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        closeBook()
        // A non-null url also opens BookShelfActivity. Every call in this file passes null.
        if (url != null) {
            val bookshelf = Intent(this, BookShelfActivity::class.java)
            bookshelf.putExtra("url", url)
            startActivity(bookshelf)
        }
        finish()
    }

    private fun closeBook() {
        // Re-arms the order check so an order screen may open again. With pdfPlayer null,
        // drawPage, findBookmark, the touch handlers and SyncLastReadInfoTasker all return without
        // doing anything.
        continueCheck.isOpenedOrderActivity = false
        book = null
        series = null
        serial = null
        pdfPlayer = null
    }

    private fun changeToWakeMode(wakeUp: Boolean) {
        // At most one lock is held at a time. onResume acquires it when isWakeMode is set, and
        // onPause always releases it. acquire() without a timeout keeps the lock until it is
        // released.
        if (wakeLock == null && wakeUp) {
            val manager = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "booklive:wakelock")
            wakeLock?.acquire()
        }
        if (!wakeUp && wakeLock != null) {
            wakeLock!!.release()
            wakeLock = null
        }
    }

    private fun onClickBookNaviInfo() {
        // Clearing isFirstOpen on the shared player stops the guide from showing again after
        // rotation or a new intent. All three guides are hidden, whatever the direction.
        pdfPlayer!!.isFirstOpen = false
        binding.pdfLeftRightInfo.booknaviLtr.visibility = View.GONE
        binding.pdfRightLeftInfo.booknaviRtl.visibility = View.GONE
        binding.pdfTopBottomInfo.booknaviTtb.visibility = View.GONE
    }

    private fun deleteBookmark() {
        // Builds a lookup key from the player's identifiers and its current page.
        val bookNum = pdfPlayer!!.book_num
        val splitNum = pdfPlayer!!.split_num
        val fileType = pdfPlayer!!.file_type
        val expireCode = pdfPlayer!!.expire_code
        val fileCode = pdfPlayer!!.file_code
        val page = ReadInfoDTO()
        page.book_num = bookNum
        page.split_num = splitNum
        page.file_type = fileType
        page.mark_position = pdfPlayer!!.pageNum.toLong()
        page.content = ""
        page.expire_code = expireCode
        page.file_code = fileCode
        // For an iBook the bookmark is only deleted locally.
        if (BookPlayer.isIBook(page)) {
            val dto = myLibraryManager!!.selectBookmarkI(page)
            if (dto != null) {
                myLibraryManager!!.deleteReadInfo(dto)
            }
        } else {
            val dto = myLibraryManager!!.selectBookmark(page)
            if (dto != null) {
                // A bookmark that was never uploaded is simply deleted. An uploaded one is flagged
                // deleted and passed to uploadReadInfo, so the deletion also reaches the server.
                if (!dto.isUploaded) {
                    myLibraryManager!!.deleteReadInfo(dto)
                } else {
                    dto.isDeleted = true
                    myLibraryManager!!.updateReadInfoDeleted(dto)
                    BookPlayer.uploadReadInfo(book, dto.id)
                }
            }
        }
    }

    private fun drawBookmark(pageView: RelativeLayout) {
        // Both page containers contain a bookmarkBig view. Its visibility follows findBookmark at
        // the player's current page, so this must run after pageNum has moved.
        val bookmark = pageView.findViewById<View>(R.id.bookmarkBig)!!
        if (findBookmark() != null) {
            bookmark.visibility = View.VISIBLE
        } else {
            bookmark.visibility = View.INVISIBLE
        }
    }

    @Synchronized
    private fun drawPage(pageView: RelativeLayout, nextOrPrev: Int) {
        if (pdfPlayer == null) return
        val imageView = pageView.findViewById<CustomImageView>(R.id.bookPage)!!
        // The matrix is cleared before the new bitmap is set, and a new attacher is built for this
        // image view.
        imageView.imageMatrix = null
        imageView.setImageBitmap(pdfPlayer!!.bitmap)
        // Passes lastDrawnRectF so the new page can take over the previous page's zoom and
        // position.
        createAttacher(imageView, pdfPlayer!!, lastDrawnRectF, nextOrPrev)
    }

    private fun createAttacher(iv: CustomImageView, pdfPlayer: PdfPlayer, prePageRectF: RectF?, nextOrPrev: Int) {
        customImageViewAttacher = CustomImageViewAttacher(iv)
        customImageViewAttacher!!.onGlobalLayout()
        customImageViewAttacher!!.setViewerContext(this)
        // On phones in landscape every zoom level is a multiple of the fill scale. If the view is
        // wider than the page's default width, the scale comes from width; otherwise it comes from
        // height.
        if (!BookPlayer.isTablet && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (pdfPlayer.viewRect!!.width() > pdfPlayer.defaultPdfSize!!.x) {
                val scale = pdfPlayer.viewRect!!.width() / pdfPlayer.defaultPdfSize!!.x
                customImageViewAttacher!!.setScaleLevels(scale, 2 * scale, 5 * scale)
            } else {
                val scale = pdfPlayer.viewRect!!.height() / pdfPlayer.defaultPdfSize!!.y
                customImageViewAttacher!!.setScaleLevels(scale, 2 * scale, 5 * scale)
            }
        } else {
            // Elsewhere the minimum is 1 and the middle level is the fill scale. Example: a width
            // of 1080 over a default of 400 gives 2.7, so the levels are 1, 2.7 and 5. A width of
            // 1440 gives 3.6, so the levels are 1, 3.6 and 7.2.
            if (pdfPlayer.viewRect!!.width() > pdfPlayer.defaultPdfSize!!.x) {
                val scale = pdfPlayer.viewRect!!.width().toFloat() / pdfPlayer.defaultPdfSize!!.x
                if (scale >= 3) customImageViewAttacher!!.setScaleLevels(1f, scale, scale * 2) else customImageViewAttacher!!.setScaleLevels(1f, scale, 5f)
            } else {
                val scale = pdfPlayer.viewRect!!.height().toFloat() / pdfPlayer.defaultPdfSize!!.y
                if (scale >= 3) customImageViewAttacher!!.setScaleLevels(1f, scale, scale * 2) else customImageViewAttacher!!.setScaleLevels(1f, scale, 5f)
            }
        }
        // Taps are routed by pageDirection. Any other value ignores taps.
        customImageViewAttacher!!.setOnViewTapListener { view: View?, x: Float, y: Float ->
            when (pageDirection) {
                0 -> onTouchEventLeftRightMode(x, y)
                1 -> onTouchEventRightLeftMode(x, y)
                2 -> onTouchEventTopBottomMode(x, y)
            }
        }
        customImageViewAttacher!!.setOnMatrixChangeListener { rectF -> lastDrawnRectF = rectF }
        // Posted so that it runs after the image view has laid out the new bitmap.
        customImageViewAttacher!!.imageView!!.post {
            // With no previous rectangle on a phone in landscape, the page is fitted through
            // correctCustomImageLocation(null).
            if (prePageRectF == null && !BookPlayer.isTablet && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                correctCustomImageLocation(null)
            } else if (pref.pdfPageScale == 0) {
                if (prePageRectF != null) {
                    when (pref.getPdfPageFocus()) {
                        1 -> {
                            val offsetX = pdfPlayer.viewRect!!.left - prePageRectF.left
                            val offsetY = pdfPlayer.viewRect!!.top - prePageRectF.top
                            if (offsetX > 0) prePageRectF.offset(offsetX, 0f)
                            if (offsetY > 0) prePageRectF.offset(0f, offsetY)
                        }

                        2 -> {
                            // Focus 2 aligns the right edge instead. A right edge at 1500 with
                            // viewRect.right 1080 gives offsetX -420, so the page opens at its
                            // top-right corner.
                            val offsetX = pdfPlayer.viewRect!!.right - prePageRectF.right
                            val offsetY = pdfPlayer.viewRect!!.top - prePageRectF.top
                            if (offsetX < 0) prePageRectF.offset(offsetX, 0f)
                            if (offsetY > 0) prePageRectF.offset(0f, offsetY)
                        }
                    }
                    correctCustomImageLocation(prePageRectF)
                }
            } else if (pref.pdfPageScale == 1 && !BookPlayer.isTablet && resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                correctCustomImageLocation(null)
            }
            // Page turns animate. The NOANIMTYPE path only reveals curr, which backgroundLoading
            // had hidden.
            if (nextOrPrev != ACTIVITY_REQ_NOANIMTYPE) {
                animation(nextOrPrev)
            } else {
                curr.visibility = View.VISIBLE
            }
        }
    }

    private fun correctCustomImageLocation(prePageRectF: RectF?) {
        val matrix = Matrix()
        val customImageViewAttacher = customImageViewAttacher!!
        // src is a copy of the current display rectangle. With no target, dst sits at the origin,
        // scaled by minimumScale.
        val src = RectF(customImageViewAttacher.displayRect)
        var dst: RectF
        if (prePageRectF != null) {
            dst = RectF(prePageRectF)
        } else {
            dst = RectF()
            dst.top = 0f
            dst.left = 0f
            dst.bottom = customImageViewAttacher.displayRect.height() * customImageViewAttacher.minimumScale
            dst.right = customImageViewAttacher.displayRect.width() * customImageViewAttacher.minimumScale
        }
        // Example: a 1000x1400 display rectangle with minimumScale 1.2 gives dst (0, 0, 1200,
        // 1680). CENTER keeps the aspect ratio and centres the page inside dst.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER)
        customImageViewAttacher.setDisplayMatrix(matrix)
    }

    private fun findBookmark(): ReadInfoDTO? {
        // Returns null once closeBook has run. It uses the same key as deleteBookmark, plus
        // mark_position_end 0.
        if (pdfPlayer == null) return null
        val bookNum = pdfPlayer!!.book_num
        val splitNum = pdfPlayer!!.split_num
        val fileType = pdfPlayer!!.file_type
        val expireCode = pdfPlayer!!.expire_code
        val fileCode = pdfPlayer!!.file_code
        val page = ReadInfoDTO()
        page.book_num = bookNum
        page.split_num = splitNum
        page.file_type = fileType
        page.expire_code = expireCode
        page.file_code = fileCode
        page.content = ""
        page.mark_position = pdfPlayer!!.pageNum.toLong()
        page.mark_position_end = 0
        return if (BookPlayer.isIBook(page)) {
            myLibraryManager!!.selectBookmarkI(page)
        } else {
            myLibraryManager!!.selectBookmark(page)
        }
    }

    private fun goPdfMenuActivity() {
        val pdfmenu = Intent(this@PdfViewerActivity, PdfMenuActivity::class.java)
        // SINGLE_TOP together with CLEAR_TOP reuses an existing menu instance. The menu's answer
        // comes back to onActivityResult under ACTIVITY_REQ_PDF_MENU.
        pdfmenu.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        pdfmenu.putExtra("book", book)
        pdfmenu.putExtra("series", series)
        pdfmenu.putExtra("serial", serial)
        pdfmenu.putExtra("enableViewPrev", enableViewPrev)
        pdfmenu.putExtra("enableViewNext", enableViewNext)
        startActivityForResult(pdfmenu, ACTIVITY_REQ_PDF_MENU)
        overridePendingTransition(R.anim.push_left_in, 0)
    }

    private fun onTouchEventLeftRightMode(x: Float, y: Float) {
        if (!isPending && pdfPlayer != null) {
            // y is passed as 0, so only x decides. With a band from 390 to 690, x 800 turns
            // forward and x 100 turns back. x 690 also turns back, because Rect.right is exclusive
            // and 690 < 690 is false.
            if (naviMenuRect!!.contains(x.toInt(), 0)) goPdfMenuActivity()
            else if (naviMenuRect!!.right < x.toInt()) next()
            else prev()
        }
    }

    private fun onTouchEventRightLeftMode(x: Float, y: Float) {
        if (!isPending && pdfPlayer != null) {
            // Mirrors the left-to-right layout: taps right of the band go back and taps left of it
            // go forward.
            if (naviMenuRect!!.contains(x.toInt(), 0)) goPdfMenuActivity()
            else if (naviMenuRect!!.right < x.toInt()) prev()
            else next()
        }
    }

    private fun onTouchEventTopBottomMode(x: Float, y: Float) {
        if (!isPending && pdfPlayer != null) {
            // The vertical layout: taps below the band go forward and taps above it go back.
            if (naviMenuRect!!.contains(0, y.toInt())) goPdfMenuActivity()
            else if (naviMenuRect!!.bottom < y.toInt()) next()
            else prev()
        }
    }

    fun prev() {
        if (!isPending && pdfPlayer != null) {
            // At the first page a serial moves to the previous serial or runs a purchase check
            // with flag 0. A non-iBook series moves to the previous series, or runs the purchase
            // check when book service_type is 8, or shows a toast otherwise.
            if (!pdfPlayer!!.isMorePrev) {
                if (serial != null) {
                    if (hasPrevSerial()) startPrevSerial()
                    else openBuyActivity(0)
                } else if (series != null && !BookPlayer.isIBook(series!!)) {
                    if (hasPrevSeries()) startPrevSeries()
                    else if (book!!.service_type == 8) openBuyActivity(0)
                    else BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT)
                } else {
                    BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT)
                }
            } else {
                // A page turn moves the player, renders the page, attaches the spare container
                // while it is invisible and draws into it. animation later shows the container and
                // swapPages clears isPending.
                timeMillis = System.currentTimeMillis()
                isPending = true
                pdfPlayer!!.prevPage()
                pdfPlayer!!.drawPage()
                next.visibility = View.INVISIBLE
                binding.pageView.addView(next)
                drawBookmark(next)
                drawPage(next, ACTIVITY_REQ_PREVBOOK)
            }
        }
    }

    fun next() {
        if (!isPending && pdfPlayer != null) {
            // At the last page a serial moves to the next serial or runs a purchase check with
            // flag 1. A non-iBook series moves to the next series, or runs the check when the
            // series service_type is not 5 and the book's is 8. Otherwise the last-page toast is
            // shown.
            if (!pdfPlayer!!.isMoreNext) {
                if (serial != null) { //연재물
                    if (hasNextSerial()) startNextSerial()
                    else openBuyActivity(1)
                } else if (series != null) {
                    if (!BookPlayer.isIBook(series!!)) { //시리즈
                        if (hasNextSeries()) startNextSeries()
                        else if (series!!.service_type != 5 && book!!.service_type == 8) openBuyActivity(1)
                        else moveReviewActivity()
                    } else {
                        BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT)
                    }
                } else if (!BookPlayer.isIBook(book!!)) { //일반도서
                    moveReviewActivity()
                } else { //iBook
                    BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT)
                }
            } else {
                timeMillis = System.currentTimeMillis()
                isPending = true
                pdfPlayer!!.nextPage()
                pdfPlayer!!.drawPage()
                next.visibility = View.INVISIBLE
                binding.pageView.addView(next)
                drawBookmark(next)
                drawPage(next, ACTIVITY_REQ_NEXTBOOK)
            }
        }
    }

    private fun prevBook() {
        // Called from menu results. It matches the end-of-content branches of prev() but shows no
        // toast, and it does nothing for a standalone book.
        if (isPending || pdfPlayer == null) return
        if (serial != null) {
            if (hasPrevSerial()) startPrevSerial()
            else openBuyActivity(0)
            return
        } else if (series != null) {
            if (hasPrevSeries()) startPrevSeries()
            else if (book!!.service_type == 8) openBuyActivity(0)
            return
        }
    }

    private fun nextBook() {
        // Like prevBook, but with flag 1 and the next-series rule that excludes series
        // service_type 5.
        if (isPending || pdfPlayer == null) return
        if (serial != null) {
            if (hasNextSerial()) startNextSerial()
            else openBuyActivity(1)
            return
        } else if (series != null) {
            if (hasNextSeries()) startNextSeries()
            else if (series!!.service_type != 5 && book!!.service_type == 8) openBuyActivity(1)
            return
        }
    }

    private fun animation(nextOrPrev: Int) {
        // nextPageEffect supplies the incoming and outgoing animations, chosen by turn direction
        // and isRightComics.
        val (inAnim, outAnim) = pref.nextPageEffect.animations(this, nextOrPrev == ACTIVITY_REQ_NEXTBOOK, isRightComics)
        // The spare container becomes visible when its animation starts, and the roles swap when
        // it ends.
        if (inAnim != null) {
            inAnim.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation) {
                    next.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animation) {
                    swapPages()
                }

                override fun onAnimationRepeat(animation: Animation) {}
            })
            outAnim?.let { curr.startAnimation(it) }
            next.startAnimation(inAnim)
        } else {
            next.visibility = View.VISIBLE
            swapPages()
        }
        if (!pdfPlayer!!.isMoreNext && enableViewNext) {
            BookPlayer.showToast(this, getString(R.string.enable_continues_view), Toast.LENGTH_LONG)
        }
    }

    // Swap roles once the incoming page is shown. curr must always be the attached, visible
    // container and next the detached spare that the following page turn adds back to pageView.
    private fun swapPages() {
        // Detaching the outgoing container leaves only the new page attached. The old container
        // becomes next and keeps its bitmap until it is drawn into again.
        binding.pageView.removeView(curr)
        val temp = curr
        curr = next
        next = temp
        val ivTemp = currIv
        currIv = nextIv
        nextIv = ivTemp
        isPending = false
    }

    @Throws(SQLException::class)
    fun saveLastRead() {
        // Nothing is saved without a book, or when user_num equals "free". iBooks are keyed by
        // expire and file codes, all other content by book, split and file type.
        if (book == null || "free" == book!!.user_num) return
        if (book != null && pdfPlayer != null) {
            if (BookPlayer.isIBook(book!!)) {
                saveLastReadI(pdfPlayer!!.pageNum)
            } else {
                saveLastRead(pdfPlayer!!.pageNum)
            }
        }
    }

    /**
     * Inserts or updates the last-read row, marks it not uploaded and not deleted, and hands its
     * id to uploadReadInfo. The library DTOs are then updated as well.
     */
    private fun saveLastRead(pageNum: Int) {
        val bookNum = pdfPlayer!!.book_num
        val splitNum = pdfPlayer!!.split_num
        val fileType = pdfPlayer!!.file_type
        var page = myLibraryManager!!.getLastReadInfo(bookNum, splitNum, fileType)
        val time = BookPlayer.dateString(Date())
        val progress = findBookmarkProgress()
        if (page == null) {
            page = ReadInfoDTO()
            page.book_num = bookNum
            page.split_num = splitNum
            page.file_type = fileType
            page.content = ""
            page.mark_position = pageNum.toLong()
            page.mark_time = time
            page.mark_progress = progress
            page.isUploaded = false
            page.isDeleted = false
            myLibraryManager!!.insertLastReadInfo(page)
        } else {
            page.content = ""
            page.mark_position = pageNum.toLong()
            page.mark_time = time
            page.mark_progress = progress
            page.isUploaded = false
            page.isDeleted = false
            myLibraryManager!!.updateLastRead(page)
        }
        BookPlayer.uploadReadInfo(book, page.id)
        saveCurrentBookLastReadTime(time, progress)
    }

    /**
     * The iBook variant stores the row locally only. It neither uploads nor changes the upload and
     * delete flags.
     */
    private fun saveLastReadI(pageNum: Int) {
        val expireCode = pdfPlayer!!.expire_code
        val fileCode = pdfPlayer!!.file_code
        val fileType = pdfPlayer!!.file_type
        var page = myLibraryManager!!.getLastReadInfoI(expireCode, fileCode, fileType)
        val time = BookPlayer.dateString(Date())
        val progress = findBookmarkProgress()
        if (page == null) {
            page = ReadInfoDTO()
            page.expire_code = expireCode
            page.file_code = fileCode
            page.file_type = fileType
            page.content = ""
            page.mark_position = pageNum.toLong()
            page.mark_time = time
            page.mark_progress = progress
            myLibraryManager!!.insertLastReadInfo(page)
        } else {
            page.content = ""
            page.mark_position = pageNum.toLong()
            page.mark_time = time
            page.mark_progress = progress
            myLibraryManager!!.updateLastRead(page)
        }
        saveCurrentBookLastReadTime(time, progress)
    }

    private fun findBookmarkProgress(): String {
        // pageNum is treated as zero-based. Example: pageNum 9 of 120 pages passes (10, 120) to
        // amendBookPercentage, and the result is stored as a string.
        val totalPage = pdfPlayer!!.pageCount
        val pageIndex = pdfPlayer!!.pageNum
        return BookPlayer.amendBookPercentage(pageIndex + 1, totalPage).toString()
    }

    /**
     * The book's last_read_time is always updated. read_progress is stored on the serial or series
     * when one is present, and on the book otherwise.
     */
    private fun saveCurrentBookLastReadTime(time: String, read_progress: String) {
        if (book != null) {
            book!!.last_read_time = time

            if (serial != null) {
                serial!!.last_read_time = time
                serial!!.read_progress = read_progress
                myLibraryManager!!.updateSerialLastReadTimeAndReadProgress(serial!!)
                myLibraryManager!!.updateDownloadLastReadTimeAndReadProgress(book!!)
            } else if (series != null) {
                series!!.last_read_time = time
                series!!.read_progress = read_progress
                myLibraryManager!!.updateSeriesLastReadTimeAndReadProgress(series!!)
                myLibraryManager!!.updateDownloadLastReadTimeAndReadProgress(book!!)
            } else {
                book!!.last_read_time = time
                book!!.read_progress = read_progress
                myLibraryManager!!.updateDownloadLastReadTimeAndReadProgress(book!!)
            }
        }
    }

    private fun changeScreenBrightness(f: Float) {
        val window = window
        val params = window.attributes
        // Below 0.1 the window stays at 0.1 and a black overlay darkens the screen further.
        // Example: 0.05 gives alpha (13-5)*16 = 128, and 0 gives 208. A value of -1 fails the
        // first test and is applied unchanged.
        if (f > -1 && f < 0.1f) {
            binding.background.visibility = View.VISIBLE
            val a = (13 - (f * 100).toInt()) * 16
            binding.background.setBackgroundColor(Color.argb(a, 0, 0, 0))
            params.screenBrightness = 0.1f
        } else {
            params.screenBrightness = f
            binding.background.visibility = View.INVISIBLE
        }
        window.attributes = params
    }

    private fun findNextSerial(): SerialSplitDTO? {
        if (book == null || serial == null) return null
        // Neighbours are found by serialcount within the same book id and file type. Example:
        // serialcount 4 looks up 5.
        return myLibraryManager!!.findSerialBySerialCount(book!!.id, serial!!.serialcount + 1, serial!!.file_type!!)
    }

    private fun hasNextSerial(): Boolean {
        return findNextSerial() != null
    }

    private fun findNextSeries(): SeriesDTO? {
        if (series == null) return null
        // Loads the parent book through download_id. Only service types 8, 9 and 11 look for a
        // neighbour, and all others give null. An exception goes through errorStop and also gives
        // null.
        val book = myLibraryManager!!.getBook(series!!.download_id) ?: return null
        try {
            when (book.service_type) {
                8,
                9,
                11 -> return myLibraryManager!!.findSeries(series!!.download_id, series!!.file_type, series!!.series_count + 1, 0)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            errorStop(e)
        }
        return null
    }

    private fun hasNextSeries(): Boolean {
        return findNextSeries() != null
    }

    private fun startNextSerial() {
        // The toast is shown on the UI thread and the lookup runs in the background.
        // ViewNextBookActivity then receives the book and the new serial, and shutdown saves the
        // position and finishes.
        if (isLoadingBook) return
        isLoadingBook = true
        BookPlayer.showToast(this, getString(R.string.view_next_serial), Toast.LENGTH_SHORT)
        object : AsyncTask<Void?, Void?, Intent>() {
            override fun doInBackground(vararg voids: Void?): Intent {
                val intent = Intent(this@PdfViewerActivity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                intent.putExtra("serial", findNextSerial())
                return intent
            }

            override fun onPostExecute(intent: Intent) {
                startActivity(intent)
                shutdown(null)
            }
        }.execute(null)
    }

    /**
     * Same sequence as startNextSerial, but the intent carries the next series instead of a
     * serial.
     */
    private fun startNextSeries() {
        if (isLoadingBook) return
        isLoadingBook = true
        BookPlayer.showToast(this, getString(R.string.view_next_book), Toast.LENGTH_SHORT)
        object : AsyncTask<Void?, Void?, Intent>() {
            override fun doInBackground(vararg voids: Void?): Intent {
                val intent = Intent(this@PdfViewerActivity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                intent.putExtra("series", findNextSeries())
                return intent
            }

            override fun onPostExecute(intent: Intent) {
                startActivity(intent)
                shutdown(null)
            }
        }.execute(null)
    }

    private fun findPrevSerial(): SerialSplitDTO? {
        // A serialcount of 1 or less is the first entry and has no predecessor. Example: 3 looks
        // up 2.
        if ((book == null || serial == null) || serial!!.serialcount <= 1) return null
        return myLibraryManager!!.findSerialBySerialCount(book!!.id, serial!!.serialcount - 1, serial!!.file_type!!)
    }

    private fun hasPrevSerial(): Boolean {
        return findPrevSerial() != null
    }

    private fun findPrevSeries(): SeriesDTO? {
        // A series_count of 1 or less has no predecessor. The service type rule matches
        // findNextSeries.
        if (series == null || series!!.series_count <= 1) return null
        val book = myLibraryManager!!.getBook(series!!.download_id) ?: return null
        try {
            when (book.service_type) {
                8,
                9,
                11 -> return myLibraryManager!!.findSeries(series!!.download_id, series!!.file_type, series!!.series_count - 1, 0)
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            errorStop(e)
        }
        return null
    }

    private fun hasPrevSeries(): Boolean {
        return findPrevSeries() != null
    }

    /**
     * Same sequence as startNextSerial, using the previous serial.
     */
    private fun startPrevSerial() {
        if (isLoadingBook) return
        isLoadingBook = true
        BookPlayer.showToast(this, getString(R.string.view_prev_serial), Toast.LENGTH_SHORT)
        object : AsyncTask<Void?, Void?, Intent>() {
            override fun doInBackground(vararg voids: Void?): Intent {
                val intent = Intent(this@PdfViewerActivity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                intent.putExtra("serial", findPrevSerial())
                return intent
            }

            override fun onPostExecute(intent: Intent) {
                startActivity(intent)
                shutdown(null)
            }
        }.execute(null)
    }

    /**
     * Same sequence as startNextSeries, using the previous series.
     */
    private fun startPrevSeries() {
        if (isLoadingBook) return
        isLoadingBook = true
        BookPlayer.showToast(this, getString(R.string.view_prev_book), Toast.LENGTH_SHORT)
        object : AsyncTask<Void?, Void?, Intent>() {
            override fun doInBackground(vararg voids: Void?): Intent {
                val intent = Intent(this@PdfViewerActivity, ViewNextBookActivity::class.java)
                intent.putExtra("book", book)
                intent.putExtra("series", findPrevSeries())
                return intent
            }

            override fun onPostExecute(intent: Intent) {
                startActivity(intent)
                shutdown(null)
            }
        }.execute(null)
    }

    private fun uploadViewHistory() {
        if (book != null) {
            // The view history is sent only for service types other than 3, 4, 5 and 11.
            if (book!!.service_type != 3 && book!!.service_type != 4 && book!!.service_type != 5 && book!!.service_type != 11) {
                BookPlayer.sendViewHistory(book, serial)
            }
        }
    }

    private fun downloadReadInfo() {
        if (pref.isUseSyncReadInfo) {
            if (book != null) {
                // Nothing is queued when sync is off or for service types 3, 4, 5 and 11.
                if (book!!.service_type == 3 || book!!.service_type == 4 || book!!.service_type == 5 || book!!.service_type == 11) {
                    return
                }
                val dto = ManagementDTO()
                val time = BookPlayer.dateString(Date())
                dto.insert_time = time
                dto.will_be_time = time
                dto.schedule_mode = 0
                dto.system = 0
                dto.job_id = book!!.id
                // sub_id is the serial id, or the series id without a serial, or 0 for a
                // standalone book.
                var sub_id = 0L
                if (serial != null) {
                    sub_id = serial!!.id
                } else if (series != null) {
                    sub_id = series!!.id
                }
                dto.sub_id = sub_id
                dto.background = false
                dto.cancel_all_job = false
                dto.wait_finished = true
                BookPlayer.getInstance()!!.management!!.addManageJob(dto)
            }
        }
    }

    private fun downloadLastReadInfo() {
        // Skipped when loadContentState was 10, or when read-info sync is off.
        if (pdfPlayerState == 10) return
        if (pref.isUseSyncReadInfo) {
            SyncLastReadInfoTasker().execute()
        }
    }

    private fun openBuyActivity(flag: Int) {
        // When offline the call returns at once, without a message and without setting isPending.
        if (!BookPlayer.getInstance()!!.isConnectedNetwork) {
            return
        }
        // isPending and the loading indicator stay set until BuyCheckTasker.onPostExecute clears
        // them.
        timeMillis = System.currentTimeMillis()
        isPending = true
        binding.loadingGifGray1.visibility = View.VISIBLE
        BuyCheckTasker(flag).execute()
    }

    /**
     * Started once from onCreate. The two flags are assigned on the background thread and read
     * later from the UI thread.
     */
    private inner class CheckContinuesViewTasker : AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            if (book == null) return null
            // Prev and next are enabled when a local neighbour exists, or when the server
            // reports the neighbour bought or buyable. Any failure leaves them false.
            enableViewPrev = continueCheck.canView(0) { serial != null && hasPrevSerial() || series != null && hasPrevSeries() }
            enableViewNext = continueCheck.canView(1) { serial != null && hasNextSerial() || series != null && hasNextSeries() }
            return null
        }
    }

    /**
     * flag is 0 for the previous entry and 1 for the next one.
     */
    private inner class BuyCheckTasker(var flag: Int) : AsyncTask<Void?, Void?, B2COrder.Order?>() {
        override fun doInBackground(vararg voids: Void?): B2COrder.Order? {
            if (book == null) return null
            return continueCheck.checkOrder(flag)
        }

        override fun onPostExecute(order: B2COrder.Order?) {
            // Clears the pending state first. openCheckedOrder then decides the follow-up, and it
            // receives shutdown and moveReviewActivity as callbacks.
            isPending = false
            binding.loadingGifGray1.visibility = View.INVISIBLE
            continueCheck.openCheckedOrder(this@PdfViewerActivity, order, flag, ACTIVITY_REQ_PDF_MENU, { shutdown(null) }, { moveReviewActivity() })
        }
    }

    private inner class SyncLastReadInfoTasker : AsyncTask<Void?, Void?, ReadInfoDTO?>() {
        override fun doInBackground(vararg params: Void?): ReadInfoDTO? {
            if (book == null) return null
            val book_id = book!!.id
            var serial_id: Long = 0
            // The remote lookup uses the book id plus the serial id, or the series id without a
            // serial. Any exception yields null, so no prompt appears.
            if (serial != null) serial_id = serial!!.id else if (series != null) serial_id = series!!.id
            val syncLastRead = DownloadLastReadInfo(book_id, serial_id)
            var dto: ReadInfoDTO?
            try {
                dto = syncLastRead.process()
            } catch (e: Exception) {
                dto = null
            }
            return dto
        }

        override fun onPostExecute(other: ReadInfoDTO?) {
            // Returns without a prompt when the book was closed in the meantime.
            if (pdfPlayer == null) return
            if (other != null) {
                val bookNum = pdfPlayer!!.book_num
                val splitNum = pdfPlayer!!.split_num
                val fileType = pdfPlayer!!.file_type
                val mine = myLibraryManager!!.getLastReadInfo(bookNum, splitNum, fileType)
                // A prompt appears only when no local row exists or the pages differ. It is
                // suppressed when both times are equal or the local time is later, and a parse
                // failure still shows the prompt.
                if (mine == null || other.mark_position != mine.mark_position) {
                    if (mine != null) {
                        try {
                            if (mine.mark_time == other.mark_time) return
                            val dateMine: Date = BookPlayer.parseDate(mine.mark_time)
                            val dateOther: Date = BookPlayer.parseDate(other.mark_time)
                            if (dateMine.after(dateOther)) return  //로컬 정보가 최신이다
                        } catch (e: ParseException) {
                            e.printStackTrace()
                        }
                    }
                    // Longer timestamps are cut to their first 16 characters for the message.
                    var time = other.mark_time
                    if (time!!.length > 16) time = time.substring(0, 16)
                    SafeAlertDialog(this@PdfViewerActivity)
                        .setTitle(getString(R.string.last_read))
                        .setMessage(getString(R.string.do_you_move_last_page_saved_other_device, time))
                        .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm))   // 이동
                    { dialog: DialogInterface?, which: Int ->
                        other.isDeleted = false
                        other.isUploaded = true
                        myLibraryManager!!.updateLastRead(other) //마지막 독서페이지 업데이트
                        if (pdfPlayer != null) {
                            // After the chosen page is stored as the last read, the player jumps
                            // to it and the page reloads in the background.
                            pdfPlayer!!.loadPage(other.mark_position.toInt())
                            backgroundLoading()
                        }
                    }
                        .setNegativeButton(getString(R.string.cancel))  // 취소
                    { dialog: DialogInterface?, which: Int ->
                        other.isDeleted = true
                        other.isUploaded = true
                        myLibraryManager!!.insertLastReadInfo(other) //동기화 처리를 위하여 삭제 플래그를 세팅하고 넣는다.
                        BookPlayer.uploadReadInfo(book, other.id) //서버로 업로드한다.
                    }
                        .show()
                }
            }
        }
    }

    private fun checkFileUpdate() {
        // The file update check runs only for non-iBook content whose service_type is not 3.
        if (this.book!!.service_type != 3 && !BookPlayer.isIBook(this.book!!)) {
            BookFileUpdateCheckHelper.check(object : BookFileUpdateCheckHelper.ResultCallback {
                override fun onCheckResult(result: Boolean) {
                    // On true a confirmation dialog is shown. Confirming opens
                    // CheckForBookFileUpdateActivity with the current DTOs and finishes this
                    // reader; cancelling changes nothing.
                    if (result) {
                        SafeAlertDialog(this@PdfViewerActivity)
                            .setMessage("책 파일 내 수정된 사항이 있습니다.\n수정된 파일을 다운로드하시겠습니까?")
                            .setPositiveButton("확인") { dialog, which ->
                                val intent = Intent(this@PdfViewerActivity, CheckForBookFileUpdateActivity::class.java)
                                intent.putExtra("book", this@PdfViewerActivity.book)
                                intent.putExtra("series", this@PdfViewerActivity.series).putExtra("serial",  this@PdfViewerActivity.serial)
                                startActivity(intent)
                                finish()
                            }.setNegativeButton("취소") { dialog, which ->

                            }
                            .show()

                    }
                }
            }, this.book, this.series, this.serial);
        }
    }

    /**
     * The getters read the activity's fields at each access, so the helper sees replaced DTOs and
     * sees null after closeBook.
     */
    private inner class ContinuousOrderCheckHelperImpl : ContinuousOrderCheckHelper() {
        override val book: DownloadDTO? get() {
            return this@PdfViewerActivity.book
        }

        override val serial: SerialSplitDTO? get() {
            return this@PdfViewerActivity.serial
        }

        override val series: SeriesDTO? get() {
            return this@PdfViewerActivity.series
        }
    }

    companion object {
        /**
         * The request code shared by the menu and settings activities.
         */
        private const val ACTIVITY_REQ_PDF_MENU = 2
        /**
         * Animation codes for drawPage: 0 means no animation, 1 a forward turn and -1 a backward
         * turn.
         */
        private const val ACTIVITY_REQ_NOANIMTYPE = 0
        private const val ACTIVITY_REQ_NEXTBOOK = 1
        private const val ACTIVITY_REQ_PREVBOOK = -1
        /**
         * Result codes that the menu and settings activities return under ACTIVITY_REQ_PDF_MENU.
         */
        private const val RESULT_FINISH_READER = 1
        private const val RESULT_REFRESH_BOOKMARK = 5
        private const val RESULT_GO_TO_SETTING = 10
        private const val RESULT_OPEN_SETTING = 11
        private const val RESULT_NEXTBOOK = 17
        private const val RESULT_PREVBOOK = 16
        private const val RESULT_MOVE_MEMUPAGE = 7
        private const val RESULT_OPEN_ORDER_LIST = 9
        private const val RESULT_CANCEL_ORDER_LIST = 8
    }
}
