/*
 * Shows a menu screen over the PDF reader and translates each tap into either a result code for
 * the calling screen or a launch of another screen. onCreate takes the shared PdfPlayer and
 * Preference from the BookPlayer singleton and the book, series and serial extras from the intent,
 * then wires the top, center and bottom controls. The seek bar holds a 1-based page number.
 * drawProgressBar fills it from the player, onProgressChanged previews thumbnails while the user
 * drags, and onStopTrackingTouch moves the player. setIndicator lets outside code redraw the bar
 * on the main thread through postHandler.
 */
package com.melveto.ui

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityPdfMenuBinding
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.pdfreader.PdfPlayer
import com.melveto.util.CallbackIndicator
import com.radaee.comm.Global

import java.util.Date

import kotlin.math.max
import kotlin.math.min

/**
 * Implements CallbackIndicator only so that setIndicator can refresh the page bar.
 */
class PdfMenuActivityGL : AppCompatActivity(), CallbackIndicator {
    private lateinit var binding: ActivityPdfMenuBinding

    /**
     * Built in onCreate with the no-argument constructor, so it posts to the main thread's looper;
     * setIndicator relies on this to touch views.
     */
    private lateinit var postHandler: Handler

    private var pdfPlayer: PdfPlayer? = null
    private lateinit var pref: Preference
    /**
     * Starts from pref.isEnableRotate and is flipped and saved back by rotate().
     */
    private var rotate = false

    /**
     * True only between onStartTrackingTouch and onStopTrackingTouch, so onProgressChanged ignores
     * the progress values that drawProgressBar assigns.
     */
    private var isChangedProgress = false

    /**
     * Points at either the LTR or the RTL seek bar, chosen in onCreate before drawProgressBar
     * first reads it.
     */
    private lateinit var progressBar: SeekBar
    private var searchBundle: Bundle? = null
    private var book: DownloadDTO? = null
    private var series: SeriesDTO? = null
    private var serial: SerialSplitDTO? = null

    private var enableViewPrev = false
    private var enableViewNext = false
    /**
     * True when reader_type equals "R" in any case. It picks the RTL seek bar, pairs pages in
     * thumbnails and two-page bookmarks, and is forwarded to the settings screen.
     */
    private var isRightComics = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The !! throws if BookPlayer has no preference yet.
        pref = BookPlayer.instance.preference!!
        postHandler = Handler()
        // The theme must be set before inflating, so that the layout and the later
        // getStyledDrawableId/getStyledColor lookups resolve against it; values other than 2 to 8
        // keep the default theme.
        when (pref.viewerTheme) {
            2 -> setTheme(R.style.AppTheme_Viewer2)
            3 -> setTheme(R.style.AppTheme_Viewer3)
            4 -> setTheme(R.style.AppTheme_Viewer4)
            5 -> setTheme(R.style.AppTheme_Viewer5)
            6 -> setTheme(R.style.AppTheme_Viewer6)
            7 -> setTheme(R.style.AppTheme_Viewer7)
            8 -> setTheme(R.style.AppTheme_Viewer8)
        }

        binding = ActivityPdfMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // 윈도우 인셋 설정
        ViewCompat.setOnApplyWindowInsetsListener(binding.pdfMenuFrame) { view, insets ->
            // 시스템 바 인셋 가져오기
            val statusBarInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            // Each system-bar background view is sized to its matching inset, and the frame is
            // padded by the same amounts so that controls stay clear of the bars; the insets are
            // returned unconsumed.
            val navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

            // 상태 표시줄 배경 관련 설정
            val statusBarBg = binding.systemBarBackgrounds.statusBarBackground
            val statusBarParams = statusBarBg.layoutParams
            statusBarParams.height = statusBarInsets.top
            statusBarBg.layoutParams = statusBarParams

            // 네비게이션 바 배경 관련 설정
            val navLeftBg = binding.systemBarBackgrounds.navigationBarLeft
            val navLeftParams = navLeftBg.layoutParams
            navLeftParams.width = navigationBarInsets.left
            navLeftBg.layoutParams = navLeftParams

            val navRightBg = binding.systemBarBackgrounds.navigationBarRight
            val navRightParams = navRightBg.layoutParams
            navRightParams.width = navigationBarInsets.right
            navRightBg.layoutParams = navRightParams

            val navBottomBg = binding.systemBarBackgrounds.navigationBarBottom
            val navBottomParams = navBottomBg.layoutParams
            navBottomParams.height = navigationBarInsets.bottom
            navBottomBg.layoutParams = navBottomParams

            // 패딩 설정
            view.setPadding(
                navigationBarInsets.left,
                statusBarInsets.top,
                navigationBarInsets.right,
                navigationBarInsets.bottom
            )

            insets
        }

        rotate = pref.isEnableRotate

        pdfPlayer = BookPlayer.instance.pdfPlayer
        // Without a player there is nothing to control, and returning here keeps every later
        // pdfPlayer!! from running.
        if (pdfPlayer == null) {
            finish()
            return
        }

        if (intent != null) {
            book = intent.getParcelableExtra<DownloadDTO?>("book")
            series = intent.getParcelableExtra<SeriesDTO?>("series")
            serial = intent.getParcelableExtra<SerialSplitDTO?>("serial")
            searchBundle = intent.getBundleExtra("search")
            enableViewPrev = intent.getBooleanExtra("enableViewPrev", false)
            enableViewNext = intent.getBooleanExtra("enableViewNext", false)
        }

        // When both extras carry a reader_type, the series wins over the book.
        if (series != null) {
            isRightComics = "R".equals(series!!.reader_type, ignoreCase = true)
        } else if (book != null) {
            isRightComics = "R".equals(book!!.reader_type, ignoreCase = true)
        }

        if (serial != null) {
            // A serial extra is read together with book!!, so it is expected alongside a book. For
            // example, title "A" and serialcount 3 give "A 3화".
            binding.naviPdfTop.bookTitle.text = book!!.title + " " + serial!!.serialcount + "화"
        } else {
            binding.naviPdfTop.bookTitle.text = pdfPlayer!!.title
        }

        // top menu
        binding.naviPdfTop.backBtn.setOnClickListener {
            // Each exit path hands the caller a distinct result code before finishing; this one
            // uses 1.
            setResult(1)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
        }
        binding.naviPdfTop.bookmarkBtn.setOnClickListener {
            // The bookmark is written before result 5 is returned, so the caller sees it already
            // stored.
            addBookmark()
            setResult(5)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
        }
        // Otherwise the search button keeps the visibility given in the layout.
        if (pdfPlayer!!.searchableText) {
            binding.naviPdfTop.searchBtn.visibility = View.VISIBLE

            binding.naviPdfTop.searchBtn.setOnClickListener { searchMenu() }
        }

        // middle menu
        binding.naviCenter.setOnTouchListener { v: View?, event: MotionEvent? ->
            setResult(0)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
            false
        }

        binding.naviCenter1.setOnTouchListener { v: View?, event: MotionEvent? ->
            setResult(0)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
            false
        }


        // bot menu
        if (pdfPlayer!!.isMorePrev) {
            // 첫 페이지로 버튼
            binding.naviMoveMenu.moveStart.setCompoundDrawablesWithIntrinsicBounds(
                getStyledDrawableId(R.attr.navi_move_start_on),
                0,
                0,
                0
            )
            binding.naviMoveMenu.moveStart.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.moveStart.isEnabled = true
            binding.naviMoveMenu.moveStart.setOnClickListener {
                pdfPlayer!!.movePage(0)
                finish()
                overridePendingTransition(0, R.anim.push_right_out)
            }
        }

        // The previous- and next-book buttons return codes 16 and 17 and finish without the
        // slide-out animation that the other exits use.
        if (enableViewPrev) {
            binding.naviMoveMenu.movePrevBook.setCompoundDrawablesWithIntrinsicBounds(
                getStyledDrawableId(R.attr.navi_move_prev_book_on),
                0,
                0,
                0
            )
            binding.naviMoveMenu.movePrevBook.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.movePrevBook.isEnabled = true
            binding.naviMoveMenu.movePrevBook.setOnClickListener {
                setResult(16)
                finish()
            }
        }
        if (enableViewNext) {
            binding.naviMoveMenu.moveNextBook.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                getStyledDrawableId(R.attr.navi_move_next_book_on),
                0
            )
            binding.naviMoveMenu.moveNextBook.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.moveNextBook.isEnabled = true
            binding.naviMoveMenu.moveNextBook.setOnClickListener {
                setResult(17)
                finish()
            }
        }
        // The move menu is shown only for a book whose service_type is not 3, 11 or 4, and a
        // serial relabels its buttons.
        if (book != null && book!!.service_type != 3 && book!!.service_type != 11 && book!!.service_type != 4) {
            if (serial != null) {
                binding.naviMoveMenu.movePrevBook.text = getString(R.string.serial_prev)
                binding.naviMoveMenu.moveNextBook.text = getString(R.string.serial_next)
            }
            binding.naviMoveMenu.moveMenuLayout.visibility = View.VISIBLE
        }

        if (isRightComics) {
            progressBar = binding.naviPdfSeekbar.progressBarRtl
            binding.naviPdfSeekbar.progressBar.visibility = View.GONE
        } else {
            progressBar = binding.naviPdfSeekbar.progressBar
        }

        // bottom menu
        drawProgressBar()
        progressBar.visibility = View.VISIBLE

        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                // Progress is a 1-based page clamped to 1..pageCount, and movePage is zero-based.
                // For example, a progress of 0 becomes page 1, which gives movePage(0).
                val pageNum = max(
                    1,
                    min(pdfPlayer!!.pageCount, seekBar.progress)
                )
                // Formats 8, 9 and 15 jump the player to the page. Formats 3 to 7 open
                // Epub30ViewerActivity without passing the page. Any other format only plays the
                // animation and leaves the menu open.
                when (pdfPlayer!!.fileFormat) {
                    8, 9, 15 -> {
                        pdfPlayer!!.movePage(pageNum - 1)
                        finish()
                        overridePendingTransition(0, R.anim.push_right_out)
                        isChangedProgress = false
                    }

                    3, 4, 5, 6, 7 -> {
                        val epub30Intent = Intent(
                            this@PdfMenuActivityGL,
                            Epub30ViewerActivity::class.java
                        )
                        startActivity(epub30Intent)
                        finish()
                        overridePendingTransition(0, R.anim.push_right_out)
                        isChangedProgress = false
                    }

                    else -> {
                        overridePendingTransition(0, R.anim.push_right_out)
                        isChangedProgress = false
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isChangedProgress = true
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Skips updates that do not come from an active drag, which includes those from
                // drawProgressBar.
                if (!isChangedProgress) return

                val maxPageCount = pdfPlayer!!.pageCount

                var pageNum = max(1, min(maxPageCount, progress))
                // The percentage is truncated to a whole number for display.
                val percentage = BookPlayer.amendBookPercentage(pageNum, maxPageCount).toInt()
                var progressString: String
                // In two-page mode an even page p shows "(p-1)-p" and an odd page p shows
                // "p-(p+1)", except on the last page. With 10 pages, 4 gives "3-4" and 5 gives
                // "5-6"; with 9 pages, 9 gives "9".
                if (pdfPlayer!!.isViewingTwoPage) {
                    progressString = if (pageNum % 2 == 0) {
                        (pageNum - 1).toString() + "-" + pageNum
                    } else {
                        if (maxPageCount <= pageNum) {
                            pageNum.toString()
                        } else {
                            pageNum.toString() + "-" + (pageNum + 1)
                        }
                    }
                    binding.thumbnailToc.setImageBitmap(
                        pdfPlayer!!.getTwoThumbnailBitmap(
                            pageNum - 1,
                            binding.thumbnailToc.height,
                            isRightComics
                        )
                    )
                } else {
                    // In landscape the preview goes into thumbnailToc. In portrait the page
                    // counter overlay and the large thumbnail are used instead; onCreate made that
                    // thumbnail visible only in portrait.
                    when (getResources().configuration.orientation) {
                        Configuration.ORIENTATION_LANDSCAPE -> {
                            progressString = pageNum.toString()
                            binding.thumbnailToc.setImageBitmap(
                                pdfPlayer!!.getThumbnailBitmap(
                                    pageNum - 1,
                                    binding.thumbnailToc.height
                                )
                            )
                        }

                        else -> {
                            progressString = pageNum.toString()
                            binding.naviPageProgress.tocLayout.visibility = View.VISIBLE
                            binding.naviPageProgress.tocPage.text = pageNum.toString() + "/" + maxPageCount
                            binding.thumbnail.setImageBitmap(
                                pdfPlayer!!.getThumbnailBitmap(
                                    pageNum - 1,
                                    binding.thumbnail.height
                                )
                            )
                        }
                    }
                }
                // The final label has the form "label/total(percent%)", for example "5-6/10(…%)".
                progressString += "/" + maxPageCount + "(" + percentage + "%)"
                binding.naviPdfSeekbar.progressRatio.text = progressString
            }
        })

        // The icon reflects the stored rotation setting; rotate() swaps it later.
        if (rotate) {
            binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable))
        } else {
            binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable))
        }
        binding.naviPdfSeekbar.rotateBtn.setOnClickListener { rotate() }

        binding.naviPdfMenu.tocBtn.setOnClickListener { tocMenu() }
        binding.naviPdfMenu.scrapBtn.setOnClickListener { scrapMenu() }
        binding.naviPdfMenu.reviewBtn.setOnClickListener { reviewMenu() }
        binding.naviPdfMenu.viewerSettingBtn.setOnClickListener { viewerMenu() }
        binding.naviPdfMenu.settingBtn.setOnClickListener { settingMenu() }

        // The TOC title is hidden, and the page counter is centered by mutating its existing
        // LayoutParams in place; -1 is RelativeLayout.TRUE.
        binding.naviPageProgress.tocText.visibility = View.GONE
        var layoutParam =
            binding.naviPageProgress.tocPage.layoutParams as RelativeLayout.LayoutParams
        layoutParam.addRule(RelativeLayout.CENTER_IN_PARENT, -1)

        if (getResources().configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            binding.thumbnail.visibility = View.VISIBLE
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // Plays the same slide-out animation as the other exits.
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * A configuration change closes the menu instead of rebuilding it for the new orientation.
     */
    public override fun onConfigurationChanged(newConfig: Configuration) {
        super<AppCompatActivity>.onConfigurationChanged(newConfig)
        finish()
    }

    /**
     * Resolves a theme attribute to a resource id, or -1 when the theme does not define it;
     * recycle releases the TypedArray.
     */
    private fun getStyledDrawableId(attribute: Int): Int {
        val typedArray = getTheme().obtainStyledAttributes(
            intArrayOf(attribute)
        )
        val resourceId = typedArray.getResourceId(0, -1)
        typedArray.recycle()
        return resourceId
    }

    /**
     * Same lookup for a color; the -1 fallback is opaque white as an ARGB int.
     */
    private fun getStyledColor(attribute: Int): Int {
        val typedArray = getTheme().obtainStyledAttributes(
            intArrayOf(attribute)
        )
        val color = typedArray.getColor(0, -1)
        typedArray.recycle()
        return color
    }

    /**
     * Builds a ReadInfoDTO from the player's identifying fields and current page. It inserts it
     * only when the matching select finds no bookmark for it, so repeated taps do not add
     * duplicates.
     */
    private fun addBookmark() {
        if (this.pdfPlayer != null) {
            val bookManager = BookPlayer.instance.myLibraryManager!!
            val readInfoDTO = ReadInfoDTO()

            readInfoDTO.book_num = this.pdfPlayer!!.book_num
            readInfoDTO.split_num = this.pdfPlayer!!.split_num
            readInfoDTO.file_type = this.pdfPlayer!!.file_type
            readInfoDTO.expire_code = this.pdfPlayer!!.expire_code
            readInfoDTO.file_code = this.pdfPlayer!!.file_code
            // In two-page mode the stored position is adjusted by calcTwoPageBookmarkPageNum so
            // that it lands on one page of the visible pair.
            if (this.pdfPlayer!!.isViewingTwoPage) {
                readInfoDTO.mark_position = calcTwoPageBookmarkPageNum(this.pdfPlayer!!.pageNum).toLong()
            } else {
                readInfoDTO.mark_position = this.pdfPlayer!!.pageNum.toLong()
            }
            readInfoDTO.content = ""
            if (BookPlayer.isIBook(readInfoDTO)) {
                val dto = bookManager.selectBookmarkI(readInfoDTO)

                if (dto == null) {
                    readInfoDTO.mark_time = BookPlayer.dateString(Date())
                    readInfoDTO.mark_progress = findBookmarkProgress()
                    bookManager.addBookmark(readInfoDTO)
                }
            } else {
                val dto = bookManager.selectBookmark(readInfoDTO)

                // Only this branch marks the bookmark as not uploaded and calls uploadReadInfo
                // with its id after the insert.
                if (dto == null) {
                    readInfoDTO.mark_time = BookPlayer.dateString(Date())
                    readInfoDTO.mark_progress = findBookmarkProgress()
                    readInfoDTO.uploaded = false
                    bookManager.addBookmark(readInfoDTO)
                    BookPlayer.uploadReadInfo(book, readInfoDTO.id)
                }
            }
        }
    }

    /**
     * Right-to-left books move an odd page down to the even one, for example 5 becomes 4. Other
     * books move an even page up to the next odd one while it is below pageCount - 1; with 10
     * pages, 4 becomes 5 and 8 becomes 9.
     */
    private fun calcTwoPageBookmarkPageNum(pageNum: Int): Int {
        var pageNum = pageNum
        if (this.isRightComics) {
            if (pageNum % 2 != 0) {
                pageNum -= 1
            }
        } else {
            if (pageNum % 2 == 0) {
                if (pageNum < this.pdfPlayer!!.pageCount - 1) {
                    pageNum += 1
                }
            }
        }

        return pageNum
    }


    /**
     * The player's pageNum is zero-based, so 1 is added before computing the percentage; the
     * result is returned as text.
     */
    private fun findBookmarkProgress(): String {
        val size = pdfPlayer!!.pageCount
        val curpage = pdfPlayer!!.pageNum
        val percent = BookPlayer.amendBookPercentage(curpage + 1, size)
        return percent.toString()
    }

    /**
     * Passes the book identity and the search bundle received from the caller, so the search
     * screen can restore an earlier query.
     */
    private fun searchMenu() {
        val intent = Intent(this, SearchActivity::class.java)

        intent.putExtra("book_num", this.pdfPlayer!!.book_num)
        intent.putExtra("split_num", this.pdfPlayer!!.split_num)
        intent.putExtra("file_type", this.pdfPlayer!!.file_type)
        intent.putExtra("search", searchBundle)

        setResult(0)

        startActivity(intent)
        finish()
    }

    /**
     * Ignores max and curr and only redraws the bar on the main thread; it always returns false.
     */
    override fun setIndicator(max: Long, curr: Long): Boolean {
        postHandler.post {
            drawProgressBar()
            progressBar.visibility = View.VISIBLE
        }

        return false
    }

    /**
     * Converts the player's zero-based page to a 1-based page clamped to 1..pageCount and writes
     * both the label and the seek bar.
     */
    private fun drawProgressBar() {
        if (pdfPlayer == null) return

        val maxPageCount = pdfPlayer!!.pageCount

        val pageNum = max(1, min(maxPageCount, pdfPlayer!!.pageNum + 1))
        val percentage = BookPlayer.amendBookPercentage(pageNum, maxPageCount).toInt()

        var progressString: String
        // A pair is shown only when a following page exists. With Global.rtol and page 5 of 10 the
        // label is "4-5"; otherwise it is "5-6". The last page shows alone.
        if (pdfPlayer!!.isViewingTwoPage && (maxPageCount > pageNum)) {
            // 2페이지 연속보기로
            progressString = if (Global.rtol && pageNum > 1) {
                (pageNum - 1).toString() + "-" + pageNum
            } else {
                pageNum.toString() + "-" + (pageNum + 1)
            }
        } else {
            progressString = pageNum.toString()
        }
        progressString += "/" + maxPageCount + "(" + percentage + "%)"

        binding.naviPdfSeekbar.progressRatio.text = progressString

        // The max is set before the progress because SeekBar clamps progress to its current max.
        progressBar.max = maxPageCount
        progressBar.progress = pageNum
    }

    private fun rotate() {
        // The toggle is allowed only when getSystemRotate permits rotation; otherwise a toast
        // explains it.
        if (BookPlayer.getSystemRotate(this)) {
            this.rotate = !this.rotate

            if (this.rotate) {
                binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable))
            } else {
                binding.naviPdfSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable))
            }
            // The current orientation is saved as the fixed one together with the new flag, then
            // applied immediately through initOrientation.
            val fixedOrientation = BookPlayer.getOrientation(this)
            pref.fixedOrientation = fixedOrientation
            pref.isEnableRotate = this.rotate
            pref.save()

            BookPlayer.initOrientation(this, this.rotate, fixedOrientation)
        } else {
            BookPlayer.showToast(this, getString(R.string.device_disabled_rotate), Toast.LENGTH_LONG)
        }
    }

    /**
     * The TOC, scrap, review and settings screens all replace the menu: they start their activity
     * and finish this one.
     */
    private fun tocMenu() {
        val intent = Intent(this, TocActivity::class.java)
        startActivity(intent)
        finish()
    }

    private fun scrapMenu() {
        val intent = Intent(this, ScrapActivity::class.java)

        intent.putExtra("book", book)
        intent.putExtra("book_num", this.pdfPlayer!!.book_num)
        intent.putExtra("split_num", this.pdfPlayer!!.split_num)
        intent.putExtra("file_type", this.pdfPlayer!!.file_type)
        intent.putExtra("expire_code", this.pdfPlayer!!.expire_code)
        intent.putExtra("file_code", this.pdfPlayer!!.file_code)

        startActivity(intent)
        finish()
    }

    private fun reviewMenu() {
        val intent = Intent(this, ReviewActivity::class.java)

        // With no book_num the user only gets a toast and the menu stays open.
        if (TextUtils.isEmpty(this.pdfPlayer!!.book_num)) {
            BookPlayer.showToast(this, getString(R.string.dont_move_review), Toast.LENGTH_SHORT)
        } else {
            // series_num is preferred; otherwise a book_num starting with "se" or "sf" is sent as
            // serial_num, and any other value as book_num.
            if (TextUtils.isEmpty(this.pdfPlayer!!.series_num)) {
                if (this.pdfPlayer!!.book_num!!.startsWith("se") || this.pdfPlayer!!.book_num!!.startsWith(
                        "sf"
                    )
                ) {
                    intent.putExtra("serial_num", this.pdfPlayer!!.book_num)
                } else {
                    intent.putExtra("book_num", this.pdfPlayer!!.book_num)
                }
            } else {
                intent.putExtra("series_num", this.pdfPlayer!!.series_num)
            }
            startActivity(intent)
            finish()
        }
    }

    private fun viewerMenu() {
        // Result 11 hands the viewer settings back to the calling screen instead of opening a
        // screen here.
        setResult(11)
        finish()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    private fun settingMenu() {
        val intent = Intent(this, PdfSettingActivity::class.java)

        // Passes the reading direction to the settings screen.
        intent.putExtra("isRightComics", isRightComics)

        startActivity(intent)
        finish()
    }
}
