/*
 * Runs the EPUB reading screen on top of the shared EpubDocument held by BookPlayer. Touches and
 * keys go to onTap, next, prev and scrollBy, which either drive the document or hand off to
 * moveBook for the neighbouring volume. The document calls back through EpubChangedListener,
 * possibly from other threads, and those callbacks post redraws, page-turn animations and bookmark
 * updates onto postHandler. applyLayout must run before refreshView whenever the screen or page
 * mode changes, because it sets canvasRect and the renderer that refreshView relies on. Selections
 * build ReadInfoDTO scraps stored through MyLibraryManager. shutdown saves the position and clears
 * doc, book, serial and series, so later saves in onStop and pending order checks stop early.
 */
package com.melveto.ui

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.NextPageEffect
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.ViewerEnvironment
import com.melveto.bookplayer.databinding.ActivityEpub30ViewerBinding
import com.melveto.epubreader.EpubChangedListener
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.EpubSetting
import com.melveto.epubreader.ObjectInfo
import com.melveto.hyoyeon.manage.ManagementDTO
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.mylibrary.dto.ShareDTO
import com.melveto.tts.TTSPlayer
import com.melveto.widget.SafeAlertDialog
import com.melveto.widget.WidgetProvider
import java.sql.SQLException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The EPUB viewer. It shows BookPlayer's open EpubDocument in an EpubView, turns pages by tap
 * zones and keys, opens the reader menu and its settings screens, and keeps selections
 * (highlight, memo, share, dictionary), image and footnote taps and the reading position. The
 * document is opened by LoadActivity; screens that moved the document's position start this
 * activity again without extras (singleTask), and the book is kept.
 */
class Epub30ViewerActivity : AppCompatActivity(), EpubChangedListener {
    private lateinit var binding: ActivityEpub30ViewerBinding
    private lateinit var pref: Preference
    private lateinit var myLibraryManager: MyLibraryManager
    /**
     * Main-looper handler; each EpubChangedListener callback that touches views goes through it,
     * and so does the result of the purchase check thread.
     */
    private lateinit var postHandler: Handler
    private lateinit var gestureDetector: GestureDetector
    /**
     * The document this screen shows; null after shutdown, which makes most methods return early.
     */
    private var doc: EpubDocument? = null
    private var book: DownloadDTO? = null
    private var series: SeriesDTO? = null
    private var serial: SerialSplitDTO? = null
    private var searchBundle: Bundle? = null
    /**
     * Whole-screen rectangle set by applyLayout; its height sets the scroll step and the scroll
     * bitmap's size, and while it is empty the scroll view is not drawn.
     */
    private var canvasRect = Rect()
    /**
     * Full height of the scrolled content as the engine reports it; with canvasRect it bounds
     * scrolling, e.g. 10000 total and 2000 visible allow scrollY from 0 to 8000.
     */
    private var totalHeight = 0
    /**
     * Reused between redraws of the scroll view and made anew only when canvasRect's size changes;
     * dropped when applyLayout leaves the scroll view.
     */
    private var scrollBitmap: Bitmap? = null
    /**
     * Set by EpubSettingActivity through setCheckAddInfoLayout; onResume then runs applyLayout
     * once and clears it.
     */
    private var checkAddInfoLayout = false
    /**
     * Set once a neighbouring book is being opened, so further page keys or taps at the end do not
     * start a second ViewNextBookActivity.
     */
    private var isLoadingBook = false
    /**
     * Held only between onResume and onPause, and only when the keep-awake setting is on.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    // Continuous purchase: what the server or the library offers before and after this volume.
    private val continueCheck = ContinuousOrderCheckHelperImpl()
    /**
     * Written by the CheckContinuesView thread and read on the main thread, hence volatile.
     */
    @Volatile private var enableViewPrev = false
    @Volatile private var enableViewNext = false
    /**
     * True while the openBuyActivity thread runs; moveBook ignores new requests meanwhile.
     */
    private var isCheckingOrder = false

    // A page turn under way with an effect: 1 forward, -1 back, 0 none.
    private var turning = 0

    // Selection: content and object range [start, end] as the finger marks it.
    private var selecting = false
    /**
     * The content the selection started in; a drag into another content does not move selEnd.
     */
    private var selContent: String? = null
    /**
     * selStart stays at the long-press point and selEnd follows the finger, so selEnd may be below
     * selStart; every user of the range takes min and max.
     */
    private var selStart = 0L
    private var selEnd = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if BookPlayer has no Preference or MyLibraryManager yet.
        pref = BookPlayer.instance.preference!!
        myLibraryManager = BookPlayer.instance.myLibraryManager!!
        postHandler = Handler(Looper.getMainLooper())
        binding = ActivityEpub30ViewerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.decorView.systemUiVisibility = FULLSCREEN_FLAGS
        if (BookPlayer.hasPie()) window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        // FLAG_SECURE keeps the page out of screenshots and the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)

        // With no open document there is nothing to show: after process death the saved DTOs are
        // handed back to LoadActivity, otherwise the screen just closes.
        doc = BookPlayer.instance.epubDocument
        if (doc == null) {
            if (savedInstanceState != null) onRestoreInstanceState(savedInstanceState) else finish()
            return
        }
        // Registered so other screens can reach this instance; onDestroy clears it only if it
        // still points here.
        BookPlayer.instance.epub30ViewerActivity = this
        initBookDto(intent)
        initLayout()
        attachDocument()
        // The history upload, scrap download and file update check are skipped when there is no
        // book or it is an IBook.
        if (book != null && !BookPlayer.isIBook(book!!)) {
            uploadViewHistory()
            downloadReadInfo()
            checkFileUpdate()
        }
        // Runs even without a book; it then only resets the two flags.
        checkContinuesView()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Must be computed before initBookDto overwrites the DTOs it compares against.
        val changed = isChangedBook(intent)
        initBookDto(intent)
        // A different book, or a document replaced in BookPlayer, needs the listener moved to the
        // new document; otherwise the same document is only laid out and drawn again, e.g. after
        // returning from a settings screen.
        if (changed || doc !== BookPlayer.instance.epubDocument) {
            doc?.setEpubChangedListener(null)
            doc = BookPlayer.instance.epubDocument
            if (doc == null) {
                finish()
                return
            }
            attachDocument()
            // Purchase availability is recomputed only for a new book, not for a merely replaced
            // document.
            if (changed) checkContinuesView()
        } else {
            BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)
            applyLayout()
            refreshView()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (doc != null) {
            // applyLayout picks one or two pages for the new orientation before the redraw.
            applyLayout()
            refreshView()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The three DTOs are all that is needed to reopen the book later.
        outState.putParcelable("book", book)
        outState.putParcelable("serial", serial)
        outState.putParcelable("series", series)
    }

    /** The document does not survive the process, so LoadActivity opens the book again. */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A live document means the activity was only recreated, so nothing is reopened.
        if (BookPlayer.instance.epubDocument != null) return
        val intent = Intent(this, LoadActivity::class.java)
        intent.putExtra("book", savedInstanceState.getParcelable<DownloadDTO>("book"))
        intent.putExtra("serial", savedInstanceState.getParcelable<SerialSplitDTO>("serial"))
        intent.putExtra("series", savedInstanceState.getParcelable<SeriesDTO>("series"))
        startActivity(intent)
        finish()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // System bars shown by a swipe are hidden again whenever the window regains focus.
        if (hasFocus) window.decorView.systemUiVisibility = FULLSCREEN_FLAGS
    }

    override fun onResume() {
        super.onResume()
        // -1 hands brightness back to the system; changeScreenBrightness treats it as outside its
        // dimming range.
        changeScreenBrightness(if (pref.isAutoBrithness) -1f else pref.screenBrightness)
        changeToWakeMode(pref.isWakeMode)
        if (checkAddInfoLayout && doc != null) {
            checkAddInfoLayout = false
            applyLayout()
        }
        refreshView()
    }

    override fun onPause() {
        // The wake lock is released before the activity leaves the foreground and taken again in
        // onResume if the setting is still on.
        changeToWakeMode(false)
        super.onPause()
    }

    override fun onStop() {
        try {
            // After shutdown book and doc are null, so this save does nothing a second time.
            saveLastRead()
            WidgetProvider.refreshWidgetList(this)
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        super.onStop()
    }

    override fun onDestroy() {
        // Detaches so the document, which BookPlayer keeps after this activity, stops calling into
        // it.
        doc?.setEpubChangedListener(null)
        if (BookPlayer.instance.epub30ViewerActivity === this) BookPlayer.instance.epub30ViewerActivity = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back first dismisses an open selection menu, and only then closes the viewer.
        if (binding.selectionMenu.visibility == View.VISIBLE) {
            clearSelection()
            return
        }
        shutdown()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // REQUEST_VIEWER carries results of the menu and settings screens; the result code
            // says which action the viewer performs next.
            ActivityResult.REQUEST_VIEWER -> when (resultCode) {
                ActivityResult.RESULT_CLOSE -> shutdown()
                ActivityResult.RESULT_BOOKMARK -> drawBookmark()
                ActivityResult.RESULT_LAUNCH_VIEWERSETTING -> openViewerSetting()
                ActivityResult.RESULT_LAUNCH_SETTING ->
                    startActivityForResult(Intent(this, EpubSettingActivity::class.java), ActivityResult.REQUEST_VIEWER)
                ActivityResult.RESULT_THEME_CHANGED -> {
                    // The new theme's colours are applied and the settings open again on top.
                    changeTextColor()
                    settingChanged()
                    openViewerSetting()
                }
                ActivityResult.RESULT_MOVE_PREV_BOOK -> moveBook(false)
                ActivityResult.RESULT_MOVE_NEXT_BOOK -> moveBook(true)
                // The order helper handles purchase results; when it returns true the viewer
                // closes.
                ActivityResult.RESULT_ORDER_DONE, ActivityResult.RESULT_OPEN_ORDER_ACTIVITY, ActivityResult.RESULT_ORDER_CANCELED ->
                    if (continueCheck.onOrderResult(this, resultCode, data, ActivityResult.REQUEST_VIEWER)) shutdown()
                else -> {
                    // Any other result, such as plain back, may follow changed rotation settings
                    // or a changed document, so orientation is reapplied and the page redrawn.
                    BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)
                    refreshView()
                }
            }
            // A saved or deleted memo changes the document's scraps, so its highlight list is
            // reloaded before drawing.
            REQUEST_MEMO -> {
                if (resultCode == ActivityResult.RESULT_MEMO_SAVE || resultCode == ActivityResult.RESULT_MEMO_DELETE) {
                    doc?.updateHighlighterPenList()
                    refreshView()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (doc != null) {
            // Maps keys to a direction: true forward, false back, null not a page key. Volume keys
            // count only when the setting allows, e.g. volume down moves forward; with the setting
            // off they fall through and change the volume.
            val next = when (keyCode) {
                KeyEvent.KEYCODE_VOLUME_DOWN -> if (pref.isPageMoveOnVolumeKey) true else null
                KeyEvent.KEYCODE_VOLUME_UP -> if (pref.isPageMoveOnVolumeKey) false else null
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_PAGE_DOWN -> true
                KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_PAGE_UP -> false
                else -> null
            }
            if (next != null) {
                // While the first-open guide shows, any page key only dismisses it.
                if (doc!!.isFirstOpen) hideGuide() else if (next) next() else prev()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        // Key-ups of volume keys are consumed too when those keys turn pages, so the system does
        // not react to them.
        if (pref.isPageMoveOnVolumeKey && (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) return true
        return super.onKeyUp(keyCode, event)
    }

    /** Called by EpubViewerSettingActivity and EpubFontActivity after they changed the document. */
    fun settingChanged() {
        // The background colour follows the theme, so it is reapplied before the redraw.
        binding.root.setBackgroundColor(pref.backgroundColor)
        refreshView()
    }

    /** EpubSettingActivity: the add-info choice changed; the view rectangle is made again on return. */
    fun setCheckAddInfoLayout(b: Boolean) {
        checkAddInfoLayout = b
    }

    /** Each DTO is replaced only when the intent carries it, so a plain restart keeps the book. */
    private fun initBookDto(intent: Intent?) {
        if (intent == null) return
        intent.getParcelableExtra<DownloadDTO>("book")?.let { book = it }
        intent.getParcelableExtra<SerialSplitDTO>("serial")?.let { serial = it }
        intent.getParcelableExtra<SeriesDTO>("series")?.let { series = it }
        intent.getBundleExtra("search")?.let { searchBundle = it }
    }

    private fun isChangedBook(intent: Intent): Boolean {
        val b = intent.getParcelableExtra<DownloadDTO>("book")
        val sl = intent.getParcelableExtra<SerialSplitDTO>("serial")
        val ss = intent.getParcelableExtra<SeriesDTO>("series")
        // A DTO counts as changed only when the intent carries one that differs by equals; missing
        // extras never count.
        return b != null && b != book || sl != null && sl != serial || ss != null && ss != series
    }

    private fun initLayout() {
        binding.root.setBackgroundColor(pref.backgroundColor)
        gestureDetector = GestureDetector(this, ViewerGesture())
        // Touches go to onViewerTouch and are always consumed, so the view's own touch handling
        // never runs.
        binding.epubView.setOnTouchListener { _, event ->
            onViewerTouch(event)
            true
        }
        binding.epubBookmark.setImageResource(R.drawable.scrap_bookmark)
        binding.epubBookmark.setOnClickListener { deleteBookmark() }
        // All four direction guides start hidden; attachDocument shows the one matching the
        // layout, and a tap on any of them hides them all.
        val guides = listOf(binding.epubLeftRightInfo.root, binding.epubRightLeftInfo.root,
            binding.epubTopBottomInfo.root, binding.epubScrollInfo.root)
        for (guide in guides) {
            guide.visibility = View.GONE
            guide.setOnClickListener { hideGuide() }
        }
        binding.selectionHighlight.setText(R.string.selection_highlight)
        binding.selectionMemo.setText(R.string.add_memo)
        binding.selectionShare.setText(R.string.selection_share)
        binding.selectionDictionary.setText(R.string.selection_dictionary)
        // Highlight does not act at once; it shows the colour row, whose buttons call
        // addHighlight.
        binding.selectionHighlight.setOnClickListener { binding.selectionColor.root.visibility = View.VISIBLE }
        binding.selectionMemo.setOnClickListener { openMemo() }
        binding.selectionShare.setOnClickListener { shareSelection() }
        binding.selectionDictionary.setOnClickListener { searchSelection() }
        val colors = mapOf(
            binding.selectionColor.color1 to ViewerEnvironment.HIGHLIGHT_COLOR_YELLOW,
            binding.selectionColor.color2 to ViewerEnvironment.HIGHLIGHT_COLOR_RED,
            binding.selectionColor.color3 to ViewerEnvironment.HIGHLIGHT_COLOR_GREEN,
            binding.selectionColor.color4 to ViewerEnvironment.HIGHLIGHT_COLOR_BLUE,
            binding.selectionColor.color5 to ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE
        )
        // Each colour button stores a highlight in its colour; addHighlight draws the underline
        // entry as an underline.
        for ((view, color) in colors) view.setOnClickListener { addHighlight(color) }
        binding.selectionMenu.visibility = View.GONE
        binding.selectionColor.root.visibility = View.GONE
    }

    /** Joins the document to the view, lays it out for this screen and shows the first-open guide. */
    private fun attachDocument() {
        // Requires doc to be set; callers check it first.
        val doc = doc!!
        doc.setMemoBtn(ContextCompat.getDrawable(this, R.drawable.viewer_memo_icon))
        applyLayout()
        doc.setEpubChangedListener(this)
        if (doc.isFirstOpen) {
            // The guide follows the layout: a scroll view has its own, otherwise pageDirection 1
            // picks right-to-left, 2 top-to-bottom, and any other value left-to-right.
            val guide = when {
                doc.isScrollView -> binding.epubScrollInfo.root
                pref.pageDirection == 1 -> binding.epubRightLeftInfo.root
                pref.pageDirection == 2 -> binding.epubTopBottomInfo.root
                else -> binding.epubLeftRightInfo.root
            }
            guide.visibility = View.VISIBLE
        }
        refreshView()
    }

    /**
     * As LoadActivity makes the document: two pages only on a tablet in landscape, a scroll view
     * uses the whole height. The document is laid out again only when something changed.
     */
    private fun applyLayout() {
        val doc = doc ?: return
        // baseRect from makeViewRect is the area pages are laid out in, while canvasRect is the
        // whole screen.
        val baseRect = BookPlayer.instance.makeViewRect(this, true)
        canvasRect = Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y)
        var pageView = pref.epubPageView
        // Two-page mode falls back to one page unless all three hold: tablet, the tablet two-page
        // setting on, landscape. E.g. a phone in landscape shows one page.
        if (pageView == EpubSetting.TWO_PAGE_VIEW && (!BookPlayer.isTablet || !pref.isTwoPageViewOnTabletMode ||
                    BookPlayer.getOrientation(this) != Configuration.ORIENTATION_LANDSCAPE)) {
            pageView = EpubSetting.ONE_PAGE_VIEW
        }
        val viewRect = if (pageView == EpubSetting.SCROLL_VIEW) Rect(baseRect.left, 0, baseRect.right, BookPlayer.SCREEN_SIZE.y) else baseRect
        // changeSize lays the document out again, so it runs only when the mode or area differs
        // from what the document has; a redraw after returning from a screen does not repaginate.
        if (pageView != doc.pageView || viewRect != doc.viewRect) {
            doc.changeSize(pageView, canvasRect, viewRect, pref.centerMargin, BookPlayer.SCREEN_SIZE.y)
        }
        // A scroll view keeps no draw buffers in the document; it is drawn through captureView.
        if (doc.isScrollView) {
            binding.epubView.setSurfaceRenderer(null)
        } else {
            // Leaving the scroll view drops its bitmap and image so only the renderer draws.
            scrollBitmap = null
            binding.epubView.setImageBitmap(null)
            binding.epubView.setSurfaceRenderer(doc)
        }
        // The info bar needs hasAddInfo and is never shown in a scroll view; updateAddInfo skips
        // its work while the bar is hidden.
        binding.addInfoLayout.visibility = if (BookPlayer.hasAddInfo() && !doc.isScrollView) View.VISIBLE else View.GONE
    }

    private fun refreshView() {
        val doc = doc ?: return
        // In a scroll view the visible part is captured into scrollBitmap; page views draw through
        // the renderer and only need invalidate.
        if (doc.isScrollView) {
            if (canvasRect.isEmpty) return
            var bitmap = scrollBitmap
            // A new bitmap is made only when the size changed, e.g. after rotation; otherwise the
            // old one is erased and reused.
            if (bitmap == null || bitmap.width != canvasRect.width() || bitmap.height != canvasRect.height()) {
                bitmap = Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888)
                scrollBitmap = bitmap
            }
            // Erasing first gives any area the capture does not paint the theme's background.
            bitmap!!.eraseColor(pref.backgroundColor)
            doc.captureView(bitmap)
            binding.epubView.setImageBitmap(bitmap)
        }
        // Every redraw also refreshes the info texts and the bookmark icon.
        binding.epubView.invalidate()
        updateAddInfo()
        drawBookmark()
    }

    private fun updateAddInfo() {
        if (binding.addInfoLayout.visibility != View.VISIBLE) return
        binding.addInfoLeft.text = addInfoText(pref.viewerAddInfoLeft)
        binding.addInfoRight.text = addInfoText(pref.viewerAddInfoRight)
    }

    private fun addInfoText(kind: Int): String {
        val doc = doc ?: return ""
        return when (kind) {
            // Falls back from chapter title to book title to empty.
            BookPlayer.ADD_INFO_CHAPTER -> chapterTitle(doc) ?: doc.title ?: ""
            // totalPageNum counts from zero, so the first of 250 pages reads 1 / 250; the text
            // stays blank until all pages are counted.
            BookPlayer.ADD_INFO_PAGE -> if (doc.isCalcAllPage) "${doc.totalPageNum + 1} / ${doc.totalPageCount}" else ""
            // The current time, formatted whenever the info bar refreshes.
            BookPlayer.ADD_INFO_TIME -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            else -> ""
        }
    }

    /** The last table of contents entry at or before the current page, or of the current content. */
    private fun chapterTitle(doc: EpubDocument): String? {
        if (doc.toc.isEmpty()) return null
        // With all pages counted the entry is picked by page: entries starting at pages 0, 12 and
        // 30, in that order, give the one at 12 for page 20.
        if (doc.isCalcAllPage) {
            val page = doc.totalPageNum
            return doc.toc.lastOrNull { it.total <= page }?.label
        }
        // Otherwise the match is by content file: the first entry whose content name ends with the
        // current content's name.
        val content = doc.getContentName() ?: return null
        return doc.toc.firstOrNull { it.content != null && EpubDocument.findContentName(it.content).endsWith(content) }?.label
    }

    // EpubChangedListener: the engine may call from its own threads.
    override fun changeTotalHeight(height: Int) {
        // Stored without posting; scrollBy and onScroll read it on the main thread.
        totalHeight = height
    }

    override fun setScrollPoint(point: Int) {
        // The point itself is not used; the redraw captures whatever scroll position the document
        // now has.
        postHandler.post { refreshView() }
    }

    override fun changedPage(location: String?, page: Int, height: Int, leftOrRightFlag: Int) {
        postHandler.post {
            updateAddInfo()
            drawBookmark()
            // keepTurnedPage prepared an effect, and now that the new page is in place it is
            // animated.
            if (turning != 0) animateTurn()
            // At the last page, as the PDF viewer tells it: a following volume can be read.
            if (doc?.isMoreNext == false && enableViewNext) {
                BookPlayer.showToast(this, getString(R.string.enable_continues_view), Toast.LENGTH_LONG)
            }
        }
    }

    override fun changeAddInfoView(b: Boolean) {
        postHandler.post { updateAddInfo() }
    }

    override fun needsInvalidate() {
        postHandler.post { refreshView() }
    }

    override fun reDrawBookmark() {
        postHandler.post { drawBookmark() }
    }

    override fun occurredException(t: Throwable) {
        errorStop(t)
    }

    private fun onViewerTouch(event: MotionEvent) {
        // Each event goes to the document first and then to the gesture detector, which turns
        // events into taps, long presses and drags.
        val doc = doc ?: return
        val point = Point(event.x.toInt(), event.y.toInt())
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> doc.touchDown(point)
            // Moves extend a selection only after a long press started one.
            MotionEvent.ACTION_MOVE -> if (selecting) extendSelection(point)
            MotionEvent.ACTION_UP -> {
                doc.touchUp(point)
                if (selecting) {
                    selecting = false
                    // Lifting the finger ends the selection and shows its action menu; the range
                    // stays drawn until clearSelection.
                    binding.selectionMenu.visibility = View.VISIBLE
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                doc.touchCancelled(point)
                // A cancelled gesture stops selecting without showing the menu.
                selecting = false
            }
        }
        gestureDetector.onTouchEvent(event)
    }

    private inner class ViewerGesture : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true on down is needed for the detector to report the later taps and scrolls.
         */
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onTap(e.x.toInt(), e.y.toInt())
            return true
        }

        override fun onLongPress(e: MotionEvent) {
            startSelection(Point(e.x.toInt(), e.y.toInt()))
        }

        override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
            val doc = doc ?: return false
            // While selecting, moves belong to extendSelection.
            if (selecting) return false
            // With automatic brightness the settings' bar is off, and so is the drag.
            if (!doc.isScrollView && pref.isViewBrightControlOnTouch && !pref.isAutoBrithness && Math.abs(distanceY) > Math.abs(distanceX)) {
                // The change is the drag as a share of the view's height, e.g. 200 px on a 2000 px
                // view gives 0.1; the height is kept at least 1 so an unmeasured view gives no
                // infinite step.
                changeBrightnessBy(distanceY / binding.epubView.height.coerceAtLeast(1))
                return true
            }
            // Other drags in page views go back to the detector unhandled; page turns there come
            // from taps and keys.
            if (!doc.isScrollView) return false
            // A drag stops at the ends of the book; taps and keys move to the neighbouring book.
            val max = (totalHeight - canvasRect.height()).coerceAtLeast(0)
            if ((doc.scrollY + distanceY.toInt()).coerceIn(0, max) != doc.scrollY) scrollBy(distanceY.toInt())
            return true
        }
    }

    private fun onTap(x: Int, y: Int) {
        // Taps are handled in order of priority: guide, selection menu, open footnote, image,
        // link, and only then the page zones.
        val doc = doc ?: return
        if (doc.isFirstOpen) {
            hideGuide()
            return
        }
        if (binding.selectionMenu.visibility == View.VISIBLE) {
            clearSelection()
            return
        }
        if (doc.isOpendFootnote) {
            doc.closeFootnote()
            return
        }
        val info = doc.getObjectInfo(Point(x, y), false)
        // An image with a source opens full screen in ImageViewerActivity, passed by name.
        if (info != null && info.type == ObjectInfo.TYPE_IMAGE && !info.src.isNullOrEmpty()) {
            val intent = Intent(this, ImageViewerActivity::class.java)
            intent.putExtra("imageName", info.src)
            startActivity(intent)
            return
        }
        if (info != null && info.type == ObjectInfo.TYPE_LINK) {
            // A link opens the document's footnote, and the next tap closes it through the check
            // above.
            doc.openFootnote()
            return
        }
        val w = canvasRect.width()
        val h = canvasRect.height()
        // A scroll view and the top-to-bottom direction use the middle third of the height for
        // the menu; the other directions use the middle third of the width.
        if (doc.isScrollView || pref.pageDirection == 2) {
            when {
                // In a scroll view the top and bottom thirds scroll by four fifths of a screen,
                // e.g. 1600 px on a 2000 px screen, so 400 px of the previous view stay in sight.
                y < h / 3 -> if (doc.isScrollView) scrollBy(-canvasRect.height() * 4 / 5) else prev()
                y > h * 2 / 3 -> if (doc.isScrollView) scrollBy(canvasRect.height() * 4 / 5) else next()
                else -> openMenu()
            }
        } else {
            // pageDirection 1 swaps the side zones: with width 1080, a tap at x below 360 moves
            // forward and above 720 moves back; in the other directions it is the reverse.
            val forward = if (pref.pageDirection == 1) x < w / 3 else x > w * 2 / 3
            val backward = if (pref.pageDirection == 1) x > w * 2 / 3 else x < w / 3
            when {
                forward -> next()
                backward -> prev()
                else -> openMenu()
            }
        }
    }

    private fun hideGuide() {
        // Clearing isFirstOpen on the document keeps the guide from showing again when this
        // document is attached again.
        doc?.isFirstOpen = false
        binding.epubLeftRightInfo.root.visibility = View.GONE
        binding.epubRightLeftInfo.root.visibility = View.GONE
        binding.epubTopBottomInfo.root.visibility = View.GONE
        binding.epubScrollInfo.root.visibility = View.GONE
    }

    private fun next() {
        val doc = doc ?: return
        if (doc.isScrollView) {
            scrollBy(canvasRect.height() * 4 / 5)
            return
        }
        // Page turns are ignored until the document finishes loading.
        if (!doc.isLoadFinished) return
        // At the last page the turn becomes a move to the next book; the toast shows only when
        // moveBook finds nothing to do.
        if (!doc.isMoreNext) {
            if (!moveBook(true)) BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT)
            return
        }
        // While the next page is still loading the turn is dropped rather than queued.
        if (doc.isNextLoadingWait) return
        // The current page is captured before nextPage changes it; changedPage then animates from
        // it.
        keepTurnedPage(1)
        doc.nextPage()
    }

    private fun prev() {
        val doc = doc ?: return
        if (doc.isScrollView) {
            scrollBy(-canvasRect.height() * 4 / 5)
            return
        }
        if (!doc.isLoadFinished) return
        if (!doc.isMorePrev) {
            if (!moveBook(false)) BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT)
            return
        }
        if (doc.isPrevLoadingWait) return
        keepTurnedPage(-1)
        doc.prevPage()
    }

    private fun scrollBy(dy: Int) {
        val doc = doc ?: return
        // Clamps the target to [0, totalHeight minus visible height]; e.g. with 10000 and 2000,
        // scrollY 7500 plus 1600 stops at 8000. A request that cannot move at all, at either end,
        // asks moveBook for the neighbouring book.
        val max = (totalHeight - canvasRect.height()).coerceAtLeast(0)
        val target = (doc.scrollY + dy).coerceIn(0, max)
        if (target == doc.scrollY) {
            if (dy > 0 && !moveBook(true)) BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT)
            else if (dy < 0 && !moveBook(false)) BookPlayer.showToast(this, getString(R.string.firstPage), Toast.LENGTH_SHORT)
            return
        }
        // setScrollY reports whether the document moved; only then is the view redrawn.
        if (doc.setScrollY(target)) refreshView()
    }

    private fun openMenu() {
        // The menu's TTS part works on BookPlayer's player.
        if (BookPlayer.instance.ttsPlayer == null) BookPlayer.instance.ttsPlayer = TTSPlayer()
        val intent = Intent(this, EpubMenuActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP reuses a menu already on the stack instead of stacking a
        // second one.
        intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        intent.putExtra("book", book)
        intent.putExtra("series", series)
        intent.putExtra("serial", serial)
        intent.putExtra("search", searchBundle)
        // Either the check from checkContinuesView or a stored neighbour enables the menu's
        // previous and next buttons.
        intent.putExtra("enableViewPrev", enableViewPrev || findNeighbour(false) != null)
        intent.putExtra("enableViewNext", enableViewNext || findNeighbour(true) != null)
        startActivityForResult(intent, ActivityResult.REQUEST_VIEWER)
        overridePendingTransition(R.anim.push_left_in, 0)
    }

    private fun openViewerSetting() {
        startActivityForResult(Intent(this, EpubViewerSettingActivity::class.java), ActivityResult.REQUEST_VIEWER)
        overridePendingTransition(R.anim.push_left_in, 0)
    }

    /** Text colour of the theme, as LoadActivity sets it; themes 2 and 8 force it. */
    private fun changeTextColor() {
        // Index theme minus 1 picks the colour, e.g. theme 3 uses viewerTextColor3; themes outside
        // 1 to 8 leave the colour unchanged.
        val colors = intArrayOf(R.color.viewerTextColor1, R.color.viewerTextColor2, R.color.viewerTextColor3,
            R.color.viewerTextColor4, R.color.viewerTextColor5, R.color.viewerTextColor6,
            R.color.viewerTextColor7, R.color.viewerTextColor8)
        val theme = pref.viewerTheme
        if (theme in 1..8) {
            doc?.changeTextColor(ContextCompat.getColor(this, colors[theme - 1]), theme == 2 || theme == 8)
        }
    }

    /** The next or previous episode or volume stored in the library, or null. */
    private fun findNeighbour(next: Boolean): Any? {
        // A serial takes priority over a series; an IBook has no neighbours.
        val book = book ?: return null
        if (BookPlayer.isIBook(book)) return null
        val step = if (next) 1 else -1
        serial?.let {
            // There is no part before count 1, so part 1 asking for its previous gives null
            // without a lookup.
            if (!next && it.serialcount <= 1) return null
            // Looked up by book id and count plus or minus one, in the same file type; file_type
            // must be set.
            return myLibraryManager.findSerialBySerialCount(book.id, it.serialcount + step, it.file_type!!)
        }
        series?.let {
            if (!next && it.series_count <= 1) return null
            val parent = myLibraryManager.getBook(it.download_id) ?: return null
            // Series neighbours are looked up only when the parent book's service type is 8, 9 or
            // 11.
            if (parent.service_type == 8 || parent.service_type == 9 || parent.service_type == 11) {
                return myLibraryManager.findSeries(it.download_id, it.file_type, it.series_count + step, 0)
            }
        }
        return null
    }

    /**
     * Opens the neighbouring episode or volume through ViewNextBookActivity, or, when the library
     * has none, asks the server to read or buy it as the PDF viewer does; false if there is none.
     */
    private fun moveBook(next: Boolean): Boolean {
        // A move already under way counts as handled, so callers show no end-of-book toast.
        if (isLoadingBook || isCheckingOrder) return true
        val neighbour = findNeighbour(next)
        if (neighbour == null) {
            val book = book ?: return false
            // A serial's part, or a series volume sold one by one (a series of type 5 has no next to buy).
            val buyable = serial != null || series != null && !BookPlayer.isIBook(series!!) && book.service_type == 8 &&
                    (!next || series!!.service_type != 5)
            // Once buying is possible the call counts as handled, and openBuyActivity decides
            // whether anything is shown.
            if (!buyable || BookPlayer.isIBook(book)) return false
            // Flag 1 asks for the next volume and 0 for the previous, the same values
            // checkContinuesView passes to canView.
            openBuyActivity(if (next) 1 else 0)
            return true
        }
        // Set before starting the next screen and not cleared here, because shutdown ends this
        // activity.
        isLoadingBook = true
        val intent = Intent(this, ViewNextBookActivity::class.java)
        intent.putExtra("book", book)
        if (neighbour is SerialSplitDTO) {
            BookPlayer.showToast(this, getString(if (next) R.string.view_next_serial else R.string.view_prev_serial), Toast.LENGTH_SHORT)
            intent.putExtra("serial", neighbour)
        } else if (neighbour is SeriesDTO) {
            BookPlayer.showToast(this, getString(if (next) R.string.view_next_book else R.string.view_prev_book), Toast.LENGTH_SHORT)
            intent.putExtra("series", neighbour)
        }
        // ViewNextBookActivity takes the current book plus the neighbour's DTO, and the viewer
        // closes behind it after saving the position.
        startActivity(intent)
        shutdown()
        return true
    }

    /** Without a network connection the purchase check is silently skipped. */
    private fun openBuyActivity(flag: Int) {
        if (!BookPlayer.instance.isConnectedNetwork) return
        // checkOrder runs off the main thread; the result is handled on the main thread through
        // postHandler.
        isCheckingOrder = true
        Thread({
            val order = continueCheck.checkOrder(flag)
            postHandler.post {
                isCheckingOrder = false
                // If the viewer was shut down meanwhile, book is null and the result is dropped.
                if (book == null) return@post
                // The first callback closes the viewer and the second shows the last-page toast;
                // openCheckedOrder chooses which runs.
                continueCheck.openCheckedOrder(this, order, flag, ActivityResult.REQUEST_VIEWER, { shutdown() }, {
                    BookPlayer.showToast(this, getString(R.string.lastPage), Toast.LENGTH_SHORT)
                })
            }
        }, "BuyCheck").start()
    }

    /** Whether a previous or next volume can be read or bought, for the menu and the last page. */
    private fun checkContinuesView() {
        // Both flags are reset first, so until the thread finishes the menu relies on stored
        // neighbours only.
        enableViewPrev = false
        enableViewNext = false
        val book = book ?: return
        // Service types 3, 4, 5 and 11 and IBooks never get the check, so both flags stay false.
        if (book.service_type == 3 || book.service_type == 11 || book.service_type == 4 || book.service_type == 5 || BookPlayer.isIBook(book)) return
        Thread({
            // Both checks run one after the other on this thread; each lambda tests for a stored
            // neighbour with findNeighbour.
            enableViewPrev = continueCheck.canView(0) { findNeighbour(false) != null }
            enableViewNext = continueCheck.canView(1) { findNeighbour(true) != null }
        }, "CheckContinuesView").start()
    }

    /** Before a turn with an effect, the shown page is kept in the turn view, under the page view. */
    private fun keepTurnedPage(direction: Int) {
        val view = binding.epubView
        // Without an effect, or before the view is measured, nothing is kept and turning stays 0,
        // so changedPage runs no animation.
        if (pref.nextPageEffect == NextPageEffect.NONE || view.width == 0 || view.height == 0) return
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(pref.backgroundColor)
        // The page is drawn over the background colour, so transparent areas match the theme
        // during the animation.
        view.draw(Canvas(bitmap))
        binding.epubTurnPage.setImageBitmap(bitmap)
        binding.epubTurnPage.visibility = View.VISIBLE
        turning = direction
    }

    /** The turned page comes in and the kept one goes, with the effect the settings chose. */
    private fun animateTurn() {
        // The effect gives the incoming and outgoing animations for the direction and for
        // right-to-left pages; turning is reset so the next page change does not animate again.
        val (inAnim, outAnim) = pref.nextPageEffect.animations(this, turning > 0, pref.pageDirection == 1)
        turning = 0
        if (inAnim == null) {
            binding.epubTurnPage.visibility = View.GONE
            return
        }
        inAnim.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {}

            // Hides the kept page and releases its bitmap once the new page has come in.
            override fun onAnimationEnd(animation: Animation) {
                binding.epubTurnPage.visibility = View.GONE
                binding.epubTurnPage.setImageBitmap(null)
            }

            override fun onAnimationRepeat(animation: Animation) {}
        })
        // The outgoing animation is optional; without it the kept page stays until the incoming
        // one ends.
        outAnim?.let { binding.epubTurnPage.startAnimation(it) }
        binding.epubView.startAnimation(inAnim)
    }

    /** A vertical drag: up brightens, down darkens, kept as the viewer settings' brightness bar keeps it. */
    private fun changeBrightnessBy(delta: Float) {
        // Clamped to 0.01..1.0 and saved at once, e.g. 0.5 plus 0.1 gives 0.6; below 0.1
        // changeScreenBrightness adds the dark layer.
        val brightness = Math.max(0.01f, Math.min(1.0f, pref.screenBrightness + delta))
        pref.screenBrightness = brightness
        pref.save()
        changeScreenBrightness(brightness)
    }

    private fun startSelection(point: Point) {
        val info = doc?.getObjectInfo(point, true) ?: return
        // Only text objects start a selection; images, links and empty spots are ignored.
        if (info.type != ObjectInfo.TYPE_TEXT || info.content == null) return
        selecting = true
        selContent = info.content
        // A long press starts with a one-object range.
        selStart = info.objectIndex
        selEnd = info.objectIndex
        drawSelectionRange()
    }

    private fun extendSelection(point: Point) {
        val info = doc?.getObjectInfo(point, true) ?: return
        // A finger outside the starting content leaves the range as it was.
        if (info.content != selContent) return
        selEnd = info.objectIndex
        drawSelectionRange()
    }

    private fun drawSelectionRange() {
        // The end is exclusive: with selStart 12 and selEnd 5, objects 5 through 12 are drawn,
        // passed as 5 and 13.
        doc?.drawSelection(selContent!!, minOf(selStart, selEnd), maxOf(selStart, selEnd) + 1, 0, SELECTION_COLOR, true)
    }

    private fun clearSelection() {
        doc?.clearSelection()
        selecting = false
        selContent = null
        binding.selectionMenu.visibility = View.GONE
        binding.selectionColor.root.visibility = View.GONE
        // The redraw removes the drawn selection from the screen.
        refreshView()
    }

    private fun selectedText(): String? {
        val content = selContent ?: return null
        // Same exclusive end as drawSelectionRange, so the text matches what was highlighted.
        return doc?.selectionText(content, minOf(selStart, selEnd), maxOf(selStart, selEnd) + 1)
    }

    /** A scrap of the selection, keyed like the bookmarks and highlights of this book. */
    private fun makeScrap(infoType: Int, color: Int): ReadInfoDTO? {
        val doc = doc ?: return null
        val dto = ReadInfoDTO()
        dto.book_num = doc.bookNum
        dto.split_num = doc.splitNum
        dto.file_type = doc.fileType
        dto.expire_code = doc.expireCode
        dto.file_code = doc.fileCode
        dto.info_type = infoType
        // No selection content means no scrap; the elvis returns from the whole method.
        dto.content = selContent ?: return null
        dto.mark_position = minOf(selStart, selEnd)
        dto.mark_position_end = maxOf(selStart, selEnd) + 1
        dto.mark_string = selectedText()
        dto.mark_time = BookPlayer.dateString(Date())
        dto.color = color
        // New scraps start as neither uploaded nor deleted.
        dto.isUploaded = false
        dto.isDeleted = false
        return dto
    }

    private fun addHighlight(color: Int) {
        val dto = makeScrap(ReadInfoDTO.HIGHLIGHTER_PEN, color) ?: return
        // If storing returns nothing, the unsaved DTO is used, and its id is what gets uploaded.
        val stored = myLibraryManager.insertHighlighterPen(dto) ?: dto
        // The underline colour gets style 1, every other colour style 0.
        doc?.addScrap(dto.content, dto.mark_position, dto.mark_position_end, ReadInfoDTO.HIGHLIGHTER_PEN,
            if (color == ViewerEnvironment.HIGHLIGHT_COLOR_UNDERLINE) 1 else 0, color)
        BookPlayer.uploadReadInfo(book, stored.id)
        // The colour is remembered and used as the memo colour in openMemo.
        pref.highlighterPenColor = color
        pref.save()
        clearSelection()
    }

    private fun openMemo() {
        val dto = makeScrap(ReadInfoDTO.MEMO, pref.highlighterPenColor) ?: return
        val intent = Intent(this, MemoActivity::class.java)
        intent.putExtra("book", book)
        intent.putExtra("readInfoDTO", dto)
        // The range already sits in dto, so the selection can be cleared before MemoActivity
        // opens; its result comes back under REQUEST_MEMO.
        clearSelection()
        startActivityForResult(intent, REQUEST_MEMO)
    }

    private fun shareSelection() {
        val text = selectedText() ?: return
        val intent = Intent(this, ShareImageActivity::class.java)
        // Title and author come from the document; the last field is left empty.
        intent.putExtra("shareDTO", ShareDTO(doc?.title, doc?.author, text, ""))
        clearSelection()
        startActivity(intent)
    }

    /** SearchActivity looks the selection up in the book and offers the dictionaries. */
    private fun searchSelection() {
        val text = selectedText() ?: return
        val intent = Intent(this, SearchActivity::class.java)
        // Surrounding whitespace is trimmed from the query.
        intent.putExtra("query", text.trim())
        clearSelection()
        startActivity(intent)
    }

    /** The bookmark of the shown page, looked up as EpubMenuActivity stores it. */
    private fun findBookmark(): ReadInfoDTO? {
        val doc = doc ?: return null
        val dto = ReadInfoDTO()
        dto.book_num = doc.bookNum
        dto.split_num = doc.splitNum
        dto.file_type = doc.fileType
        dto.expire_code = doc.expireCode
        dto.file_code = doc.fileCode
        // The key is the same book fields plus the current content and object index;
        // mark_position_end holds the document's object count.
        dto.content = doc.getContentName()
        dto.mark_position = doc.getObjectIndex()
        dto.mark_position_end = doc.objectCount
        // IBooks use their own bookmark query.
        return if (BookPlayer.isIBook(dto)) myLibraryManager.selectBookmarkI(dto) else myLibraryManager.selectBookmark(dto)
    }

    private fun drawBookmark() {
        if (doc == null) return
        // INVISIBLE rather than GONE keeps the icon's place in the layout.
        binding.epubBookmark.visibility = if (findBookmark() != null) View.VISIBLE else View.INVISIBLE
    }

    /** A bookmark never uploaded is deleted; an uploaded one is marked deleted and uploaded again. */
    private fun deleteBookmark() {
        val dto = findBookmark() ?: return
        // IBooks are deleted outright, like bookmarks never uploaded.
        if (BookPlayer.isIBook(dto) || !dto.isUploaded) {
            myLibraryManager.deleteReadInfo(dto)
        } else {
            dto.isDeleted = true
            myLibraryManager.updateReadInfoDeleted(dto)
            // The deletion mark is sent to the server by id.
            BookPlayer.uploadReadInfo(book, dto.id)
        }
        drawBookmark()
    }

    @Throws(SQLException::class)
    private fun saveLastRead() {
        // Nothing is saved without a book or document, or for a book whose user_num is "free".
        if (book == null || "free" == book!!.user_num || doc == null) return
        BookPlayer.instance.saveLastRead(book, serial, series)
    }

    private fun shutdown() {
        try {
            // The position must be saved before book and doc are cleared below.
            saveLastRead()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        // TTS opened through the menu is closed with the viewer.
        BookPlayer.instance.closeOpenedTTS()
        doc?.setEpubChangedListener(null)
        // Clearing the fields makes later onStop saves, order results and redraws return early.
        doc = null
        book = null
        serial = null
        series = null
        finish()
    }

    /** May be called from an engine thread: the dialog is posted, and its button closes the viewer. */
    private fun errorStop(t: Throwable) {
        t.printStackTrace()
        postHandler.post {
            // Not cancelable, so the only way out is the button that shuts the viewer down.
            SafeAlertDialog(this)
                .setTitle(getString(R.string.app_error_raise))
                .setMessage(t.message)
                .setCancelable(false)
                .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> shutdown() }
                .show()
        }
    }

    private fun uploadViewHistory() {
        val book = book ?: return
        // Service types 3, 4, 5 and 11 send no view history.
        if (book.service_type != 3 && book.service_type != 4 && book.service_type != 5 && book.service_type != 11) {
            BookPlayer.sendViewHistory(book, serial)
        }
    }

    /** Queues the download of this book's scraps from the server, as the PDF viewer does. */
    private fun downloadReadInfo() {
        val book = book ?: return
        if (!pref.isUseSyncReadInfo) return
        if (book.service_type == 3 || book.service_type == 4 || book.service_type == 5 || book.service_type == 11) return
        // The job is scheduled for now, in the foreground, and waits until finished; its ids are
        // the book and its serial or series, or 0 when there is neither.
        val dto = ManagementDTO()
        val time = BookPlayer.dateString(Date())
        dto.insert_time = time
        dto.will_be_time = time
        dto.schedule_mode = 0
        dto.system = 0
        dto.job_id = book.id
        dto.sub_id = serial?.id ?: series?.id ?: 0L
        dto.background = false
        dto.cancel_all_job = false
        dto.wait_finished = true
        // BookPlayer's management must already exist; the !! throws otherwise.
        BookPlayer.instance.management!!.addManageJob(dto)
    }

    private fun checkFileUpdate() {
        val book = book ?: return
        // Books of service type 3 are not checked.
        if (book.service_type == 3) return
        BookFileUpdateCheckHelper.check(object : BookFileUpdateCheckHelper.ResultCallback {
            override fun onCheckResult(result: Boolean) {
                if (!result) return
                // On confirm, CheckForBookFileUpdateActivity gets the DTOs and the viewer closes;
                // cancel just dismisses the dialog.
                SafeAlertDialog(this@Epub30ViewerActivity)
                    .setMessage("책 파일 내 수정된 사항이 있습니다.\n수정된 파일을 다운로드하시겠습니까?")
                    .setPositiveButton("확인") { _, _ ->
                        val intent = Intent(this@Epub30ViewerActivity, CheckForBookFileUpdateActivity::class.java)
                        intent.putExtra("book", this@Epub30ViewerActivity.book)
                        intent.putExtra("series", series).putExtra("serial", serial)
                        startActivity(intent)
                        shutdown()
                    }
                    .setNegativeButton("취소") { _, _ -> }
                    .show()
            }
        }, book, series, serial)
    }

    private fun changeScreenBrightness(f: Float) {
        val params = window.attributes
        // Values from 0 up to below 0.1 are dimmed with an overlay; -1 and everything from 0.1 up
        // go straight to the window.
        if (f > -1 && f < 0.1f) {
            // Below 0.1 the window stays at 0.1 and a black layer darkens the page further.
            binding.background.visibility = View.VISIBLE
            // Alpha is (13 - f*100) * 16: f 0.05 gives 128 and f 0.01 gives 192, so lower values
            // darken more.
            binding.background.setBackgroundColor(Color.argb((13 - (f * 100).toInt()) * 16, 0, 0, 0))
            params.screenBrightness = 0.1f
        } else {
            // A window value of -1 follows the system brightness.
            params.screenBrightness = f
            binding.background.visibility = View.INVISIBLE
        }
        window.attributes = params
    }

    private fun changeToWakeMode(wakeUp: Boolean) {
        // A lock is made and acquired only once; repeated calls with true keep the existing one.
        if (wakeLock == null && wakeUp) {
            val manager = getSystemService(POWER_SERVICE) as PowerManager
            @Suppress("DEPRECATION")
            wakeLock = manager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "booklive:wakelock")
            wakeLock?.acquire()
        }
        if (!wakeUp && wakeLock != null) {
            // Released only if held, so repeated calls with false do nothing.
            wakeLock!!.release()
            wakeLock = null
        }
    }

    /**
     * The helper reads book, serial and series through these getters, so it always sees the
     * viewer's current DTOs, including ones replaced by onNewIntent or cleared by shutdown.
     */
    private inner class ContinuousOrderCheckHelperImpl : ContinuousOrderCheckHelper() {
        override val book: DownloadDTO? get() = this@Epub30ViewerActivity.book
        override val serial: SerialSplitDTO? get() = this@Epub30ViewerActivity.serial
        override val series: SeriesDTO? get() = this@Epub30ViewerActivity.series
    }

    companion object {
        /**
         * Request code for MemoActivity, handled apart from REQUEST_VIEWER in onActivityResult.
         */
        private const val REQUEST_MEMO = 3
        /**
         * Translucent blue drawn over selected text.
         */
        private val SELECTION_COLOR = Color.argb(71, 0x1C, 0x8C, 0xEE)
        /**
         * Hides status and navigation bars in sticky immersive mode while laying content out under
         * them; applied in onCreate and whenever the window regains focus.
         */
        @Suppress("DEPRECATION")
        private const val FULLSCREEN_FLAGS = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
    }
}
