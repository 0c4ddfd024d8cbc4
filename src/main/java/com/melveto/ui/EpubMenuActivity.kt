/*
 * Runs the overlay menu shown over the EPUB viewer, working on the EpubDocument and TTSPlayer held
 * by BookPlayer.instance rather than owning them. Most actions end the menu with finish(), either
 * after setResult with a code for the caller or after starting another activity with data taken
 * from the document. The state field, holding one of the companion constants, picks between the
 * normal menu fragment and the read-aloud fragment in initFragment, and between the speaker and
 * speed panels in menuLayout; each state change takes effect only once menuLayout runs. The seek
 * bar maps its progress to pages, or to two-page spreads when isTwoPageView is set. The activity
 * registers itself as the document's CallbackIndicator so page-count progress reaches
 * setIndicator, and a separate thread downloads and unpacks an extra voice archive, with
 * postHandler carrying each UI change back to the main thread.
 */
package com.melveto.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityEpubMenuBinding
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.EpubTocItem
import com.melveto.epubreader.SentenceText
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.tts.TTSException
import com.melveto.tts.TTSPlayer
import com.melveto.util.CallbackIndicator
import com.melveto.util.Downloader
import com.melveto.widget.SafeAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import kotlin.math.roundToInt

/**
 * Implements CallbackIndicator so that setCalcPageCallback(this) can route page-count progress
 * from the document into setIndicator. The inner TtsSpeakerDownload class implements the same
 * interface separately for the voice download.
 */
class EpubMenuActivity : AppCompatActivity(), CallbackIndicator {
    private lateinit var binding: ActivityEpubMenuBinding

    /**
     * Created with the no-argument Handler() inside onCreate, so it is bound to the main thread's
     * Looper; background work (page counting, voice download and extraction) posts its UI changes
     * through it.
     */
    private lateinit var postHandler: Handler
    private lateinit var pref: Preference
    /**
     * Null only when BookPlayer has no open document; onCreate finishes early in that case, and
     * every later method relies on it with !! after that check.
     */
    private var epubDocument: EpubDocument? = null
    /**
     * Read once in onCreate. showNavLabel walks it in order and treats each item's total as the
     * page where that entry begins.
     */
    private lateinit var toc: ArrayList<EpubTocItem>

    private lateinit var menuFragment: EpubMenuFragment
    private lateinit var ttsFragment: TTSMenuFragment

    // 책 / 시리즈 / 연재물 / 검색 / 방향전환 / 이전·다음 권
    private var book: DownloadDTO? = null
    private var series: SeriesDTO? = null
    private var serial: SerialSplitDTO? = null
    private var searchBundle: Bundle? = null
    /**
     * Starts from pref.isEnableRotate; rotate() flips it and writes it back, and checkTTSState and
     * ttsStop pass it to BookPlayer.initOrientation.
     */
    private var rotate = false
    /**
     * Set from intent extras only; when true, onCreate enables the matching move button, which
     * finishes with result 16 (previous) or 17 (next).
     */
    private var enableViewPrev: Boolean = false
    private var enableViewNext: Boolean = false

    /**
     * Holds NORMAL, TTS, TTS_SPEAKER or TTS_SPEED. Only NORMAL and TTS choose a fragment; the
     * other two only switch which extra panel is visible and are reached from TTS through
     * speakerMenu and speedMenu.
     */
    private var state = NORMAL
    private var ttsPlayer : TTSPlayer? = null

    private var orientation = 0
    /**
     * Becomes true only when the user starts dragging the seek bar. This keeps onProgressChanged
     * from reacting to the setProgress call in drawProgressBar, which would otherwise pop up the
     * table-of-contents label without any touch.
     */
    private var isChangedProgress = false
    /**
     * Returned to the Downloader from each TtsSpeakerDownload.setIndicator call. downloadDialog
     * sets it to true before starting the thread, and the dialog's cancel button clears it.
     */
    private var isContinueDownloadTtsSpeaker = false
    /**
     * Built in downloadDialog. Runnables posted by the download thread and by zipFileExtractTTSSpk
     * update it with !!, so it must be assigned before that thread starts.
     */
    private var downDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pref = BookPlayer.instance.preference!!
        postHandler = Handler()
        // The theme must be applied before the layout is inflated for its attributes to reach the
        // views. Values 2 through 8 pick a viewer style; any other value keeps the theme the
        // activity already has.
        when (pref.viewerTheme) {
            2 -> setTheme(R.style.AppTheme_Viewer2)
            3 -> setTheme(R.style.AppTheme_Viewer3)
            4 -> setTheme(R.style.AppTheme_Viewer4)
            5 -> setTheme(R.style.AppTheme_Viewer5)
            6 -> setTheme(R.style.AppTheme_Viewer6)
            7 -> setTheme(R.style.AppTheme_Viewer7)
            8 -> setTheme(R.style.AppTheme_Viewer8)
        }

        binding = ActivityEpubMenuBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Pads the menu frame by the status bar height on top and by the navigation bar on the
        // left, right and bottom. It also sizes the four background views to the same amounts so
        // they fill the space behind the system bars. The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.epubMenuFrame) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.statusBars())
            val systemBarsBottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars())

            // SystemBarBackground 높이 및 폭 조정
            binding.systemBarBackgrounds.statusBarBackground.layoutParams.apply {
                height = systemBars.top
                binding.systemBarBackgrounds.statusBarBackground.layoutParams = this
            }
            binding.systemBarBackgrounds.navigationBarLeft.layoutParams.apply {
                width = systemBarsBottom.left
                binding.systemBarBackgrounds.navigationBarLeft.layoutParams = this
            }
            binding.systemBarBackgrounds.navigationBarRight.layoutParams.apply {
                width = systemBarsBottom.right
                binding.systemBarBackgrounds.navigationBarRight.layoutParams = this
            }
            binding.systemBarBackgrounds.navigationBarBottom.layoutParams.apply {
                height = systemBarsBottom.bottom
                binding.systemBarBackgrounds.navigationBarBottom.layoutParams = this
            }

            view.setPadding(systemBarsBottom.left, systemBars.top, systemBarsBottom.right, systemBarsBottom.bottom)
            insets
        }

        rotate = pref.isEnableRotate
        epubDocument = BookPlayer.instance.epubDocument
        // Without a loaded document there is nothing to show, and every later step dereferences
        // it, so the activity closes before any listener is set.
        if (epubDocument == null) {
            finish()
            return
        }

        if (intent != null) {
            book = intent.getParcelableExtra("book")
            series = intent.getParcelableExtra("series")
            serial = intent.getParcelableExtra("serial")
            searchBundle = intent.getBundleExtra("search")
            enableViewPrev = intent.getBooleanExtra("enableViewPrev", false);
            enableViewNext = intent.getBooleanExtra("enableViewNext", false);
        }

        ttsPlayer = BookPlayer.instance.ttsPlayer
        // Registers this activity with the player; onDestroy clears it again with setNaviUI(null).
        ttsPlayer!!.setNaviUI(this)

        toc = getToc()
        orientation = BookPlayer.getOrientation(this)
        run {
            val title: String = getBookTitle()
            binding.naviTop.bookTitle.text = title
        }
        // Back closes the menu with result code 1. The bookmark button first saves a bookmark and
        // then closes with code 5.
        binding.naviTop.backBtn.setOnClickListener(View.OnClickListener {
            setResult(1)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
        })
        binding.naviTop.bookmarkBtn.setOnClickListener(View.OnClickListener {
            addBookmark()
            setResult(5)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
        })
        binding.naviTop.searchBtn.setOnClickListener(View.OnClickListener {
            searchMenu()
        })
        // A touch on either center area closes the menu with result 0. The listener returns false,
        // so the touch is not marked as consumed.
        binding.naviCenter.setOnTouchListener(View.OnTouchListener { v, event ->
            setResult(0)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
            false
        })
        binding.naviCenter1.setOnTouchListener(View.OnTouchListener { v, event ->
            setResult(0)
            finish()
            overridePendingTransition(0, R.anim.push_right_out)
            false
        })
        // The callback is registered before setProgressBar, so a page count still in progress can
        // reveal the seek bar later through setIndicator.
        setCalcPageCallback()
        // The move-to-start button is enabled only when the document reports isMorePrev. It loads
        // page 0, restarts the viewer activity and closes the menu.
        if (epubDocument!!.isMorePrev) {
            binding.naviMoveMenu.moveStart.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_start_on), 0, 0, 0)
            binding.naviMoveMenu.moveStart.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.moveStart.isEnabled = true
            binding.naviMoveMenu.moveStart.setOnClickListener(View.OnClickListener {
                epubDocument!!.loadTotalPage(0)
                startActivity(Intent(this@EpubMenuActivity, Epub30ViewerActivity::class.java))
                finish()
                overridePendingTransition(0, R.anim.push_right_out)
            })
        }
        if (enableViewPrev) {
            binding.naviMoveMenu.movePrevBook.setCompoundDrawablesWithIntrinsicBounds(getStyledDrawableId(R.attr.navi_move_prev_book_on), 0, 0, 0)
            binding.naviMoveMenu.movePrevBook.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.movePrevBook.isEnabled = true
            binding.naviMoveMenu.movePrevBook.setOnClickListener(View.OnClickListener {
                setResult(16)
                finish()
            })
        }
        if (enableViewNext) {
            binding.naviMoveMenu.moveNextBook.setCompoundDrawablesWithIntrinsicBounds(0, 0, getStyledDrawableId(R.attr.navi_move_next_book_on), 0)
            binding.naviMoveMenu.moveNextBook.setTextColor(getStyledColor(android.R.attr.textColor))
            binding.naviMoveMenu.moveNextBook.isEnabled = true
            binding.naviMoveMenu.moveNextBook.setOnClickListener(View.OnClickListener {
                setResult(17)
                finish()
            })
        }
        // The move row is shown only for books whose service_type is none of 3, 11 or 4. For
        // serial items the prev/next buttons are given the serial labels.
        if (checkMoveMenuVisible()) {
            if (serial != null) {
                binding.naviMoveMenu.movePrevBook.text = getString(R.string.serial_prev)
                binding.naviMoveMenu.moveNextBook.text = getString(R.string.serial_next)
            }
            binding.naviMoveMenu.moveMenuLayout.visibility = View.VISIBLE
        }
        // In NORMAL the button starts reading aloud through the permission check. In any TTS state
        // it restores the label and returns to the normal menu, which stops playback.
        binding.naviEpubSeekbar.listenBtn.setOnClickListener(View.OnClickListener {
            if (state == NORMAL) {
                /** 전화권한 체크 */
                checkReadPhoneStatePermission()
            } else {
                binding.naviEpubSeekbar.listenBtn.text = getString(R.string.listen)
                normalMenu()
            }
        })
        setProgressBar()
        binding.naviEpubSeekbar.progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Progress is clamped against the single-page total, while the label shows the spread
            // count in two-page view. Example: total 300 in single view with progress 0 gives page
            // 1 and the label "1/300(…%)". showNavLabel gets the zero-based value pageIndex - 1.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                if (!isChangedProgress) return
                var totalPageCount: Int = getTotalPageCount()
                val pageIndex = Math.max(1, Math.min(totalPageCount, progress))
                totalPageCount = if (epubDocument!=null) {
                    /** 두 쪽 보기일 때 */
                    if (epubDocument!!.isTwoPageView) {
                        epubDocument!!.calcPageNumToTwoPageView(totalPageCount)
                    } else {
                        totalPageCount
                    }
                } else {
                    totalPageCount
                }
                val content: String = pageIndex.toString() + "/" + totalPageCount + "(" + BookPlayer.amendBookPercentage(pageIndex, totalPageCount).toInt() + "%)"
                val tocText: String = pageIndex.toString() + "/" + totalPageCount
                binding.naviEpubSeekbar.progressRatio.text = content
                binding.naviPageProgress.tocPage.text = tocText
                showNavLabel(pageIndex - 1)
                binding.naviPageProgress.tocLayout.visibility = View.VISIBLE
            }

            // While reading aloud, dragging is refused with a toast and isChangedProgress stays
            // false, so onProgressChanged ignores the drag. With an empty table of contents the
            // chapter text is hidden and the page label is centered instead.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                if (state == TTS) {
                    BookPlayer.showToast(this@EpubMenuActivity, getString(R.string.dont_move_while_listening), Toast.LENGTH_LONG) // Toast.LENGTH_LONG
                    return
                }
                if (toc.size == 0) {
                    binding.naviPageProgress.tocText.visibility = View.GONE
                    val param = binding.naviPageProgress.tocPage.layoutParams as RelativeLayout.LayoutParams
                    // -1 is RelativeLayout.TRUE, the value that turns the CENTER_IN_PARENT rule
                    // on.
                    param.addRule(RelativeLayout.CENTER_IN_PARENT, -1)
                }
                isChangedProgress = true
            }

            // Turns the released position into a 1-based page and then loads the zero-based index.
            // In two-page view progress counts spreads, so it is doubled: progress 50 gives page
            // 100, clamped to the total, and setLoadPage(99). The viewer is then restarted and the
            // menu closed.
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                if (state == TTS) {
                    return;
                }

                val totalPageCount: Int = getTotalPageCount()
                var pageIndex: Int
                if (epubDocument != null) {
                    pageIndex = if (epubDocument!!.isTwoPageView) {
                        Math.max(1, Math.min(totalPageCount, seekBar.progress*2))
                    } else {
                        Math.max(1, Math.min(totalPageCount, seekBar.progress))
                    }
                } else {
                    pageIndex = Math.max(1, Math.min(totalPageCount, seekBar.progress))
                }
                setLoadPage(pageIndex-1)
                val intent = Intent(this@EpubMenuActivity, Epub30ViewerActivity::class.java)
                if (state == TTS) {
                    ttsPlayer!!.stop(true)
                }
                startActivity(intent)
                finish()
                overridePendingTransition(0, R.anim.push_right_out)
                isChangedProgress = false
            }
        })
        if (rotate) {
            binding.naviEpubSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable))
        } else {
            binding.naviEpubSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable))
        }
        binding.naviEpubSeekbar.rotateBtn.setOnClickListener(View.OnClickListener { rotate() })
        // Both buttons use language 0 with speaker 1 or 10. The third speaker, language 1 and
        // speaker 1, is applied only after the user confirms a notice dialog.
        binding.naviTtsSpeaker.minjunBtn.setOnClickListener(View.OnClickListener { changeSpeaker(0, 1) })
        binding.naviTtsSpeaker.heajinBtn.setOnClickListener(View.OnClickListener { changeSpeaker(0, 10) })
        binding.naviTtsSpeaker.richardBtn.setOnClickListener(View.OnClickListener {
            val richardDialog: SafeAlertDialog =
                SafeAlertDialog(this)
            richardDialog.setMessage(getString(R.string.american_speak_only_english))
            richardDialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialog, which -> changeSpeaker(1, 1) }
            richardDialog.show()
        })
        binding.naviTtsSpeaker.speakerDownloadBtn.setOnClickListener(View.OnClickListener { downloadSpeaker() })
        // Speed changes in steps of 20; changeSpeed keeps the result between 60 and 500.
        binding.naviTtsSpeed.upBtn.setOnClickListener(View.OnClickListener { changeSpeed(20) })
        binding.naviTtsSpeed.downBtn.setOnClickListener(View.OnClickListener { changeSpeed(-20) })
        // Both fragments must exist before menuLayout, because initFragment adds or swaps one of
        // them in.
        menuFragment = EpubMenuFragment()
        ttsFragment = TTSMenuFragment()

        // If the player is already speaking when the menu opens, the menu starts in TTS state with
        // the read-aloud fragment.
        checkTTSState()
        menuLayout()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * Detaches this activity from the shared player, so the player stops updating this menu once
     * the menu is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        ttsPlayer?.setNaviUI(null);
    }

    private fun getToc(): ArrayList<EpubTocItem> {
        return epubDocument!!.toc
    }

    /**
     * For a serial, the title is the book title followed by serialcount and the "화" suffix; this
     * needs book to be non-null whenever serial is. Otherwise it uses the document title, or an
     * empty string when that is null.
     */
    private fun getBookTitle(): String {
        if (serial != null) {
            return book!!.title + " " + serial!!.serialcount + "화"
        }
        return epubDocument!!.title ?: ""
    }

    private fun setCalcPageCallback() {
        epubDocument?.setCalcPageCallback(this)
    }

    /**
     * The bar is usable only after every page has been counted. Until then it stays INVISIBLE,
     * keeping its layout space, and setIndicator shows it once isCalcAllPage becomes true.
     */
    private fun setProgressBar() {
        if (epubDocument != null && epubDocument!!.isCalcAllPage) {
            drawProgressBar()
            binding.naviEpubSeekbar.progressBar.visibility = View.VISIBLE
        } else {
            binding.naviEpubSeekbar.progressBar.visibility = View.INVISIBLE
        }
    }

    private fun getTotalPageCount(): Int {
        return epubDocument!!.totalPageCount
    }

    private fun setLoadPage(contentIndex: Int) {
        epubDocument!!.loadTotalPage(contentIndex)
    }

    /**
     * Any configuration change this activity receives, such as a rotation, simply closes the menu
     * instead of rebuilding it.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        finish()
    }

    /**
     * While the player is speaking, orientation is locked by passing false for rotation; otherwise
     * the saved rotate setting and pref.fixedOrientation apply.
     */
    fun checkTTSState() {
        if (ttsPlayer != null && ttsPlayer!!.isPlaying()) {
            state = TTS
            BookPlayer.initOrientation(this, false, pref.fixedOrientation)
            binding.naviEpubSeekbar.listenBtn.text = getString(R.string.reading)
        } else {
            state = NORMAL
            BookPlayer.initOrientation(this, rotate, pref.fixedOrientation)
            binding.naviEpubSeekbar.listenBtn.text = getString(R.string.listen)
        }
    }

    /**
     * Prints the stack trace into an in-memory buffer and shows it in a dialog posted to the main
     * thread. The dialog cannot be dismissed by cancel, and its confirm button finishes the
     * activity. If the "utf-8" conversion throws, the dialog simply has no message.
     */
    private fun errorStop(e: Throwable) {
        val ss = ByteArrayOutputStream(200)
        e.printStackTrace(PrintStream(ss))
        postHandler.post(Runnable {
            val ad_error: SafeAlertDialog = SafeAlertDialog(this)
            ad_error.setTitle(getString(R.string.app_error_raise))
            try {
                ad_error.setMessage(ss.toString("utf-8"))
            } catch (e1: UnsupportedEncodingException) {
            }
            ad_error.setCancelable(false)
            ad_error.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialog, which -> finish() }
            ad_error.show()
        })
    }

    /**
     * Shows msg in the same kind of dialog as errorStop, and its confirm button also finishes the
     * activity.
     */
    private fun errorAndContinue(msg: String?) {
        postHandler.post(Runnable {
            val ad = SafeAlertDialog(this@EpubMenuActivity)
            ad.setTitle(R.string.app_error_raise)
            ad.setMessage(msg)
            ad.setCancelable(false)
            ad.setPositiveButton(com.radaee.viewlib.R.string.confirm) { aDialog: DialogInterface?, _i: Int -> finish() }
            ad.show()
        })
    }

    /**
     * Resolves a theme attribute to a resource id, returning -1 when the theme does not define it.
     * The typed array is recycled in finally, so the return value is read before it is released.
     */
    private fun getStyledDrawableId(attrId: Int): Int {
        val attrs = theme.obtainStyledAttributes(intArrayOf(attrId))
        try {
            return attrs.getResourceId(0, -1)
        } finally {
            attrs.recycle()
        }
    }

    private fun getStyledColor(attrId: Int): Int {
        val attrs = theme.obtainStyledAttributes(intArrayOf(attrId))
        try {
            return attrs.getColor(0, -1)
        } finally {
            attrs.recycle()
        }
    }

    /**
     * Builds a ReadInfoDTO for the current reading position and adds it only if the matching
     * select call finds no existing bookmark, so repeated taps on the same spot add nothing. In
     * two-page view the right page's content name is used when a right page exists (rightPage is
     * not -1), otherwise the left one. PDF files store an empty content string.
     */
    private fun addBookmark() {
        val manager: MyLibraryManager = BookPlayer.instance.myLibraryManager!!
        var position: String?
        position = if (epubDocument!!.isTwoPageView) {
            if (epubDocument!!.rightPage != -1) {
                epubDocument!!.rightContentName
            } else {
                epubDocument!!.leftContentName
            }
        } else {
            epubDocument!!.getContentName()
        }
        val book_num = epubDocument!!.bookNum
        val split_num = epubDocument!!.splitNum
        val file_type = epubDocument!!.fileType
        val expire_code = epubDocument!!.expireCode
        val file_code = epubDocument!!.fileCode
        val dto = ReadInfoDTO()
        dto.book_num = book_num
        dto.split_num = split_num
        dto.file_type = file_type
        dto.mark_position = epubDocument!!.objectIndex
        dto.mark_position_end = epubDocument!!.objectCount
        dto.expire_code = expire_code
        dto.file_code = file_code
        if (FileFormat.isPdf(file_type)) {
            dto.content = ""
        } else {
            dto.content = position
        }
        // IBook bookmarks are only stored locally. All other bookmarks are marked not uploaded and
        // then passed to uploadReadInfo with the new dto.id.
        if (BookPlayer.isIBook(dto)) {
            val scrap = manager.selectBookmarkI(dto)
            if (scrap == null) {
                dto.mark_string = epubDocument!!.getMarkString()
                dto.mark_time = BookPlayer.dateString(Date())
                dto.mark_progress = findBookmarkProgress()
                manager.addBookmark(dto)
            }
        } else {
            val scrap = manager.selectBookmark(dto)
            if (scrap == null) {
                dto.mark_string = epubDocument!!.getMarkString()
                dto.mark_time = BookPlayer.dateString(Date())
                dto.mark_progress = findBookmarkProgress()
                dto.uploaded = false
                manager.addBookmark(dto)
                BookPlayer.uploadReadInfo(book, dto.id)
            }
        }
    }

    /**
     * Turns the zero-based page index into a percentage string using the same side choice as
     * addBookmark. Example: index 9 of 200 pages gives amendBookPercentage(10, 200) as text.
     */
    private fun findBookmarkProgress(): String {
        val totalPageCount = epubDocument!!.totalPageCount
        val index: Int
        index = if (epubDocument!!.isTwoPageView) {
            if (epubDocument!!.rightPage != -1) {
                epubDocument!!.totalRightPageNum
            } else {
                epubDocument!!.totalLeftPageNum
            }
        } else {
            epubDocument!!.totalPageNum
        }
        return BookPlayer.amendBookPercentage(index + 1, totalPageCount).toString()
    }

    /**
     * Passes searchBundle on to SearchActivity together with the document's identifiers, and sets
     * result 0 before closing the menu.
     */
    private fun searchMenu() {
        val intent = Intent(this, SearchActivity::class.java)
        intent.putExtra("book_num", epubDocument!!.bookNum)
        intent.putExtra("split_num", epubDocument!!.splitNum)
        intent.putExtra("file_type", epubDocument!!.fileType)
        intent.putExtra("search", searchBundle)
        setResult(0)
        startActivity(intent)
        finish()
    }

    private fun checkMoveMenuVisible(): Boolean {
        if ((book != null &&
                        book!!.service_type != 3 &&
                        book!!.service_type != 11 &&
                        book!!.service_type != 4)) {
            return true
        }
        return false
    }

    // 전체 페이지 계산 진행 콜백
    override fun setIndicator(max: Long, curr: Long): Boolean {
        val total: Long = epubDocument!!.totalPageCount.toLong()
        postHandler.post(Runnable {
            if (null != epubDocument && epubDocument!!.isCalcAllPage) {
                drawProgressBar()
                binding.naviEpubSeekbar.progressBar.setVisibility(View.VISIBLE)
            } else {
                binding.naviEpubSeekbar.progressRatio.text = String.format(getString(R.string.calculating_page), total)
            }
        })
        return false
    }

    /**
     * Fills the ratio text and the seek bar using 1-based positions. In two-page view the current
     * spread comes from the left page: totalLeftPageNum 8 gives (8 + 1) / 2 = 4, then index 5, and
     * max becomes the spread count. In single view index is totalPageNum + 1, clamped to 1..total.
     */
    private fun drawProgressBar() {
        var total = epubDocument!!.totalPageCount
        val curr: Int
        if (epubDocument!!.isTwoPageView) {
            curr = (epubDocument!!.totalLeftPageNum + 1) / 2
            total = epubDocument!!.calcPageNumToTwoPageView(total)
        } else {
            curr = epubDocument!!.totalPageNum
        }
        val index = Math.max(1, Math.min(total, curr + 1))
        val content: String = index.toString() + "/" + total + "(" + BookPlayer.amendBookPercentage(index, total).toInt() + "%)"
        binding.naviEpubSeekbar.progressRatio.text = content
        binding.naviEpubSeekbar.progressBar.setMax(total)
        binding.naviEpubSeekbar.progressBar.setProgress(index)
    }

    /**
     * Refused while reading aloud or when the device has system rotation turned off. Otherwise it
     * flips rotate, saves the current orientation as the fixed one together with the new flag, and
     * applies both at once.
     */
    private fun rotate() {
        if (state != TTS) {
            if (BookPlayer.getSystemRotate(this)) {
                rotate = !rotate
                if (rotate) {
                    binding.naviEpubSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_enable))
                } else {
                    binding.naviEpubSeekbar.rotateBtn.setImageResource(getStyledDrawableId(R.attr.navi_rotate_disable))
                }
                val myorient: Int = BookPlayer.getOrientation(this)
                pref.fixedOrientation = myorient
                pref.isEnableRotate = rotate
                pref.save()
                BookPlayer.initOrientation(this, rotate, myorient)
            } else {
                BookPlayer.showToast(this, getString(R.string.device_disabled_rotate), Toast.LENGTH_LONG) // Toast.LENGTH_LONG
            }
        } else {
            BookPlayer.showToast(this, getString(R.string.dont_roate_while_listening), Toast.LENGTH_LONG) // Toast.LENGTH_LONG
        }
    }

    /**
     * Adds a fragment to the empty container or replaces the one already there: menuFragment for
     * NORMAL, ttsFragment for any other state. The move row is shown only for eligible books in
     * NORMAL and is always hidden otherwise. commitAllowingStateLoss keeps a commit made after the
     * state was saved from throwing.
     */
    fun initFragment() {
        val ft = supportFragmentManager.beginTransaction()
        val fragment = supportFragmentManager.findFragmentById(R.id.menuFragment)
        if (fragment == null) {
            if (state == NORMAL) {
                if (checkMoveMenuVisible()) {
                    binding.naviMoveMenu.moveMenuLayout.visibility = View.VISIBLE
                }
                ft.add(R.id.menuFragment, menuFragment)
            } else {
                binding.naviMoveMenu.moveMenuLayout.visibility = View.GONE
                ft.add(R.id.menuFragment, ttsFragment)
            }
        } else {
            if (state == NORMAL) {
                if (checkMoveMenuVisible()) {
                    binding.naviMoveMenu.moveMenuLayout.visibility = View.VISIBLE
                }
                ft.replace(R.id.menuFragment, menuFragment)
            } else {
                binding.naviMoveMenu.moveMenuLayout.visibility = View.GONE
                ft.replace(R.id.menuFragment, ttsFragment)
            }
        }
        ft.commitAllowingStateLoss()
    }

    /**
     * When getCommand() returns 0 the player is created first with the saved language, speaker and
     * speed; a TTSException shows the stack-trace dialog and stops here. The starting sentence is
     * looked up by scroll offset in scroll view and by page in page view, always with the current
     * object index.
     */
    private fun ttsPlay() {
        if (ttsPlayer!!.getCommand() == 0) {
            try {
                ttsPlayer!!.create(this, pref.ttsLang, pref.ttsSpk, pref.ttsSpeed)
            } catch (e: TTSException) {
                errorStop(e)
                return
            }
        }
        var item: SentenceText? = null
        val contentName: String? = epubDocument!!.getContentName()
        val page: Int = epubDocument!!.getPage()
        val objIndex: Long = epubDocument!!.objectIndex
        item = if (epubDocument!!.isScrollView) {
            epubDocument!!.getSentence(contentName, epubDocument!!.getOffset(), objIndex)
        } else {
            epubDocument!!.getSentence(contentName, page, objIndex, false)
        }

        val i = getIntent()
        // Passes this activity's launch intent along with the sentence. After that the start time
        // is recorded and orientation is locked to the current one, which is also stored as
        // pref.fixedOrientation.
        ttsPlayer!!.play(item!!, i)
        BookPlayer.ttsStartTime = System.currentTimeMillis()
        val myorient: Int = BookPlayer.getOrientation(this)
        pref.fixedOrientation = myorient
        BookPlayer.initOrientation(this, false, myorient)
    }

    /**
     * Stops playback, reports play info when a book is known, and restores the orientation rules
     * used outside reading aloud.
     */
    private fun ttsStop() {
        ttsPlayer!!.stop(true)
        book?.let { ttsPlayer!!.sendTTSPlayInfo(it, series, serial) }
        BookPlayer.initOrientation(this, rotate, pref.fixedOrientation)
    }

    fun ttsCommand(): Int {
        return ttsPlayer!!.getCommand()
    }

    /**
     * Acts only when getCommand() is 4, and restarts the timing clock at the same time.
     */
    fun ttsResume() {
        if (ttsPlayer!!.getCommand() == 4) {
            ttsPlayer!!.resume()
            BookPlayer.ttsStartTime = System.currentTimeMillis()
        }
    }

    /**
     * Acts only when getCommand() is 2; play info is sent whenever a pause actually happens and a
     * book is known.
     */
    fun ttsPause() {
        if (ttsPlayer!!.getCommand() == 2) {
            ttsPlayer!!.pause(false)
            book?.let { ttsPlayer!!.sendTTSPlayInfo(it, series, serial) }
        }
    }

    /**
     * NORMAL and TTS swap the fragment, the seek bar, the rotate button and the top bar, and close
     * both TTS panels. TTS_SPEAKER and TTS_SPEED only switch which of the two panels is visible
     * and leave the fragment unchanged.
     */
    private fun menuLayout() {
        when (state) {
            NORMAL -> {
                initFragment()
                binding.naviEpubSeekbar.progressBar.isEnabled = true
                /** 회전버튼 */
                binding.naviEpubSeekbar.rotateBtn.visibility = View.VISIBLE
                /** 상단 메뉴 */
                binding.naviTopLayout.visibility = View.VISIBLE
                /** 스피커 선택 */
                binding.ttsSpeakerLayout.visibility = View.GONE
                /** 읽기속도 선택 */binding.ttsSpeedLayout.visibility = View.GONE
            }
            TTS -> {
                initFragment()
                binding.naviEpubSeekbar.progressBar.isEnabled = false
                /** 회전버튼 */
                binding.naviEpubSeekbar.rotateBtn.visibility = View.INVISIBLE
                /** 상단 메뉴 */
                binding.naviTopLayout.visibility = View.GONE
                /** 스피커 선택 */
                binding.ttsSpeakerLayout.visibility = View.GONE
                /** 읽기속도 선택 */binding.ttsSpeedLayout.visibility = View.GONE
            }
            TTS_SPEAKER -> {
                /** 스피커 선택 */
                binding.ttsSpeakerLayout.visibility = View.VISIBLE
                /** 읽기속도 선택 */binding.ttsSpeedLayout.visibility = View.GONE
            }
            TTS_SPEED -> {
                /** 스피커 선택 */
                binding.ttsSpeakerLayout.visibility = View.GONE
                /** 읽기속도 선택 */binding.ttsSpeedLayout.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sets state before stopping, so the following menuLayout shows the normal fragment even
     * though the player may still be finishing its stop.
     */
    private fun normalMenu() {
        state = NORMAL
        if (ttsPlayer != null) {
            ttsStop()
        }
        menuLayout()
    }

    /** 전화권한 체크 */
    private fun checkReadPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED && !BookPlayer.askReadPhoneStatePermission) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), BookPlayer.PERMISSION_REQUEST_PHONE_STATE)
            } else {
                val alert: SafeAlertDialog = SafeAlertDialog(this)
                alert.setMessage(getString(R.string.require_read_phone_state_permission))
                alert.setCancelable(false)
                alert.setNegativeButton(getString(R.string.just_listen)) { dialog, which ->
                    BookPlayer.askReadPhoneStatePermission = true
                    ttsMenu()
                }
                alert.setPositiveButton(getString(R.string.re_setting_permission)) { dialog, which -> moveApplicationSetting() }
                alert.show()
            }
        } else {
            ttsMenu()
        }
    }

    private fun moveApplicationSetting() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")
        // Request code 7 is the one onActivityResult matches to run the permission check again on
        // return.
        startActivityForResult(intent, 7)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BookPlayer.PERMISSION_REQUEST_PHONE_STATE) {
            checkReadPhoneStatePermission()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7) {
            checkReadPhoneStatePermission()
        }
    }

    /**
     * The label and state change even when there is no player or document; playback starts only
     * when both exist.
     */
    private fun ttsMenu() {
        binding.naviEpubSeekbar.listenBtn.text = getString(R.string.reading)
        state = TTS
        if (ttsPlayer != null && epubDocument != null) {
            ttsPlay()
        }
        menuLayout()
    }

    /**
     * The TOC, scrap and review screens are opened with CLEAR_TOP and SINGLE_TOP, and the menu
     * then finishes without setting a result.
     */
    fun tocMenu() {
        val intent = Intent(this, TocActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    fun scrapMenu() {
        val intent = Intent(this, ScrapActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.putExtra("book", book)
        intent.putExtra("book_num", epubDocument!!.bookNum)
        intent.putExtra("split_num", epubDocument!!.splitNum)
        intent.putExtra("file_type", epubDocument!!.fileType)
        intent.putExtra("expire_code", epubDocument!!.expireCode)
        intent.putExtra("file_code", epubDocument!!.fileCode)
        startActivity(intent)
        finish()
    }

    /**
     * Without a book number it shows a toast and stays open. Otherwise it sends series_num when
     * the document has a series number, serial_num when the book number starts with "se" or "sf",
     * and book_num in all other cases.
     */
    fun reviewMenu() {
        val intent = Intent(this, ReviewActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val bookNum: String? = epubDocument!!.bookNum
        val seriesNum: String? = epubDocument!!.seriesNum
        if (bookNum.isNullOrEmpty()) {
            BookPlayer.showToast(this, getString(R.string.dont_move_review), Toast.LENGTH_SHORT) // Toast.LENGTH_SHORT
            return
        }
        if (!seriesNum.isNullOrEmpty()) {
            intent.putExtra("series_num", seriesNum)
        } else if (bookNum.startsWith("se") || bookNum.startsWith("sf")) {
            intent.putExtra("serial_num", bookNum)
        } else {
            intent.putExtra("book_num", bookNum)
        }
        startActivity(intent)
        finish()
    }

    /**
     * viewerMenu closes with result 11 and settingMenu with 12, both using the same slide-out
     * animation.
     */
    fun viewerMenu() {
        setResult(11)
        finish()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    fun settingMenu() {
        setResult(12)
        finish()
        overridePendingTransition(0, R.anim.push_right_out)
    }

    /**
     * From TTS, or from TTS_SPEAKER, it toggles the speaker panel, and from TTS_SPEED it switches
     * to the speaker panel; in NORMAL the state is unchanged. When the panel opens, the third
     * speaker's button appears only once its voice has been downloaded, and the download button is
     * hidden then.
     */
    fun speakerMenu() {
        if (state == TTS) {
            state = TTS_SPEAKER
        } else if (state == TTS_SPEAKER) {
            state = TTS
        } else if (state == TTS_SPEED) {
            state = TTS_SPEAKER
        }
        menuLayout()
        if (state == TTS_SPEAKER) {
            speakerChecked()
            if (!pref.isTtsSpkRichadDownload) {
                binding.naviTtsSpeaker.richardBtn.setVisibility(View.GONE)
            } else {
                binding.naviTtsSpeaker.richardBtn.setVisibility(View.VISIBLE)
                binding.naviTtsSpeaker.speakerDownloadBtn.setVisibility(View.GONE)
            }
        }
    }

    /**
     * Language 0 with speaker 10 marks the second option, language 0 with any other speaker marks
     * the first, and language 1 marks the third. Any other language leaves the marks as they were.
     */
    private fun speakerChecked() {
        val lang = pref.ttsLang
        val spk = pref.ttsSpk
        if (lang == 0) {
            if (spk == 10) {
                binding.naviTtsSpeaker.minjunCheckd.visibility = View.GONE
                binding.naviTtsSpeaker.heajinChecked.visibility = View.VISIBLE
                binding.naviTtsSpeaker.richardChecked.visibility = View.GONE
            } else {
                binding.naviTtsSpeaker.minjunCheckd.visibility = View.VISIBLE
                binding.naviTtsSpeaker.heajinChecked.visibility = View.GONE
                binding.naviTtsSpeaker.richardChecked.visibility = View.GONE
            }
        } else if (lang == 1) {
            binding.naviTtsSpeaker.minjunCheckd.visibility = View.GONE
            binding.naviTtsSpeaker.heajinChecked.visibility = View.GONE
            binding.naviTtsSpeaker.richardChecked.visibility = View.VISIBLE
        }
    }

    /**
     * Choosing the speaker already in use only closes the panel through speakerMenu. Otherwise the
     * choice is saved first and then applied to the player. Any failure is shown with
     * errorAndContinue, which closes the menu when confirmed, and the panel is toggled in either
     * case.
     */
    private fun changeSpeaker(lang: Int, spk: Int) {
        if (pref.ttsLang == lang && pref.ttsSpk == spk) {
            speakerMenu()
            return
        }
        pref.ttsLang = lang
        pref.ttsSpk = spk
        pref.ttsSave()
        try {
            if (ttsPlayer!!.getCommand() == 4) {
                BookPlayer.ttsStartTime = System.currentTimeMillis()
            }
            ttsPlayer!!.changeSpeaker(lang, spk)
        } catch (e: Exception) {
            errorAndContinue(e.message)
        }
        speakerMenu()
    }

    /**
     * From TTS or TTS_SPEAKER it opens the speed panel, and from TTS_SPEED it returns to TTS; in
     * NORMAL nothing changes except the layout refresh.
     */
    fun speedMenu() {
        if (state == TTS || state == TTS_SPEAKER) {
            state = TTS_SPEED
        } else if (state == TTS_SPEED) {
            state = TTS
        }
        menuLayout()
    }

    /**
     * Clamps to 60..500: 480 + 20 gives 500, another +20 stays at 500, and 60 - 20 stays at 60.
     * The label divides by 100, so 120 shows "x1.2". As in changeSpeaker, the timer is reset only
     * when getCommand() is 4.
     */
    private fun changeSpeed(inc: Int) {
        val speed = Math.max(60, Math.min(500, pref.ttsSpeed + inc))
        pref.ttsSpeed = speed
        pref.ttsSave()
        if (ttsPlayer!!.getCommand() == 4) {
            BookPlayer.ttsStartTime = System.currentTimeMillis()
        }
        ttsPlayer!!.setSpeed(speed)
        ttsFragment.setSpeedText("x" + speed.toFloat() / 100)
    }

    /**
     * speakerMenu runs first, so the speaker panel closes before the network check and the
     * confirmation dialog appear.
     */
    private fun downloadSpeaker() {
        speakerMenu()
        if (!BookPlayer.instance.isConnectedNetwork) {
            BookPlayer.showToast(this, getString(R.string.network_is_disconnected), Toast.LENGTH_SHORT) // Toast.LENGTH_SHORT
            return
        }
        SafeAlertDialog(this)
                .setTitle(getString(R.string.tts_speaker_add))
                .setMessage(getString(R.string.tts_speaker_add_title))
                .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialog, which -> downloadDialog() }
                .setNegativeButton(getString(R.string.cancel)) { dialog, which -> }
                .show()
    }

    /**
     * Shows a progress dialog that back presses and outside touches cannot close; its only button
     * clears isContinueDownloadTtsSpeaker. The download and unpacking run on a new thread and take
     * place only when the install folder already exists. After a successful download the archive
     * is extracted and the downloaded flag is saved. Any exception goes to stopDownloadAndError,
     * and the Downloader is disconnected in finally.
     */
    private fun downloadDialog() {
        val pd: SafeAlertDialog = SafeAlertDialog(this)
            .setTitle(getString(R.string.tts_speaker_download))
            .setMessage(getString(R.string.downloading_progress))
            .setPositiveButton(getString(R.string.cancel)) { dialog, which -> isContinueDownloadTtsSpeaker = false }
        downDialog = pd.create().alertDialog
        downDialog!!.show()
        downDialog!!.setCancelable(false)
        downDialog!!.setCanceledOnTouchOutside(false)
        isContinueDownloadTtsSpeaker = true
        val t: Thread = object : Thread() {
            override fun run() {
                val downfolder = this@EpubMenuActivity.filesDir.absolutePath + File.separator + "DioTTSMini"
                val downfolderf = File(downfolder)
                var dl: Downloader? = null
                try {
                    if (downfolderf.exists()) {
                        val f = File(downfolderf, "richard_en_us.zip")
                        // ttsSpkRichard 영문 버전
                        dl = Downloader("https://tts.example/TTS/richard_en_usV2.zip", f, TtsSpeakerDownload())
                        dl.connect()
                        if (dl.download() && f.exists()) {
                            zipFileExtractTTSSpk(f)
                            pref.isTtsSpkRichadDownload = true
                            pref.ttsSave()
                        }
                    }
                } catch (e: Exception) {
                    stopDownloadAndError(e)
                } finally {
                    if (dl != null) {
                        dl.disconnect()
                    }
                }
            }
        }
        t.start()
    }

    /**
     * Dismisses the progress dialog and shows the install-failure toast on the main thread.
     */
    private fun stopDownloadAndError(e: Throwable) {
        postHandler.post(Runnable {
            downDialog!!.dismiss()
            BookPlayer.showToast(this@EpubMenuActivity, getString(R.string.tts_speaker_install_fail), Toast.LENGTH_SHORT) // Toast.LENGTH_SHORT
        })
    }

    /**
     * Converts each progress report to a whole percentage only when the total size is known: curr
     * 512 of max 2048 gives 25. Its return value tells the Downloader whether the user has not
     * cancelled yet.
     */
    private inner class TtsSpeakerDownload : CallbackIndicator {
        override fun setIndicator(max: Long, curr: Long): Boolean {
            if (max > 0) { // 전체 길이를 알 때만 진행률 표시
                postHandler.post(Runnable {
                    val progress = (curr / max.toFloat() * 100).roundToInt()
                    downDialog!!.setMessage(String.format(getString(R.string.downloading_progress), progress))
                })
            }
            return isContinueDownloadTtsSpeaker
        }
    }

    /**
     * Runs on the download thread. The dialog changes are posted to the main thread, and the
     * cancel button is hidden because extraction has no way to stop. Exceptions are printed and
     * rethrown to the caller. The archive is deleted in finally whether extraction succeeded or
     * not.
     */
    fun zipFileExtractTTSSpk(zipFile: File) {
        postHandler.post(Runnable {
            downDialog!!.setTitle(getString(R.string.tts_speaker_download))
            downDialog!!.setMessage(getString(R.string.tts_speaker_install))
            val pd_btn = downDialog!!.getButton(AlertDialog.BUTTON_POSITIVE)
            pd_btn?.visibility = View.GONE
        })
        val insPath = this@EpubMenuActivity.filesDir.absolutePath + File.separator + "DioTTSMini"
        val foderFile = File(insPath)
        if (!foderFile.exists()) {
            foderFile.mkdir()
        }
        var zip: ZipInputStream? = null
        var fis: InputStream? = null
        try {
            fis = FileInputStream(zipFile)
            zip = ZipInputStream(fis)
            val basePath = foderFile.canonicalPath
            var ze: ZipEntry? = null
            // Each entry's canonical path must equal the install folder or lie inside it; an entry
            // that resolves elsewhere, such as one containing "../", ends the loop with a toast.
            // Directory entries are created and skipped. For file entries, missing parent folders
            // are created before the file is written.
            while (zip.nextEntry.also { ze = it } != null) {
                val fileName: String = ze!!.getName()
                val newFile = File(insPath, fileName)
                val dirPath = newFile.canonicalPath
                // 설치 폴더 밖으로 풀리는 항목은 중단
                if (dirPath != basePath && !dirPath.startsWith(basePath + File.separator)) {
                    Handler(Looper.getMainLooper()).postDelayed({ BookPlayer.showToast(BookPlayer.instance, BookPlayer.instance.getString(R.string.error_zip_security), Toast.LENGTH_SHORT) }, 0)
                    break
                }
                if (ze!!.isDirectory() && !newFile.exists()) {
                    newFile.mkdirs()
                    continue
                }
                val parentDir = File(newFile.parent)
                if (!parentDir.exists()) {
                    parentDir.mkdirs()
                }
                try {
                    if (!newFile.isDirectory()) {
                        val outputStream = FileOutputStream(newFile)
                        try {
                            val buffer = ByteArray(1024)
                            var len: Int
                            // ZipInputStream.read returns -1 at the end of the current entry, so
                            // each file receives only its own bytes, copied in 1 KB chunks.
                            while (zip.read(buffer).also { len = it } > 0) {
                                outputStream.write(buffer, 0, len)
                            }
                        } finally {
                            outputStream.close()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    throw e
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        } finally {
            // zip 파일 삭제
            zipFile.delete()
            if (zip != null) {
                try {
                    zip.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            if (fis != null) {
                try {
                    fis.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }
        // Dismisses the dialog and hides the speaker panel when pref.isTtsSpkRichadDownload is
        // set.
        postHandler.post {
            downDialog!!.dismiss()
            if (pref.isTtsSpkRichadDownload) {
                binding.ttsSpeakerLayout.visibility = View.GONE
            }
        }
    }

    /**
     * curPage is zero-based; in two-page view a spread index becomes a page index, so spread 4
     * becomes 9. With entries starting at 0, 10 and 25, page 12 first meets 25, which is greater,
     * so the entry starting at 10 is shown. Page 10 matches exactly and shows that entry. Any page
     * past the last start shows the last entry.
     */
    private fun showNavLabel(curPage: Int) {
        if (toc.size > 0) {
            var prev : EpubTocItem? = null
            var page = curPage;
            if (epubDocument != null && epubDocument!!.isTwoPageView) {
                page = page * 2 + 1;
            }
            for (item in toc) {
                val total = item.total;
                if (total > page) {
                    binding.naviPageProgress.tocText.text = if (prev == null) item.navLabel else prev.navLabel
                    return;
                }
                if (total == page) {
                    binding.naviPageProgress.tocText.text = item.navLabel
                    return;
                }
                prev = item;
            }
            if (prev != null) {
                binding.naviPageProgress.tocText.text = prev.navLabel
            }
        }
    }

    /**
     * Values for the state field, compared in menuLayout, initFragment and the listeners.
     */
    companion object {
        const val NORMAL = 0
        const val TTS = 1
        const val TTS_SPEAKER = 2
        const val TTS_SPEED = 3
    }
}
