/*
 * Shows a menu over the reader. It takes the shared PdfPlayer and Preference from the BookPlayer
 * singleton, applies the saved viewer theme and wires buttons. Each button either finishes with a
 * result code for the caller or starts another screen and finishes. onCreate must run before
 * anything else: it resolves the player, reads the intent extras and decides the reading
 * direction. It also picks which seek bar becomes progressBar, which drawProgressBar and
 * setIndicator need. Dragging the seek bar only previews a page until release; then the player
 * jumps and the matching viewer is started again. Rotation and bookmarks are saved through
 * Preference and MyLibraryManager.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityPdfMenuBinding
import com.melveto.booklive.R
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.pdfreader.PdfPlayer
import com.melveto.util.CallbackIndicator
import java.util.Date

/**
 * Implements CallbackIndicator so that the player's progress callbacks redraw the seek bar through
 * setIndicator.
 */
class PdfMenuActivity : AppCompatActivity(), CallbackIndicator {
    private var pdfPlayer: PdfPlayer? = null
    private var series: SeriesDTO? = null
    private var book: DownloadDTO? = null
    private var serial: SerialSplitDTO? = null
    private var pref: Preference? = null

    private lateinit var progressBar: SeekBar

    /**
     * Becomes true only while the user drags the bar. Progress set in code, as in drawProgressBar,
     * then leaves the page preview untouched.
     */
    private var isChangedProgress = false
    /**
     * True when reader_type is "R", compared without case; the series is checked before the book.
     * It selects the right-to-left seek bar and is passed on to PdfSettingActivity.
     */
    private var isRightComics = false
    /**
     * Starts as the saved isEnableRotate value, and rotate() flips it.
     */
    private var rotate = false
    private var enableViewNext = false
    private var enableViewPrev = false

    /**
     * Created in onCreate on the main thread, so tasks posted from setIndicator update views on
     * that thread.
     */
    private lateinit var postHandler: Handler


    private lateinit var binding : ActivityPdfMenuBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The !! throws if no preference is loaded. The theme is set before inflating the layout
        // so that styled attributes resolve against it.
        pref = BookPlayer.getInstance().preference!!
        postHandler = Handler()


        // Values outside 2 to 8, null included, keep the activity's default theme.
        when(pref?.viewerTheme){
            2 ->{
                setTheme(R.style.AppTheme_Viewer2)
            }
            3 ->{
                setTheme(R.style.AppTheme_Viewer3)
            }
            4 ->{
                setTheme(R.style.AppTheme_Viewer4)
            }
            5 ->{
                setTheme(R.style.AppTheme_Viewer5)
            }
            6 ->{
                setTheme(R.style.AppTheme_Viewer6)
            }
            7 ->{
                setTheme(R.style.AppTheme_Viewer7)
            }
            8 ->{
                setTheme(R.style.AppTheme_Viewer8)
            }
        }


        binding = ActivityPdfMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Sizes the four bar background views to the status and navigation bar insets and pads the
        // frame by the same amounts. The insets are returned so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(
            binding.pdfMenuFrame
        ) { v: View, windowInsets: WindowInsetsCompat ->
            val topInsets: Insets =
                windowInsets.getInsets(WindowInsetsCompat.Type.statusBars())
            val navInsets: Insets =
                windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
            // 상태바
            run {
                val layoutParams = binding.systemBarBackgrounds.statusBarBackground.layoutParams
                layoutParams.height = topInsets.top
                binding.systemBarBackgrounds.statusBarBackground.layoutParams = layoutParams
            }
            // 네비게이션바 (좌)
            run {
                val layoutParams = binding.systemBarBackgrounds.navigationBarLeft.layoutParams
                layoutParams.width = navInsets.left
                binding.systemBarBackgrounds.navigationBarLeft.layoutParams = layoutParams
            }
            // 네비게이션바 (우)
            run {
                val layoutParams = binding.systemBarBackgrounds.navigationBarRight.layoutParams
                layoutParams.width = navInsets.right
                binding.systemBarBackgrounds.navigationBarRight.layoutParams = layoutParams
            }
            // 네비게이션바 (하)
            run {
                val layoutParams = binding.systemBarBackgrounds.navigationBarBottom.layoutParams
                layoutParams.height = navInsets.bottom
                binding.systemBarBackgrounds.navigationBarBottom.layoutParams = layoutParams
            }
            v.setPadding(navInsets.left, topInsets.top, navInsets.right, navInsets.bottom) // 왼, 상, 오, 하
            windowInsets
        }

        // The !! is safe to rely on here only because pref was set from a non-null value above.
        rotate = pref!!.isEnableRotate


        // Without a player there is nothing to show. Returning stops the rest of setup, which
        // dereferences pdfPlayer with !!.
        pdfPlayer = BookPlayer.getInstance().pdfPlayer
        if (pdfPlayer == null) {
            finish()
            return
        }


        // Missing extras leave book, series and serial null and both flags false, so the previous
        // and next buttons stay disabled.
        if (intent != null) {
            book = intent.getParcelableExtra("book")
            series = intent.getParcelableExtra("series")
            serial = intent.getParcelableExtra("serial")
            enableViewPrev = intent.getBooleanExtra("enableViewPrev", false)
            enableViewNext = intent.getBooleanExtra("enableViewNext", false)
        }

        // If both series and book are null, isRightComics stays false and the left-to-right bar is
        // used.
        if (series != null) isRightComics = "R".equals(series!!.reader_type, ignoreCase = true) else if (book != null) isRightComics =
            "R".equals(book!!.reader_type, ignoreCase = true)

        if (serial != null) {
            // Assumes book is present whenever serial is. With title "Title" and serialcount 3 the
            // label reads "Title 3화".
            binding.naviPdfTop.bookTitle.setText(book!!.title + " " + serial!!.serialcount + "화")
        } else
            binding.naviPdfTop.bookTitle.setText(pdfPlayer!!.title)

        // Result codes seen by the caller: 1 for back, 5 after adding a bookmark, 0 for a tap
        // outside the panels, 16 and 17 for the previous and next book, and 11 for viewer
        // settings.
        binding.naviPdfTop.backBtn.setOnClickListener{
            setResult(1)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
        }

        binding.naviPdfTop.bookmarkBtn.setOnClickListener{
            addBookmark()
            setResult(5)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
        }

        // The first touch event on either centre area closes the menu. Returning false leaves the
        // event unconsumed.
        binding.naviCenter.setOnTouchListener { v, event ->
            setResult(0)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
            false
        }

        binding.naviCenter1.setOnTouchListener { v, event ->
            setResult(0)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
            false
        }

        // This button is enabled only when the player reports earlier pages. It loads index 0 and
        // opens PdfViewerActivity directly instead of returning a result.
        if (pdfPlayer!!.isMorePrev) {
            binding.naviMoveMenu.moveStart.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_start_on), 0, 0, 0)
            binding.naviMoveMenu.moveStart.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.moveStart.setEnabled(true)
            binding.naviMoveMenu.moveStart.setOnClickListener {
                pdfPlayer!!.loadPage(0)
                startActivity(Intent(this@PdfMenuActivity, PdfViewerActivity::class.java))
                finish()
                overridePendingTransition(0, R.anim.push_right_out)
            }
        }

        if (enableViewPrev) {
            binding.naviMoveMenu.movePrevBook.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_prev_book_on), 0, 0, 0)
            binding.naviMoveMenu.movePrevBook.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.movePrevBook.setEnabled(true)
            binding.naviMoveMenu.movePrevBook.setOnClickListener {
                setResult(16)
                finish()
            }
        }

        if (enableViewNext) {
            binding.naviMoveMenu.moveNextBook.setCompoundDrawablesWithIntrinsicBounds(0, 0, getStyledDrawableId(R.attr.navi_move_next_book_on), 0)
            binding.naviMoveMenu.moveNextBook.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.moveNextBook.setEnabled(true)
            binding.naviMoveMenu.moveNextBook.setOnClickListener {
                setResult(17)
                finish()
            }
        }

        if (book != null) {
            // Service types 3, 4 and 11 keep the move menu at its layout default. Other types show
            // it and, for a serial, relabel the buttons. With no book nothing changes.
            if (book!!.service_type == 3 || book!!.service_type == 11 || book!!.service_type == 4) {

            } else {
                if (serial != null) {
                    binding.naviMoveMenu.movePrevBook.setText(getString(R.string.serial_prev))
                    binding.naviMoveMenu.moveNextBook.setText(getString(R.string.serial_next))
                }
                binding.naviMoveMenu.moveMenuLayout.setVisibility(View.VISIBLE)
            }
        }

        // The left-to-right bar is hidden only in the right-to-left case; in the other case the
        // right-to-left bar keeps its layout visibility.
        if (isRightComics) {
            progressBar = binding.naviPdfSeekbar.progressBarRtl
            binding.naviPdfSeekbar.progressBar.setVisibility(View.GONE)
        } else {
            progressBar = binding.naviPdfSeekbar.progressBar
        }

        // Runs before the listener is attached, and isChangedProgress is still false, so this
        // initial progress shows no preview.
        drawProgressBar()
        progressBar.setVisibility(View.VISIBLE)
        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!isChangedProgress) return
                val max: Int = pdfPlayer!!.pageCount
                // Clamps progress into 1..pageCount. With 120 pages, progress 0 previews "1/120"
                // and progress 130 previews "120/120".
                val page: Int = Math.max(1, Math.min(max, progress))
                val sPage: String = page.toString() + "/" + max + "(" +
                        BookPlayer.amendBookPercentage(page, max).toInt() + "%)"
                // The same page without the percentage, shown in the centred page label.
                val sPage1: String = page.toString() + "/" + pdfPlayer!!.pageCount

                binding.naviPdfSeekbar.progressRatio.setText(sPage);
                binding.naviPageProgress.tocPage.setText(sPage1)
                binding.naviPageProgress.tocLayout.setVisibility(View.VISIBLE)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isChangedProgress = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                val max: Int = pdfPlayer!!.pageCount
                val page: Int = Math.max(1, Math.min(max, seekBar.progress))
                // Player pages are zero-based, so seek bar page 37 loads index 36.
                pdfPlayer!!.loadPage(page - 1)
                var i: Intent? = null
                val formatType: Int = pdfPlayer!!.fileFormat
                // 3~7: EPUB 뷰어, 8, 9, 15: PDF 뷰어
                if (formatType == 3 || formatType == 4
                    || formatType == 5
                    || formatType == 6 || formatType == 7) {
                    i = Intent(this@PdfMenuActivity, Epub30ViewerActivity::class.java)
                } else if (formatType == 8 || formatType == 9 || formatType == 15) {
                    i = Intent(this@PdfMenuActivity, PdfViewerActivity::class.java)
                }
                // Starting the viewer and finishing the menu replaces both screens.
                // isChangedProgress is reset only after that.
                startActivity(i)
                finish()
                overridePendingTransition(0, R.anim.push_right_out)
                isChangedProgress = false
            }
        })

        // The button image reflects the saved rotation flag read above.
        if(rotate) {
            binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable))
        }
        else {
            binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable))
        }
        binding.naviPdfSeekbar.rotateBtn.setOnClickListener{
            rotate()
        }

        binding.naviPdfMenu.tocBtn.setOnClickListener{
            tocMenu()
        }

        binding.naviPdfMenu.scrapBtn.setOnClickListener{
            scrapMenu()
        }

        binding.naviPdfMenu.reviewBtn.setOnClickListener{
            reviewMenu()
        }

        binding.naviPdfMenu.viewerSettingBtn.setOnClickListener{
            viewerMenu()
        }

        binding.naviPdfMenu.settingBtn.setOnClickListener{
            settingMenu()
        }
        // Hides the TOC text and changes the page label's RelativeLayout rules through its
        // existing params object.
        binding.naviPageProgress.tocText.visibility = View.GONE
        val layoutParams = binding.naviPageProgress.tocPage.getLayoutParams() as RelativeLayout.LayoutParams
        layoutParams.addRule(13, -1)
    }

    /**
     * No result is set, so the caller gets the default canceled code. It has the same value 0 as
     * the centre-tap result.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * Reads one attribute from the current theme and recycles the TypedArray. Returns -1 when the
     * attribute has no resource.
     */
    private fun getStyledDrawableId(attribute: Int): Int {
        val typedArray = theme.obtainStyledAttributes(intArrayOf(attribute))
        val resId = typedArray.getResourceId(0, -1)
        typedArray.recycle()
        return resId
    }

    /**
     * Falls back to -1, which as an ARGB colour is opaque white, when the attribute is missing.
     */
    private fun getStyledColor(attribute: Int): Int {
        val typedArray = theme.obtainStyledAttributes(intArrayOf(attribute))
        val color = typedArray.getColor(0, -1)
        typedArray.recycle()
        return color
    }

    /**
     * Builds a ReadInfoDTO key from the player's identifiers and its current zero-based page. It
     * adds a bookmark only when none exists for that key, so repeated taps on the same page add
     * nothing.
     */
    private fun addBookmark() {
        if (pdfPlayer != null) {
            val appDb: MyLibraryManager = BookPlayer.getInstance().myLibraryManager!!
            val bookNum = pdfPlayer!!.book_num
            val splitNum = pdfPlayer!!.split_num
            val fileType = pdfPlayer!!.file_type
            val expire = pdfPlayer!!.expire_code
            val fileCode = pdfPlayer!!.file_code
            val rinfo = ReadInfoDTO()
            rinfo.book_num = bookNum
            rinfo.split_num = splitNum
            rinfo.file_type = fileType
            rinfo.expire_code = expire
            rinfo.file_code = fileCode
            rinfo.mark_position = pdfPlayer!!.pageNum.toLong()
            rinfo.content = ""
            // iBook bookmarks are checked with selectBookmarkI and are not uploaded. Other
            // bookmarks are stored with uploaded false and then sent with uploadReadInfo.
            if (BookPlayer.isIBook(rinfo)) {
                // 아이북이면
                if (appDb.selectBookmarkI(rinfo) == null) {
                    rinfo.mark_time = BookPlayer.dateString(Date())
                    rinfo.mark_progress = findBookmarkProgress()
                    appDb.addBookmark(rinfo)
                }
            } else {
                // 아이북이 아니면
                if (appDb.selectBookmark(rinfo) == null) {
                    rinfo.mark_time = BookPlayer.dateString(Date())
                    rinfo.mark_progress = findBookmarkProgress()
                    rinfo.uploaded = false
                    appDb.addBookmark(rinfo)
                    BookPlayer.uploadReadInfo(book, rinfo.id)
                }
            }
        }
    }

    /**
     * Converts the zero-based pageNum to a one-based page before computing the percentage. With
     * pageNum 9 of 200 it returns amendBookPercentage(10, 200) as a string.
     */
    private fun findBookmarkProgress(): String {
        var totalContentCount: Int
        var currentEpub: Int
        totalContentCount = pdfPlayer!!.pageCount
        currentEpub = pdfPlayer!!.pageNum
        currentEpub++
        return BookPlayer.amendBookPercentage(currentEpub, totalContentCount).toString()
    }


    /**
     * Ignores max and curr and redraws from the player's own state. It always returns false.
     */
    override fun setIndicator(max: Long, curr: Long): Boolean {
        postHandler.post {
            drawProgressBar()
            progressBar.setVisibility(View.VISIBLE)
        }
        return false
    }

    /**
     * Sets max before progress so that a progress value above the old maximum is not cut short.
     * With pageCount 0 the clamp still yields page 1 and the label reads "1/0".
     */
    private fun drawProgressBar() {
        if (pdfPlayer == null) return
        val max: Int = pdfPlayer!!.pageCount
        val page: Int = Math.max(1, Math.min(max, pdfPlayer!!.pageNum + 1))
        val sPage: String = page.toString() + "/" + max + "(" +
                BookPlayer.amendBookPercentage(page, max).toInt() + "%)"
        binding.naviPdfSeekbar.progressRatio.setText(sPage);
        progressBar.max = max
        progressBar.progress = page
    }

    /**
     * Works only when system rotation is enabled. It saves the current orientation as the fixed
     * one together with the new flag, then applies both through initOrientation.
     */
    private fun rotate() {
        if (BookPlayer.getSystemRotate(this)) {
            rotate = !rotate
            if (rotate) {
                binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable))
            } else {
                binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable))
            }
            val ori: Int = BookPlayer.getOrientation(this)
            pref!!.fixedOrientation = ori
            pref!!.isEnableRotate = rotate
            pref!!.save()
            BookPlayer.initOrientation(this, rotate, ori)
        } else {
            BookPlayer.showToast(this, getString(R.string.device_disabled_rotate), Toast.LENGTH_LONG)
        }
    }

    /**
     * Opens the table of contents and closes the menu without setting a result.
     */
    private fun tocMenu() {
        startActivity(Intent(this@PdfMenuActivity, TocActivity::class.java))
        finish()
    }

    /**
     * Passes the book and the player's identifiers so the scrap screen can look up entries for
     * this file.
     */
    private fun scrapMenu() {
        val intent = Intent(this@PdfMenuActivity, ScrapActivity::class.java)
        intent.putExtra("book", book)
        intent.putExtra("book_num", pdfPlayer!!.book_num)
        intent.putExtra("split_num", pdfPlayer!!.split_num)
        intent.putExtra("file_type", pdfPlayer!!.file_type)
        intent.putExtra("expire_code", pdfPlayer!!.expire_code)
        intent.putExtra("file_code", pdfPlayer!!.file_code)
        startActivity(intent)
        finish()
    }

    /**
     * Sends exactly one identifier. series_num comes first; otherwise book_num, unless it starts
     * with "se" or "sf", in which case it goes as serial_num. An empty book_num shows a toast and
     * keeps the menu open.
     */
    private fun reviewMenu() {
        val intent = Intent(this@PdfMenuActivity, ReviewActivity::class.java)
        if (pdfPlayer!!.book_num.isNullOrEmpty()) {
            BookPlayer.showToast(this, getString(R.string.dont_move_review), Toast.LENGTH_SHORT)
            return
        } else if (!pdfPlayer!!.series_num.isNullOrEmpty()) {
            intent.putExtra("series_num", pdfPlayer!!.series_num)
        } else if (!pdfPlayer!!.book_num!!.startsWith("se") && !pdfPlayer!!.book_num!!.startsWith("sf")) {
            intent.putExtra("book_num", pdfPlayer!!.book_num)
        } else {
            intent.putExtra("serial_num", pdfPlayer!!.book_num)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Result 11 lets the caller show its own viewer settings after the menu closes.
     */
    private fun viewerMenu() {
        setResult(11)
        finish()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * Passes the reading direction so the settings screen can match the seek bar orientation.
     */
    private fun settingMenu() {
        val intent = Intent(this@PdfMenuActivity, PdfSettingActivity::class.java)
        intent.putExtra("isRightComics", isRightComics)
        startActivity(intent)
        finish()
    }
}
