/*
 * Wraps a native EPUB layout engine that is reached through a long handle, and exposes opening,
 * layout, paging, scrolling, selection, scrap, search, touch and drawing calls to Kotlin. A book
 * is opened by file format. Plain EPUB goes straight to native code. Protected formats first need
 * a certificate file beside the book, and one of them is also decrypted through XSyncManager and
 * streamed into native memory before the native open. After a container is read, the private on...
 * handlers do four things: rebuild the spine list, store each item's measured page count and
 * height in MyLibraryManager under a layout signature, keep listeners and scroll position current,
 * and close surplus loaded contents by weight. Once every item is measured, whole-book page
 * numbers come from those stored totals. Drawing alternates between two bitmaps under the object
 * lock that setViewRect also takes.
 */
package com.melveto.epubreader

import android.content.res.AssetManager
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.melveto.bookplayer.BookPlayer
import com.melveto.epub.NavMap
import com.melveto.epub.NavMapItem
import com.melveto.epub.PublicationMetaData
import com.melveto.epub.Spine
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.CalcBookDTO
import com.melveto.mylibrary.dto.CalcContentDTO
import com.melveto.mylibrary.dto.CalcTocDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.util.CallbackIndicator
import com.melveto.widget.SurfaceRenderer
import com.markany.XSyncManager
import com.markany.drm.xsync.DRMFile
import com.markany.drm.xsync.ErrorCode
import com.markany.drm.xsync.LicenseData
import com.markany.drm.xsync.enXSyncVersions

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.LinkedList
import java.util.Locale

/**
 * Implements SurfaceRenderer through draw and nativeHandle. Each instance owns one native handle,
 * made in the constructor and released by close. Once that handle is 0, most public methods return
 * a neutral value (false, 0 or null) or do nothing.
 */
class EpubDocument : SurfaceRenderer {

    companion object {
        private const val TAG = "Sooyoung-30"
        /**
         * Runs when the class is first initialised, so the libraries are loaded before any
         * external method can be called. They load in the order listed. System.loadLibrary throws
         * UnsatisfiedLinkError if one is missing, and that fails initialisation of the whole
         * class.
         */
        init {
            System.loadLibrary("c++_shared")


            System.loadLibrary("avutil-52")
            System.loadLibrary("swresample-0")
            System.loadLibrary("avcodec-55")
            System.loadLibrary("avformat-55")
            System.loadLibrary("swscale-2")
            System.loadLibrary("avfilter-4")
            System.loadLibrary("FrameWork2")
            System.loadLibrary("ffmpeg_wrap")
            System.loadLibrary("Drm2")
            System.loadLibrary("skia_hskim")
            System.loadLibrary("Sooyoung-30")


            System.loadLibrary("EpubDocument")
        }


        /**
         * Strips the fragment, cutting at the last '#': "ch1.xhtml#sec2" gives "ch1.xhtml", and an
         * href without '#' comes back unchanged. A null argument fails on the !! with
         * NullPointerException.
         */
        fun findContentName( _href: String? ):String{
            var href: String= _href!!
            val i: Int = href.lastIndexOf('#')
            if ( i != -1 ) {
                href = href.substring(0, i)
            }
            return href
        }

        /**
         * Returns the text after the last '#'. "ch1.xhtml#sec2" gives "sec2", "ch1.xhtml" gives
         * null, and "ch1.xhtml#" gives an empty string. That is why callers such as
         * findTocPageInfo also test for "".
         */
        fun findLink( href: String? ): String?{
            val i: Int = href!!.lastIndexOf('#')
            if ( i != -1 ) {
                return href.substring(i + 1)
            }
            return null
        }
    }
    /**
     * Scroll-view position: the heights plus margins of earlier spine items, added to the point
     * inside the current item. It is written by setScrollY, changeSize, changeDensity and
     * calcScrollPoint, and is volatile so readers on other threads see the latest write.
     */
    @Volatile
    var scrollY: Int = 0
        private set

    /**
     * Cleared before every navigation or relayout request and set true by onChangedPage. The load
     * methods also set it at once when the target is already the current native content.
     */
    var isLoadFinished: Boolean = false

    val fontFamily: String?
        get() {
            return mSetting.familyName
        }
    val fontSize: String?
        get() {
            return mSetting.fontSize
        }
    val lineHeight: String?
        get() {
            return mSetting.lineHeight
        }
    fun useCssFontFamily(): Boolean {
        return mSetting.useCssFontFamily
    }
    fun useCssFontStyle(): Boolean {
        return mSetting.useCssFontStyle
    }
    val pageView: Int
        get() {
            return mSetting.pageView
        }
    val isOnePageView: Boolean
        get() {
            return mSetting.isOnePageView
        }
    val isTwoPageView: Boolean
        get() {
            return mSetting.isTwoPageView
        }
    val isScrollView: Boolean
        get() {
            return mSetting.isScrollView
        }
    val density: Float
        get() {
            return mSetting.density
        }
    /**
     * A title assigned directly wins. Otherwise the publication metadata title is returned, which
     * is null until a container has been read.
     */
    var title: String? = null
        get() {
            if (field == null) {
                return if (publicationMetaData == null) null else publicationMetaData!!.title
            }
            return field
        }
    var bookNum: String? = null
    var splitNum: String? = null
    var fileType: String? = null
    var seriesNum: String? = null
    var expireCode: String? = null
    var fileCode: String? = null
    var errorMessage: String? = null
    var errorCode: Long = 0
    var isbn: String? = null
    var price = 0
    var rootFile: String? = null
    var dataPath: String? = null
        /**
         * The getter gets a different JVM name so that it does not clash with the explicit
         * getDataPath() function further down, which returns the same field.
         */
        @JvmName("dataPathValue") get
    /**
     * Certificate path found by findCertFile beside dataPath, or null when neither certificate
     * extension exists on disk.
     */
    private var certPath: String? = null
    val author: String?
        get() = if (publicationMetaData == null) null else publicationMetaData!!.creator
    val publisher: String?
        get() = if (publicationMetaData == null) null else publicationMetaData!!.publisher
    /**
     * These three are filled by onFinishedReadingContainer. The spine also becomes the source of
     * contentList.
     */
    var publicationMetaData: PublicationMetaData? = null
    var spine: Spine? = null
    var navMap: NavMap? = null
    var isFirstOpen = false
    /**
     * Native handle. It is 0 after close, and the wrappers test it before calling into native
     * code.
     */
    private var mHandle: Long = 0
    private val mSetting: EpubSetting

    var viewRect: Rect? = null
    private var canvasRect: Rect? = null


    /**
     * Content the reader is heading for. It is set by the open and load calls, picks the start
     * item in onFinishedReadingContainer, and gets the top weight in closeUnusedContent. It also
     * anchors calcScrollPoint, which clears it once the matching page change has been folded into
     * scrollY.
     */
    private var loadHref: String? = null
    /**
     * Object index to open at, handed to loadObject after the container has been read.
     */
    private var loadIndex: Long = 0
    /**
     * Kotlin copies of the contents shown on the left and right of a spread. They are reset to
     * null by each new load and refilled by onChangedPage.
     */
    private var leftContent: String? = null
    private var rightContent: String? = null
    private var navtiveThrowable: Throwable? = null
    private var listener: EpubChangedListener? = null
    private var memoBtn: Drawable? = null
    /**
     * Result of the last native touchDown, cleared on touchUp and touchCancelled.
     */
    private var isMediaTouched = false
    private var scrapInfoCallback: ScrapInfoCallback? = null

    /**
     * Kotlin runs the class's property initialisers and init block before this body, so
     * mylibraryManager is taken from BookPlayer before the native handle exists. If BookPlayer has
     * no MyLibraryManager yet, construction fails on its !!.
     */
    constructor(mSetting: EpubSetting, assetManager: AssetManager) {
        this.mSetting = mSetting
        mHandle = newHandle(mSetting, assetManager)
    }

    /**
     * Releases both draw buffers and the native handle. Each one is nulled or zeroed after
     * release, so a second call does nothing. Afterwards every handle-checking method is a no-op.
     */
    fun close() {
        if (mBufferedBitmap0 != null) {
            mBufferedBitmap0!!.recycle()
            mBufferedBitmap0 = null
        }
        if (mBufferedBitmap1 != null) {
            mBufferedBitmap1!!.recycle()
            mBufferedBitmap1 = null
        }
        if (mHandle != 0L) {
            closeHandle(mHandle)
            mHandle = 0L
        }
    }

    /**
     * Synchronized with draw, so buffers are never recycled mid-draw. A new canvas size drops both
     * buffers.
     */
    @Synchronized
    fun setViewRect(canvasRect: Rect, viewRect: Rect) {
        if (canvasRect != this.canvasRect) {
            this.canvasRect = canvasRect
            if (mBufferedBitmap0 != null) {
                mBufferedBitmap0!!.recycle()
                mBufferedBitmap0 = null
            }
            if (mBufferedBitmap1 != null) {
                mBufferedBitmap1!!.recycle()
                mBufferedBitmap1 = null
            }
        }
        // Scroll view keeps no buffers at all. With both buffers null, draw returns before
        // drawing. Page views create two ARGB_8888 bitmaps of canvas size when they are missing; a
        // 1080x1920 canvas costs 1080*1920*4 = 8,294,400 bytes each.
        if (isScrollView) {
            if (mBufferedBitmap0 != null) {
                mBufferedBitmap0!!.recycle()
                mBufferedBitmap0 = null
            }
            if (mBufferedBitmap1 != null) {
                mBufferedBitmap1!!.recycle()
                mBufferedBitmap1 = null
            }
        } else if (mBufferedBitmap0 == null) {
            mBufferedBitmap0 =
                Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888)
            mBufferedBitmap1 =
                Bitmap.createBitmap(canvasRect.width(), canvasRect.height(), Bitmap.Config.ARGB_8888)
        }
        // With mDrawBuffer0 null and buffer 0 present, the next draw picks buffer 0 first.
        mDrawBuffer0 = null
        // Only a changed view rect updates mSetting width and height, which changeSize and
        // changeDensity then pass to native code.
        if (viewRect != this.viewRect) {
            this.viewRect = viewRect
            mSetting.width = viewRect.width()
            mSetting.height = viewRect.height()
        }
    }

    /**
     * These identifiers key the database lookups. When bookNum is null or empty, the variants
     * keyed by expireCode, fileCode and fileType are used instead.
     */
    fun setBookNumInfo(
        bookNum: String?,
        splitNum: String?,
        fileType: String?,
        seriesNum: String?,
        expireCode: String?,
        fileCode: String?
    ) {
        this.bookNum = bookNum
        this.splitNum = splitNum
        this.fileType = fileType
        this.seriesNum = seriesNum
        this.expireCode = expireCode
        this.fileCode = fileCode
    }

    /**
     * A new listener gets the current total height and scroll point at once, so it does not wait
     * for the next load to be in sync.
     */
    @Synchronized
    fun setEpubChangedListener(listener: EpubChangedListener?) {
        this.listener = listener
        if (this.listener != null) {
            this.listener!!.changeTotalHeight(totalContentHeight)
            this.listener!!.setScrollPoint(scrollY)
        }
    }

    /**
     * Silently ignored once the handle is 0. An IOException comes only from the native loader.
     */
    @Throws(IOException::class)
    fun loadFont(key: String, path: String) {
        if (mHandle != 0L) {
            loadFont(mHandle, key, path)
        }
    }

    /**
     * Swaps the file extension: four characters are cut when dataPath ends in ".epb", otherwise
     * five. So "/b/book.epb" gives "/b/book.hsc", and "/b/book.abcd" likewise ends in ".hsc". The
     * ".hsc" file is tried first, then ".hul", and certPath is null if neither exists. dataPath
     * must be set, or the !! fails.
     */
    private fun findCertFile() {
        val point = if (dataPath!!.endsWith(".epb")) 4 else 5
        certPath = dataPath!!.substring(0, dataPath!!.length - point) + ".hsc"
        if (!File(certPath).exists()) {
            certPath = dataPath!!.substring(0, dataPath!!.length - point) + ".hul"
            if (!File(certPath).exists()) {
                certPath = null
            }
        }
    }

    /**
     * Decides from the FileFormat code whether everything needed for an open is present. Codes 3,
     * 4 and 6 need nothing more, 5 and 7 also need a certificate, and any other code fails.
     */
    private fun isFullSet(): Boolean {
        val fileFormat: Int = FileFormat.getFileFormatByFileName(dataPath)
        when (fileFormat) { 3 -> return true
            4 -> return true
            5 -> return certPath != null
            6 -> return true
            7 -> return certPath != null
            else -> return false
        }
    }

    /**
     * rootFile is set only when a container has been read, so this is the test that makes openBook
     * return early.
     */
    private fun isOpened(): Boolean {
        return rootFile != null
    }

    /**
     * Returns true without work if a container is already read. Otherwise it dispatches on the
     * FileFormat code: 7 goes to openKpubFile, 3 to 6 to openBpubFile, 14 to openEpubFile, and any
     * other code returns false.
     */
    @Throws(IOException::class, DrmException::class)
    fun openBook(
        ctx: AppCompatActivity?,
        dataPath: String?,
        deviceKey: String,
        location: String?,
        index: Long,
        isFirstOpen: Boolean
    ): Boolean {
        if (isOpened()) {
            return true
        }
        when (FileFormat.getFileFormatByFileName(dataPath)) { 7 -> return openKpubFile(
                dataPath,
                deviceKey,
                location,
                index,
                isFirstOpen
            )
            6, 5, 4, 3 -> return openBpubFile(
                dataPath,
                deviceKey,
                location,
                index,
                isFirstOpen
            )
            14 -> return openEpubFile(dataPath, location, index)
            else -> return false
        }
    }

    /**
     * No certificate or DRM step. On success the start location and index are stored for
     * onFinishedReadingContainer, and the spread copies are cleared.
     */
    @Throws(IOException::class)
    private fun openEpubFile(path: String?, location: String?, index: Long): Boolean {
        if (mHandle == 0L) {
            return false
        }
        dataPath = path
        if (openEpubFile(mHandle, dataPath)) {
            loadHref = location
            leftContent = null
            rightContent = null
            loadIndex = index
            return true
        }
        return false
    }

    /**
     * Both checks require a certificate path, because certPath!! throws when findCertFile found
     * none.
     */
    private fun isB2C(): Boolean {
        return certPath!!.endsWith(".hsc")
    }

    private fun isB2B(): Boolean {
        return certPath!!.endsWith(".hul")
    }

    /**
     * Returns false before any native call when no handle exists or isFullSet rejects the file; in
     * that case errorCode and errorMessage are not updated.
     */
    @Throws(IOException::class, DrmException::class)
    private fun openBpubFile(
        dataPath: String?,
        deviceKey: String,
        location: String?,
        index: Long,
        isFirstOpen: Boolean
    ): Boolean {
        if (mHandle == 0L) {
            return false
        }
        this.dataPath = dataPath
        findCertFile()
        if (!isFullSet()) {
            return false
        }
        // Dashes are removed from the device key before the native open, so "AB-12-CD" is passed
        // as "AB12CD".
        if (openBpubFile(
                mHandle,
                this.dataPath,
                certPath,
                Regex("-").replace(deviceKey, "")
            )
        ) {
            // On success the open position is recorded and the stored highlighter records are
            // pushed to native code.
            this.isFirstOpen = isFirstOpen
            loadHref = location
            leftContent = null
            rightContent = null
            loadIndex = index
            loadScrapInfo()
            return true
        }
        // Failure always throws. Code 21 becomes ExpireException, code 37 becomes DrmException
        // with its own message, and any other code becomes DrmException whose message quotes the
        // code.
        errorCode = errorCode(mHandle).toLong()
        errorMessage = errorMessage(mHandle)
        if (errorCode == 21L) {
            throw ExpireException("이용기간이 만료된 도서입니다.(오류코드:21)")
        }
        if (errorCode == 37L) {
            val message =
                "단말기의 시간(날짜)정보가 현재시간과 맞지 않습니다.\n단말기의 시간(날짜)정보 확인 부탁드립니다."
            throw DrmException(message)
        }
        val message =
            "책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(오류코드:$errorCode)\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려주세요."
        throw DrmException(
            message
        )
    }

    /**
     * Order matters. The certificate is read into the handle first, because getCertMeta and the
     * decrypt routines read fields from it. The decrypted bytes are then written into native
     * memory, and only after that is the native open called with just certPath. A missing
     * certificate or failed read returns false. A decrypt that returns false throws DrmException
     * quoting errorCode and, when present, errorMessage.
     */
    @Throws(IOException::class, DrmException::class)
    private fun openKpubFile(
        dataPath: String?,
        deviceKey: String,
        location: String?,
        index: Long,
        isFirstOpen: Boolean
    ): Boolean {
        if (mHandle == 0L) {
            return false
        }
        this.dataPath = dataPath
        findCertFile()
        if (isFullSet() && readCertFile(mHandle, certPath)) {
            // The certificate's SP_ID value picks the routine: one exact provider id selects
            // readKpcDrm25I, and any other value, null included, selects readKpcDrm25.
            if (if ("interpark" == getCertMeta(mHandle, "SP_ID")) !readKpcDrm25I(deviceKey)
                else !readKpcDrm25(deviceKey)
            ) {
                val message =
                    "책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(KPC오류코드:$errorCode${if (errorMessage != null) ",$errorMessage" else ""})\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요."
                throw DrmException(
                    message
                )
            } else if (openKpubFile(mHandle, certPath)) {
                this.isFirstOpen = isFirstOpen
                loadHref = location
                leftContent = null
                rightContent = null
                loadIndex = index
                loadScrapInfo()
                return true
            }
        }
        return false
    }

    /**
     * Returns false when the XSyncManager database is not open or the file is not a DRM file. It
     * also returns false when the DRM type is neither 2.5-with-reheader nor 2.0, when the license
     * request fails, or when native memory cannot be reserved. Any exception becomes a
     * DrmException with a user message that embeds the original message. The file and server are
     * closed in finally whatever happens.
     */
    @Throws(DrmException::class)
    private fun readKpcDrm25(deviceKey: String): Boolean {
        var xsync: XSyncManager? = null
        var pFile: DRMFile? = null
        var pInfo: LicenseData? = null
        var ret = false
        try {
            xsync = XSyncManager.getInstance()
            if (!xsync.isDBOpened) {
                return false
            }
            // User identity comes from the certificate's user_id field, and the device key again
            // has its dashes removed.
            xsync.setUserId(getCertMeta(mHandle, "user_id"))
            xsync.setDeviceKey(Regex("-").replace(deviceKey, ""))
            pFile = xsync.openFile(dataPath)
            if (pFile != null && pFile.IsDRMFile()) {
                val drmType = pFile.getDrmType()
                val needReHeader = pFile.NeedReHeader()
                var ok = false
                // A 2.5 file that needs a new header has its license domain checked first, and the
                // header is rewritten only when the domain lacks the expected tag. A .hsc
                // certificate uses a fixed owner name; other certificates combine the
                // certificate's libraryid_b2c value with a suffix. bookNum is the content id in
                // both cases.
                if (drmType == enXSyncVersions.E_XSYNCV25_0 && needReHeader) {
                    pInfo = LicenseData()
                    pFile.GetLicense(pInfo)
                    val domain = pInfo.getDomain()
                    if (domain == null || !domain.contains("melveto@KPC")) {
                        if (isB2C()) {
                            pFile.ReHeader("melveto", bookNum)
                        } else {
                            pFile.ReHeader(
                                getCertMeta(mHandle, "libraryid_b2c") + "@melveto",
                                bookNum
                            )
                        }
                    }
                    // Deleted and nulled straight away, so the catch blocks only free it when an
                    // exception arrives between GetLicense and this point.
                    pInfo.delete()
                    pInfo = null
                    // The sp_pid request value comes from the certificate's splid field for .hul
                    // certificates and from order_num otherwise.
                    errorCode = xsync.getLicense(
                        pFile,
                        if (isB2B()) "sp_pid=" + getCertMeta(
                            mHandle,
                            "splid"
                        ) else "sp_pid=" + getCertMeta(mHandle, "order_num"),
                        "melveto"
                    ).toLong()
                    // The license call succeeds only when it returns the E_DRM_OK swig value. Only
                    // this 2.5 branch records the library's error string for openKpubFile's
                    // message.
                    ok = errorCode == ErrorCode.E_DRM_OK.swigValue().toLong()
                    if (!ok) errorMessage = xsync.getErrorString()
                } else if (drmType == enXSyncVersions.E_XSYNCV20_0) {
                    errorCode = xsync.getLicense(pFile, true, null, "melveto").toLong()
                    ok = errorCode == ErrorCode.E_DRM_OK.swigValue().toLong()
                }
                if (ok) {
                    // Native memory is sized to the full decrypted length first, then filled in
                    // 4096-byte chunks until Read returns 0 or less. For example, 10,000 bytes
                    // arrive as 4096, 4096 and 1808.
                    val size = pFile.GetContentsLength()
                    if (setKpcMemorySize(mHandle, size)) {
                        val buffer = ByteArray(4096)
                        var len: Int
                        while (pFile.Read(buffer).toInt().also { len = it } > 0) {
                            writeKpcData(mHandle, buffer, 0, len)
                        }
                        ret = true
                    }
                }
            }
        } catch (e: DrmException) {
            pInfo?.delete()
            throw DrmException(
                "책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(KPC오류코드:" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요."
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            pInfo?.delete()
            throw DrmException(
                "책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요."
            )
        } finally {
            // Close and delete errors are swallowed, so cleanup cannot replace the result or
            // exception already set.
            if (pFile != null) {
                try {
                    pFile.Close()
                    pFile.delete()
                } catch (e: Throwable) {
                }
            }
            // Also runs when the try returned early because the database was closed, since a
            // return inside try still passes through finally.
            try {
                xsync?.closeServer()
            } catch (e: Throwable) {
            }
        }
        return ret
    }

    /**
     * Follows the same steps as readKpcDrm25, but every identity comes from the certificate's SP_
     * fields. The user id is SP_USER_ID, the header is rewritten with SP_CID as content id, and
     * the license request sends "sp_pid=" followed by SP_PID. The domain check and the fixed owner
     * name differ, and there is no .hsc/.hul split. Return, exception and cleanup behaviour match
     * the other routine.
     */
    @Throws(DrmException::class)
    private fun readKpcDrm25I(deviceKey: String): Boolean {
        var xsync: XSyncManager? = null
        var pFile: DRMFile? = null
        var pInfo: LicenseData? = null
        var ret = false
        try {
            xsync = XSyncManager.getInstance()
            if (!xsync.isDBOpened) {
                return false
            }
            val userId = getCertMeta(mHandle, "SP_USER_ID")
            val cid = getCertMeta(mHandle, "SP_CID")
            val pid = getCertMeta(mHandle, "SP_PID")
            xsync.setUserId(userId)
            xsync.setDeviceKey(Regex("-").replace(deviceKey, ""))
            pFile = xsync.openFile(dataPath)
            if (pFile != null && pFile.IsDRMFile()) {
                val drmType = pFile.getDrmType()
                val needReHeader = pFile.NeedReHeader()
                var ok = false
                if (drmType == enXSyncVersions.E_XSYNCV25_0 && needReHeader) {
                    pInfo = LicenseData()
                    pFile.GetLicense(pInfo)
                    val domain = pInfo.getDomain()
                    // The header is rewritten only when the license domain is missing or lacks
                    // this provider's tag.
                    if (domain == null || !domain.contains("interpark@KPC")) {
                        pFile.ReHeader("interpark", cid)
                    }
                    pInfo.delete()
                    pInfo = null
                    errorCode = xsync.getLicense(pFile, "sp_pid=$pid", "interpark").toLong()
                    ok = errorCode == ErrorCode.E_DRM_OK.swigValue().toLong()
                    if (!ok) errorMessage = xsync.getErrorString()
                } else if (drmType == enXSyncVersions.E_XSYNCV20_0) {
                    errorCode = xsync.getLicense(pFile, true, null, "interpark").toLong()
                    ok = errorCode == ErrorCode.E_DRM_OK.swigValue().toLong()
                }
                if (ok) {
                    val size = pFile.GetContentsLength()
                    if (setKpcMemorySize(mHandle, size)) {
                        val buffer = ByteArray(4096)
                        var len: Int
                        // Same chunked copy as the other routine: reserve the full length, then
                        // write 4096 bytes at a time until Read returns 0 or less.
                        while (pFile.Read(buffer).toInt().also { len = it } > 0) {
                            writeKpcData(mHandle, buffer, 0, len)
                        }
                        ret = true
                    }
                }
            }
        } catch (e: DrmException) {
            pInfo?.delete()
            throw DrmException(
                "책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(KPC오류코드:" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요."
            )
        } catch (e: Throwable) {
            e.printStackTrace()
            pInfo?.delete()
            throw DrmException(
                "책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요."
            )
        } finally {
            if (pFile != null) {
                try {
                    pFile.Close()
                    pFile.delete()
                } catch (e: Throwable) {
                }
            }
            try {
                xsync?.closeServer()
            } catch (e: Throwable) {
            }
        }
        return ret
    }

    /**
     * Loads a single XHTML file into the handle and records its path as dataPath.
     */
    @Throws(IOException::class)
    fun openXHtmlFile(path: String?): Boolean {
        if (mHandle == 0L) {
            return false
        }
        dataPath = path
        return openXHtmlFile(mHandle, dataPath)
    }

    /**
     * Snapshot of the stored highlighter records. It is refreshed after addScrap, removeScrap and
     * updateHighlighterPenList, and read by drawMemoBtn to place memo buttons.
     */
    private var highlighterPenList: ArrayList<ReadInfoDTO>? = null
    /**
     * Replays every stored record into the native handle after an open. The type argument is 1
     * only when the record colour equals one exact ARGB value, and 0 for any other colour.
     */
    private fun loadScrapInfo() {
        highlighterPenList = highLighterPenList
        if (highlighterPenList != null && !highlighterPenList!!.isEmpty()) {
            for (dto in highlighterPenList!!) {
                addScrap(
                    mHandle,
                    dto.content,
                    dto.mark_position,
                    dto.mark_position_end,
                    dto.info_type,
                    if (dto.color == Color.argb(101, 102, 45, 145)) 1 else 0,
                    dto.color
                )
            }
        }
    }

    /**
     * Loads a content synchronously and, on success, runs the same bookkeeping as a finished
     * native load. That bookkeeping stores the page count and height, refreshes TOC positions,
     * notifies the listener, re-weights loaded contents and recalculates scrap pages.
     */
    fun loadConent(content: String?): Boolean {
        val rc: Boolean = loadContent(mHandle, content)
        if (!rc) {
            return false
        }
        onFinishedLoading(content, getPageCount(content), getContentHeight(content))
        return true
    }

    fun getContentName(): String? {
        return content(mHandle)
    }

    fun getDataPath(): String? {
        return dataPath
    }

    fun getPageCount(): Int {
        return pageCount(mHandle)
    }

    fun getContentHeight(): Int {
        return contentHeight(mHandle)
    }

    /**
     * Every content-specific query records its content in temporaryLoadContent. closeUnusedContent
     * then gives that content weight 5, which keeps it open. Only the most recent query is
     * remembered.
     */
    fun getPageCount(content: String?): Int {
        temporaryLoadContent = content
        return pageCount(mHandle, content)
    }

    fun getContentHeight(content: String?): Int {
        temporaryLoadContent = content
        return contentHeight(mHandle, content)
    }

    fun getPage(content: String?, objectIndex: Long): Int {
        temporaryLoadContent = content
        return getPage(mHandle, content, objectIndex)
    }

    fun getPage(content: String?, id: String): Int {
        temporaryLoadContent = content
        return getPage(mHandle, content, id)
    }

    // 페이지 계산이 완료되었다면 페이지값을 반환
    val totalPageCount: Int
        get() {
            // A completed stored calculation is returned without asking the native engine.
            if (calcBook != null) {
                if (calcBook!!.isComplete_yn) {
                    return calcBook!!.getPage()
                }
            }
            // When the native layer reports -1, the page counts measured so far for each spine
            // item are summed instead.
            var totalPageCount = totalPageCount(mHandle) // 로드된 페이지 전체페이지수
            if (totalPageCount == -1) {
                totalPageCount = 0
                for (item in contentList) {
                    totalPageCount += item.getPageCount()
                }
            }
            return totalPageCount
        }

    /**
     * Sums page counts of the spine items before content. With counts 5, 8 and 3 and content the
     * third item, the result is 13. If content is not in the list, every item is summed.
     */
    fun sumPageCountBefore(content: String): Int {
        var count = 0
        for (item in contentList) {
            if (item.getHref() == content) {
                break
            }
            count += item.getPageCount()
        }
        return count
    }

    /**
     * When the calculation is complete, the stored height gets one scrollMargin for every spine
     * item. Otherwise only items with a measured height count, each with its margin: heights 1000,
     * 0 and 2000 with margin 20 give 3040.
     */
    val totalContentHeight: Int
        get() {
            if (calcBook != null) {
                if (calcBook!!.isComplete_yn) {
                    return calcBook!!.getHeight() + contentList.size * mSetting.scrollMargin
                }
            }
            var height = 0
            for (item in contentList) {
                if (item.getHeight() > 0) {
                    height += item.getHeight() + mSetting.scrollMargin
                }
            }
            return height
        }

    fun getPage(): Int {
        return page(mHandle)
    }

    fun getOffset(): Int {
        return offset(mHandle)
    }

    // 페이지 계산이 완료되었다면 페이지 계산을 통한 페이지값 반환
    val totalPageNum: Int
        get() {
            // With a complete calculation, the position is the pages of earlier items plus the
            // page inside the current native content. In scroll view the in-item page is the point
            // divided by the view height, rounded up: point 2500 with viewHeight 1000 gives 2 + 1
            // = 3.
            if (calcBook != null) {
                if (calcBook!!.isComplete_yn) {
                    val content = content(mHandle)
                    var count = 0
                    for (item in contentList) {
                        if (item.getHref() == content) {
                            break
                        }
                        count += item.getPageCount()
                    }
                    if (isScrollView) {
                        val point = point(mHandle)
                        return count + point / mSetting.viewHeight() + if (point % mSetting.viewHeight() > 0) 1 else 0
                    }
                    return count + page(mHandle)
                }
            }
            return totalPage(mHandle) // 로드된 컨텐츠에 대한 페이지값 반환
        }

    /**
     * Halves and rounds up: 7 gives 4, 8 gives 4, 0 gives 0.
     */
    fun calcPageNumToTwoPageView(page: Int): Int {
        val div = page % 2
        return page / 2 + if (div == 0) 0 else 1
    }

    val leftContentName: String?
        get() = leftContent(mHandle)

    val rightContentName: String?
        get() = rightContent(mHandle)

    val leftPage: Int
        get() = leftPage(mHandle)

    val rightPage: Int
        get() = rightPage(mHandle)

    // 페이지 계산이 완료되었다면 페이지 계산을 통한 페이지값 반환
    val totalLeftPageNum: Int
        get() {
            // Same sum as totalPageNum, but anchored at the native left content and left page,
            // with no scroll-view branch.
            if (calcBook != null) {
                if (calcBook!!.isComplete_yn) {
                    val content = leftContent(mHandle)
                    var count = 0
                    for (item in contentList) {
                        if (item.getHref() == content) {
                            break
                        }
                        count += item.getPageCount()
                    }
                    return count + leftPage(mHandle)
                }
            }
            return totalLeftPage(mHandle) // 로드된 컨텐츠에 대한 페이지값 반환
        }

    // 페이지 계산이 완료되었다면 페이지 계산을 통한 페이지값 반환
    val totalRightPageNum: Int
        get() {
            // Same sum anchored at the native right content and right page. Before completion the
            // native value is returned as is.
            if (calcBook != null) {
                if (calcBook!!.isComplete_yn) {
                    val content = rightContent(mHandle)
                    var count = 0
                    for (item in contentList) {
                        if (item.getHref() == content) {
                            break
                        }
                        count += item.getPageCount()
                    }
                    return count + rightPage(mHandle)
                }
            }
            return totalRightPage(mHandle) // 로드된 컨텐츠에 대한 페이지값 반환
        }

    /**
     * The native point is negated, which matches the sign of offset(): the isMore checks treat 0
     * as the top of a content and go negative further down.
     */
    fun getOffset(content: String?, objectIndex: Long): Int {
        temporaryLoadContent = content
        return -point(mHandle, content, objectIndex)
    }

    fun getPoint(content: String?, objectIndex: Long): Int {
        temporaryLoadContent = content
        return point(mHandle, content, objectIndex)
    }

    fun getPoint(content: String?, id: String): Int {
        temporaryLoadContent = content
        return point(mHandle, content, id)
    }

    /**
     * Only spine items currently flagged as loaded, in spine order. The flag is set by
     * settingCalcContent and cleared by onClosedContent and clearPageDatas.
     */
    val loadedContentsName: ArrayList<String>
        get() {
            val names = ArrayList<String>()
            for (item in contentList) {
                if (item.isLoaded()) {
                    names.add(item.getHref())
                }
            }
            return names
        }

    fun getObjectIndex(): Long {
        return if (mHandle == 0L) 0 else getObjectIndex(mHandle)
    }

    /**
     * Gets a different JVM name so that it does not clash with the getObjectIndex() function
     * above, which it delegates to.
     */
    val objectIndex: Long
        @JvmName("objectIndexValue") get() = getObjectIndex()

    fun getObjectIndex(location: String?, page: Int): Long {
        if (mHandle == 0L) {
            return 0
        }
        temporaryLoadContent = location
        return getObjectIndex(mHandle, location, page)
    }

    fun getObjectIndex(location: String?, point: Point): Long {
        if (mHandle == 0L) {
            return 0
        }
        temporaryLoadContent = location
        return getObjectIndex(mHandle, location, point)
    }

    val objectCount: Long
        get() = if (mHandle == 0L) 0 else getObjectCount(mHandle)

    fun getObjectCount(location: String?, page: Int): Long {
        if (mHandle == 0L) {
            return 0
        }
        temporaryLoadContent = location
        return getObjectCount(mHandle, location, page)
    }

    fun getObjectInfo(cursor: Point, isFindNearest: Boolean): ObjectInfo? {
        return if (mHandle == 0L) null else getObjectInfo(mHandle, cursor, isFindNearest)
    }

    fun getObjectInfo2(cursor: Point, isFindNearest: Boolean): ObjectInfo? {
        return if (mHandle == 0L) null else getObjectInfo2(mHandle, cursor, isFindNearest)
    }

    /**
     * Wraps the native bytes in a stream, or returns null once the handle is 0.
     */
    fun getImage(imageName: String): InputStream? {
        if (mHandle == 0L) {
            return null
        }
        val bytes = getImage(mHandle, imageName)
        return ByteArrayInputStream(bytes)
    }

    /**
     * Takes text from the current object index of the current native content, passing start and
     * start + 60 to objectText. Index 120, for example, asks for 120 to 180.
     */
    fun getMarkString(): String? {
        if (mHandle == 0L) {
            return null
        }
        val objectIndex = getObjectIndex(mHandle)
        return objectText(mHandle, content(mHandle), objectIndex, objectIndex + 60)
    }

    /**
     * Same 60-object span as above, but from an explicit content and start. The content is also
     * marked as temporarily in use.
     */
    fun getMarkString(location: String, start: Long): String? {
        if (mHandle == 0L) {
            return null
        }
        temporaryLoadContent = location
        return objectText(mHandle, location, start, start + 60)
    }

    fun readContent(location: String?) {
        if (mHandle == 0L) {
            return
        }
        temporaryLoadContent = location
        readContent(mHandle, location)
    }

    /**
     * Logs the range, then forwards everything, including whether the native side should request a
     * redraw.
     */
    fun drawSelection(
        location: String,
        start: Long,
        end: Long,
        type: Int,
        color: Int,
        callInvalidte: Boolean
    ) {
        if (mHandle == 0L) {
            return
        }
        Log.d(
            TAG,
            "drawSelection:" + location + ",start:" + start + ",end:" + end
        )
        drawSelection(mHandle, location, start, end, type, color, callInvalidte)
    }

    fun clearSelection() {
        if (mHandle == 0L) {
            return
        }
        clearSelection(mHandle)
    }

    fun selectionText(location: String, start: Long, end: Long): String? {
        if (mHandle == 0L) {
            return null
        }
        return selectionText(mHandle, location, start, end)
    }

    fun selectionTextWithTag(location: String, start: Long, end: Long): String? {
        if (mHandle == 0L) {
            return null
        }
        return selectionTextWithTag(mHandle, location, start, end)
    }

    /**
     * The cached highlighter list is reloaded afterwards, so drawMemoBtn sees the new record on
     * the next draw.
     */
    fun addScrap(location: String?, start: Long, end: Long, info_type: Int, type: Int, color: Int) {
        if (mHandle == 0L) {
            return
        }
        addScrap(mHandle, location, start, end, info_type, type, color)
        highlighterPenList = highLighterPenList
    }

    /**
     * As with addScrap, the cached list is reloaded after the native removal.
     */
    fun removeScrap(location: String, start: Long, end: Long) {
        if (mHandle == 0L) {
            return
        }
        removeScrap(mHandle, location, start, end)
        highlighterPenList = highLighterPenList
    }

    fun modifyScrap(location: String, start: Long, end: Long, type: Int, color: Int) {
        if (mHandle == 0L) {
            return
        }
        modifyScrap(mHandle, location, start, end, type, color)
    }

    fun migrationMemo(location: String, start: Long, end: Long, info_type: Int) {
        if (mHandle == 0L) {
            return
        }
        migrationMemo(mHandle, location, start, end, info_type)
    }

    /**
     * The page-based variants take a page number inside the content. The scroll variants further
     * down take a scroll offset instead. Variants without a location use the current native
     * content.
     */
    fun getSentence(page: Int, start: Long, stripPage: Boolean): SentenceText? {
        if (mHandle == 0L) {
            return null
        }
        return getContentSentencePage(mHandle, content(mHandle), page, start, stripPage)
    }

    fun getSentence(location: String?, page: Int, start: Long, stripPage: Boolean): SentenceText? {
        if (mHandle == 0L) {
            return null
        }
        return getContentSentencePage(mHandle, location, page, start, stripPage)
    }

    fun getSentence(offset: Int, start: Long): SentenceText? {
        if (mHandle == 0L) {
            return null
        }
        return getContentSentenceScroll(mHandle, content(mHandle), offset, start)
    }

    fun getSentence(location: String?, offset: Int, start: Long): SentenceText? {
        if (mHandle == 0L) {
            return null
        }
        return getContentSentenceScroll(mHandle, location, offset, start)
    }

    /**
     * Results are delivered through the callback passed to the native search. stopSearch and
     * clearSearchDatas control the same handle.
     */
    fun search(query: String, searchCtx: SearchContext, callback: SearchResultCallback) {
        if (mHandle == 0L) {
            return
        }
        search(mHandle, query, searchCtx, callback)
    }

    fun stopSearch() {
        if (mHandle == 0L) {
            return
        }
        stopSearch(mHandle)
    }

    fun clearSearchDatas() {
        if (mHandle == 0L) {
            return
        }
        clearSearchData(mHandle)
    }

    /**
     * False only at the very start of the book: at or before the first page, or offset ≥ 0 in
     * scroll view, while the first spine item is showing. Two-page view compares against the
     * Kotlin leftContent copy; the other modes use the native current content. contentList is
     * never empty after a successful container read, because onFinishedReadingContainer throws in
     * that case.
     */
    val isMorePrev: Boolean
        get() {
            if (isTwoPageView) {
                if (leftPage(mHandle) <= 0) {
                    val item = contentList[0]
                    if (item.getHref() == leftContent) {
                        return false
                    }
                }
            } else if (isOnePageView) {
                if (page(mHandle) <= 0) {
                    val content = content(mHandle)
                    val item = contentList[0]
                    if (item.getHref() == content) {
                        return false
                    }
                }
            } else {
                if (offset(mHandle) >= 0) {
                    val content = content(mHandle)
                    val item = contentList[0]
                    if (item.getHref() == content) {
                        return false
                    }
                }
            }
            return true
        }

    /**
     * Two-page view returns false with no right content, true while a later page remains in the
     * right content, and false when the right content is the last spine item. One-page view
     * returns false only on the last page of the last item. Scroll view returns false when isLast
     * is true, or when the bottom is reached in the last item: offset -3000, margin 20 and content
     * height 3010 give 3020 ≥ 3010.
     */
    val isMoreNext: Boolean
        get() {
            if (mSetting.isTwoPageView) {
                if (rightContent(mHandle) == null) {
                    return false
                }
                if (rightPage(mHandle) < pageCount(
                        mHandle,
                        rightContent
                    ) - 1
                ) {
                    return true
                }
                val item = contentList[contentList.size - 1]
                if (item.getHref() == rightContent) {
                    return false
                }
            } else if (mSetting.isOnePageView) {
                if (page(mHandle) >= pageCount(mHandle) - 1) {
                    val item = contentList[contentList.size - 1]
                    if (item.getHref() == leftContent) {
                        return false
                    }
                }
            } else {
                if (isLast) {
                    return false
                }
                if (-offset(mHandle) + mSetting.scrollMargin >= contentHeight(mHandle)) {
                    val item = contentList[contentList.size - 1]
                    if (item.getHref() == leftContent) {
                        return false
                    }
                }
            }
            return true
        }

    /**
     * True when moving back would first need the previous spine item loaded: the position is at
     * the start of its content and that item is not flagged loaded. Two-page view treats leftPage
     * 0 or 1 as the start. With no previous item, the result is false.
     */
    val isPrevLoadingWait: Boolean
        get() {
            if (mSetting.isTwoPageView) {
                if (leftPage(mHandle) > 1) {
                    return false
                }
                val item = findPrevSpine(leftContent)
                    ?: return false
                return !item.isLoaded()
            } else {
                if (page(mHandle) > 0) {
                    return false
                }
                val item = findPrevSpine(leftContent)
                    ?: return false
                return !item.isLoaded()
            }
        }

    /**
     * Item before location. It is null when location is the first item or is not in the list.
     */
    private fun findPrevSpine(location: String?): SpineItem? {
        var previous: SpineItem? = null
        for (item in contentList) {
            if (item.getHref() == location) {
                return previous
            }
            previous = item
        }
        return null
    }

    /**
     * Item after location. It is null when location is the last item or is absent.
     */
    private fun findNextSpine(location: String?): SpineItem? {
        var find = false
        for (item in contentList) {
            if (find) {
                return item
            }
            if (item.getHref() == location) {
                find = true
            }
        }
        return null
    }

    /**
     * Mirrors isPrevLoadingWait for the forward direction. Two-page view counts as waiting within
     * the last two pages of the right content, for example rightPage 8 of 10 pages, when the next
     * item is not loaded. Other modes count as waiting on the last page.
     */
    val isNextLoadingWait: Boolean
        get() {
            if (mSetting.isTwoPageView) {
                if (rightContent(mHandle) == null) {
                    return false
                }
                if (rightPage(mHandle) < pageCount(
                        mHandle,
                        rightContent
                    ) - 2
                ) {
                    return false
                }
                val item = findNextSpine(rightContent)
                    ?: return false
                return !item.isLoaded()
            } else {
                if (page(mHandle) < pageCount(mHandle) - 1) {
                    return false
                }
                val item = findNextSpine(leftContent)
                    ?: return false
                return !item.isLoaded()
            }
        }

    /**
     * Tests only the current content, not the whole book. Scroll view compares the visible bottom
     * with the content height, one-page view compares page with the last index, and two-page view
     * uses the right page of the right content.
     */
    fun hasMorePageInContent(): Boolean {
        if (isScrollView) return -offset(mHandle) + mSetting.scrollMargin < contentHeight(
            mHandle
        )
        if (isOnePageView) return page(mHandle) < pageCount(
            mHandle
        ) - 1
        return if (rightContent(mHandle) == null) false else rightPage(mHandle) < pageCount(
            mHandle,
            rightContent
        ) - 1
    }

    /**
     * isLoadFinished stays false until onChangedPage reports the new page.
     */
    fun nextPage() {
        if (mHandle == 0L) {
            return
        }
        isLoadFinished = false
        nextPage(mHandle)
    }

    fun prevPage() {
        if (mHandle == 0L) {
            return
        }
        isLoadFinished = false
        prevPage(mHandle)
    }

    /**
     * Native code receives the old value minus the new one: moving from 500 to 800 sends -300. If
     * native scrolling refuses, scrollY keeps its old value and false is returned. An unchanged
     * value, or a 0 handle, just stores the value and returns true.
     */
    fun setScrollY(scrollY: Int): Boolean {
        if (mHandle != 0L && this.scrollY != scrollY) {
            isLoadFinished = false
            val offset = this.scrollY - scrollY
            if (!scroll(mHandle, offset)) {
                return false
            }
        }
        this.scrollY = scrollY
        return true
    }

    val isFirst: Boolean
        get() {
            if (isScrollView) return scrollY == 0
            return getPage() == 0
        }

    // 현재읽고 있는 페이지가 마지막 페이지와 같은지 확인한다.
    val isLast: Boolean
        get() {
            // Scroll view needs an exact match, for example scrollY 2980 plus margin 20 equal to a
            // total of 3000. In two-page view a spread with no right page counts as last.
            if (isScrollView) return scrollY + mSetting.scrollMargin == totalContentHeight
            if (isOnePageView) return totalPageNum == totalPageCount - 1
            return if (rightContentName == null) true else totalRightPageNum == totalPageCount - 1
        }

    /**
     * Maps a whole-book page to a spine item and a page within it. With counts 5, 8 and 3, page 9
     * falls in the second item's range 5..12 and becomes its page 4. A page beyond all items loads
     * the first item at page 0. Scroll view turns the in-item page into a point, page times view
     * height.
     */
    fun loadTotalPage(totalPageNum: Int) {
        var location: String? = null
        var page = 0
        for (item in contentList) {
            if (totalPageNum in page..page + item.getPageCount() - 1) {
                location = item.getHref()
                break
            }
            page += item.getPageCount()
        }
        if (location == null) {
            location = contentList[0].getHref()
            isLoadFinished = false
            loadHref = location
            leftContent = null
            rightContent = null
            loadPage(mHandle, location, 0)
            return
        }
        loadHref = location
        leftContent = null
        rightContent = null
        isLoadFinished = location == content(mHandle)
        val currPage = totalPageNum - page
        if (isScrollView) {
            loadPoint(mHandle, location, currPage * mSetting.viewHeight())
            return
        } else {
            loadPage(mHandle, location, currPage)
            return
        }
    }

    /**
     * The same reset pattern is used by loadId and loadSearch: set the target, clear the spread
     * copies, mark finished only when staying in the same content, then ask native code to move.
     */
    fun loadObject(location: String?, index: Long) {
        if (mHandle == 0L) {
            return
        }
        loadHref = location
        leftContent = null
        rightContent = null
        isLoadFinished = location == content(mHandle)
        loadObject(mHandle, location, index)
    }

    fun loadId(location: String?, id: String?) {
        if (mHandle == 0L) {
            return
        }
        loadHref = location
        leftContent = null
        rightContent = null
        isLoadFinished = location == content(mHandle)
        loadId(mHandle, location, id)
    }

    fun loadSearch(location: String?, index: Long, query: String) {
        if (mHandle == 0L) {
            return
        }
        loadHref = location
        leftContent = null
        rightContent = null
        isLoadFinished = location == content(mHandle)
        loadSearch(mHandle, location, index, query)
    }

    /**
     * Removes the fragment and the package root folder, then checks the spine. With rootFile
     * "OEBPS/content.opf", the href "OEBPS/text/ch1.xhtml#p3" becomes "text/ch1.xhtml". A null
     * href is false.
     */
    fun validateHref(_href: String?): Boolean {
        if (_href != null) {
            val location = findHrefToContentName(findContentName(_href))
            for (item in contentList) {
                if (location == item.getHref()) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Only a prefix equal to the root folder is removed, together with one following slash. Any
     * other href is returned unchanged.
     */
    private fun findHrefToContentName(_href: String): String {
        var href = _href
        val rootPath = contentRootPath
        if (rootPath != null && href.startsWith(rootPath)) {
            href = href.substring(rootPath.length)
            if (href.startsWith("/")) {
                href = href.substring(1)
            }
        }
        return href
    }

    /**
     * Text before the first '/' of rootFile, so "OEBPS/content.opf" gives "OEBPS". A rootFile
     * without '/', or no rootFile, gives null, and then no prefix is stripped.
     */
    private val contentRootPath: String?
        get() {
            if (rootFile != null) {
                val index = rootFile!!.indexOf("/")
                if (index != -1) {
                    return rootFile!!.substring(0, index)
                }
            }
            return null
        }

    /**
     * Per-item measurements depend on the font, so they are cleared. The current content is
     * remembered in loadHref so that the relayout returns to it.
     */
    fun changeFont(
        family: String,
        size: String,
        lineHeight: String,
        useCssFontFamily: Boolean,
        useCssFontStyle: Boolean
    ) {
        if (mHandle == 0L) {
            return
        }
        mSetting.familyName = family
        mSetting.fontSize = size
        mSetting.lineHeight = lineHeight
        mSetting.useCssFontFamily = useCssFontFamily
        mSetting.useCssFontStyle = useCssFontStyle
        loadHref = content(mHandle)
        clearPageDatas()
        changeFont(mHandle, family, size, lineHeight, useCssFontFamily, useCssFontStyle)
    }

    /**
     * The settings are updated before setViewRect, so the new width and height from viewRect are
     * what native code receives. Measurements are cleared and scrollY is reset to 0, because both
     * depend on the layout.
     */
    @Synchronized
    fun changeSize(pageView: Int, canvasRect: Rect, viewRect: Rect, centerMargin: Int, scrollMargin: Int) {
        if (mHandle == 0L) {
            return
        }
        isLoadFinished = false
        mSetting.pageView = pageView
        mSetting.centerMargin = centerMargin
        mSetting.scrollMargin = scrollMargin
        loadHref = content(mHandle)
        scrollY = 0
        setViewRect(canvasRect, viewRect)
        clearPageDatas()
        changeSize(
            mHandle,
            mSetting.pageView,
            mSetting.width,
            mSetting.height,
            centerMargin,
            scrollMargin
        )
    }

    /**
     * Keeps the current page view mode and changes only the geometry and margins.
     */
    fun changeSize(canvasRect: Rect, viewRect: Rect, centerMargin: Int, scrollMargin: Int) {
        changeSize(
            mSetting.pageView,
            canvasRect,
            viewRect,
            centerMargin,
            scrollMargin
        )
    }

    fun changeTextColor(color: Int, use: Boolean) {
        if (mHandle == 0L) {
            return
        }
        changeTextColor(mHandle, color, use)
    }

    /**
     * Any non-zero value is sent as 1, so native code only ever sees 0 or 1.
     */
    fun changeTextAlign(_align: Int) {
        if (mHandle == 0L) {
            return
        }
        val align = if (_align == 0) 0 else 1
        changeTextAlign(mHandle, align)
    }

    /**
     * setViewRect runs before the native call so that mSetting holds the new width and height when
     * they are passed on.
     */
    @Synchronized
    fun changeDensity(canvasRect: Rect, viewRect: Rect, density: Float) {
        if (mHandle == 0L) {
            return
        }
        isLoadFinished = false
        setViewRect(canvasRect, viewRect)
        mSetting.density = density
        loadHref = content(mHandle)
        scrollY = 0
        clearPageDatas()
        changeDensity(mHandle, mSetting.width, mSetting.height, density)
    }

    /**
     * Requires a listener; with none set, the !! throws.
     */
    fun changeBookmark() {
        listener!!.reDrawBookmark()
    }

    /**
     * Stored calculation record for the current layout signature. It is null until settingCalcBook
     * runs and is replaced whenever the signature is looked up again.
     */
    private var calcBook: CalcBookDTO? = null
    private var calcCallBack: CallbackIndicator? = null
    /**
     * Stored per-item rows loaded by settingPageCache, or null whenever the calculation has to
     * restart.
     */
    private var pageCache: ArrayList<CalcContentDTO>? = null
    /**
     * Spine items in reading order, rebuilt by onFinishedReadingContainer. A position in this list
     * is the atindex stored in each content row.
     */
    private val contentList = ArrayList<SpineItem>()
    /**
     * Entries are appended by parsingNavTocItem. settingPageCache adds page and height positions
     * to them.
     */
    val toc = ArrayList<EpubTocItem>()

    private var temporaryLoadContent: String? = null
    /**
     * Point inside loadHref reported by onChangedPage, held until calcScrollPoint adds it to
     * scrollY.
     */
    private var point = 0
    private var isPointChanged = false
    /**
     * Loaded contents, most recently used first, with weights from closeUnusedContent. Weight 0
     * marks an entry closed by onClosedContent, which the trimming pass skips.
     */
    private val loadedContentsList = LinkedList<LoadedContent>()

    @Synchronized
    fun setCalcPageCallback(callback: CallbackIndicator?) {
        calcCallBack = callback
    }

    @Synchronized
    fun setScrapInfoCallback(callback: ScrapInfoCallback?) {
        scrapInfoCallback = callback
    }

    val isCalcAllPage: Boolean
        get() {
            if (calcBook != null) {
                return calcBook!!.isComplete_yn
            }
            return false
        }

    /**
     * Builds a signature from size, view mode, the margin for that mode (centre margin, scroll
     * margin or 0), font settings and density. An example is
     * "1080x1800/1m0/Serif/16/1.5/N/Y/2.750000". Locale.US keeps '.' as the decimal mark, so
     * stored keys match on any device. The record is then found by bookNum or by expireCode and
     * fileCode.
     */
    @Synchronized
    @Throws(SQLiteException::class)
    private fun settingCalcBook() {
        val calcType = String.format(
            Locale.US,
            "%dx%d/%dm%d/%s/%s/%s/%s/%s/%f",
            mSetting.width,
            mSetting.height,
            mSetting.pageView,
            if (isTwoPageView) mSetting.centerMargin else if (isScrollView) mSetting.scrollMargin else 0,
            mSetting.familyName,
            mSetting.fontSize,
            mSetting.lineHeight,
            if (mSetting.useCssFontFamily) "Y" else "N",
            if (mSetting.useCssFontStyle) "Y" else "N",
            mSetting.density
        )
        Log.d(TAG, "settingCalcBook:$calcType")
        if (bookNum != null && bookNum != "") {
            calcBook = mylibraryManager.selectCalcBook(bookNum, splitNum, fileType, calcType)
        } else {
            calcBook = mylibraryManager.selectCalcBookI(expireCode, fileCode, fileType, calcType)
        }
        // Four outcomes. A new record is inserted with zeros. A changed spine size resets the
        // totals and calls deleteCalcContent with the id and size - 1. Missing TOC heights mark
        // the record incomplete. Otherwise a complete record loads its cache, passes the per-item
        // data to native code, and updates the listener height.
        if (calcBook == null) {
            calcBook = CalcBookDTO()
            calcBook!!.setBook_num(bookNum)
            calcBook!!.setSplit_num(splitNum)
            calcBook!!.setFile_type(fileType)
            calcBook!!.setCalc_type(calcType)
            calcBook!!.setContent_count(contentList.size)
            calcBook!!.setComplete_yn(0)
            calcBook!!.setPage(0)
            calcBook!!.setHeight(0)
            calcBook!!.setExpire_code(expireCode)
            calcBook!!.setFile_code(fileCode)
            mylibraryManager.insertCalcBook(calcBook)
            pageCache = null
        } else if (calcBook!!.getContent_count() != contentList.size) {
            calcBook!!.setContent_count(contentList.size)
            calcBook!!.setComplete_yn(0)
            calcBook!!.setPage(0)
            calcBook!!.setHeight(0)
            mylibraryManager.updateCalcBook(calcBook)
            mylibraryManager.deleteCalcContent(calcBook!!.getId(), contentList.size - 1)
            pageCache = null
        } else if (!isFinishedCalcTocHeight(calcBook)) {
            calcBook!!.setComplete_yn(0)
            mylibraryManager.updateCalcBook(calcBook)
            pageCache = null
        } else {
            if (calcBook!!.isComplete_yn) {
                settingPageCache() // 내부디비의 페이지 정보를 구조체에 설정
                setNativeCalcData() // 네이티브에 계산기반정보 전달
                listener?.changeTotalHeight(totalContentHeight)
            }
        }
    }

    /**
     * False when no content rows exist or any stored TOC entry has height 0. True otherwise,
     * including when no TOC rows are stored.
     */
    private fun isFinishedCalcTocHeight(calcBook: CalcBookDTO?): Boolean {
        val list = mylibraryManager.selectCalcContentList(calcBook!!.getId())
            ?: return false
        val size = list.size
        for (i in 0 until size) {
            val contentDto = list[i]
            val tocList = mylibraryManager.selectCalcTocList(contentDto.getId())
            if (tocList != null) {
                for (dto in tocList) {
                    if (dto.getHeight() == 0) {
                        return false
                    }
                }
            }
        }
        return true
    }

    /**
     * Copies each stored row into contentList at the same position i, so the rows must not
     * outnumber the spine items. For every TOC entry in that row's href, the fragment's in-item
     * page and height are set, and the running totals before it are added. Returns the book's page
     * count: rows of 5 and 8 pages give 13, and a TOC entry in the second item receives
     * addTotal(5).
     */
    @Throws(SQLiteException::class)
    private fun settingPageCache(): Int {
        pageCache = mylibraryManager.selectCalcContentList(calcBook!!.getId())
        if (pageCache == null) {
            return 0
        }
        var totalPageCount = 0
        var totalHeight = 0
        var i = 0
        val size = pageCache!!.size
        while (i < size) {
            val contentDto = pageCache!![i]
            val item = contentList[i]
            item.setPageCount(contentDto.getPage())
            item.setHeight(contentDto.getHeight())
            val tocList = mylibraryManager.selectCalcTocList(contentDto.getId())
            if (contentDto.getAtindex() >= 0 && contentDto.getAtindex() < contentList.size) {
                contentDto.href = contentList[contentDto.getAtindex()].getHref()
            }
            for (tocItem in toc) {
                val content = findContentName(tocItem.getContent())
                val link = findLink(tocItem.getContent())
                if (contentDto.href != null && contentDto.href == content) {
                    if (link != null && link != "" && tocList != null) {
                        for (tocDto in tocList) {
                            if (link == tocDto.getLink()) {
                                tocItem.setPageIndex(tocDto.getPage())
                                tocItem.setHeightIndex(tocDto.getHeight())
                                break
                            }
                        }
                    }
                    tocItem.addTotal(totalPageCount)
                    tocItem.addTotalHeight(totalHeight)
                }
            }
            totalPageCount += contentDto.getPage()
            if (contentDto.getHeight() > 0) {
                // Items with no height add no margin, matching the incomplete branch of
                // totalContentHeight.
                totalHeight += contentDto.getHeight() + mSetting.scrollMargin
            }
            i++
        }
        return totalPageCount
    }

    /**
     * Finds the spine index of href (contentList.size when absent), stores the page count and
     * height and marks the item loaded. It then inserts the row or, if the page count changed,
     * updates it; an unchanged page count leaves the stored height as it was. After any write, the
     * book totals are re-summed from the database.
     */
    @Synchronized
    @Throws(SQLiteException::class)
    private fun settingCalcContent(href: String?, page: Int, height: Int): CalcContentDTO {
        var isUpdate = false
        var contentIndex = 0
        for (item in contentList) {
            if (href == item.getHref()) {
                item.setPageCount(page)
                item.setHeight(height)
                item.setLoaded(true)
                break
            }
            ++contentIndex
        }
        var contentDto = mylibraryManager.selectCalcContent(calcBook!!.getId(), contentIndex)
        if (contentDto == null) {
            contentDto = CalcContentDTO()
            contentDto.setCalc_id(calcBook!!.getId())
            contentDto.setAtindex(contentIndex)
            contentDto.setPage(page)
            contentDto.setHeight(height)
            mylibraryManager.insertCalcContent(contentDto)
            isUpdate = true
        } else if (contentDto.getPage() != page) {
            contentDto.setPage(page)
            contentDto.setHeight(height)
            mylibraryManager.updateCalcContent(contentDto)
            isUpdate = true
        }
        contentDto.href = href
        if (isUpdate) {
            calcBook!!.setPage(mylibraryManager.sumCalcPage(calcBook!!.getId()))
            calcBook!!.setHeight(mylibraryManager.sumCalcHeight(calcBook!!.getId()))
            mylibraryManager.updateCalcBook(calcBook)
        }
        return contentDto
    }

    @Throws(SQLiteException::class)
    private fun settingCalcContent(dto: CalcContentDTO?) {
        mylibraryManager.updateCalcContent(dto)
    }

    /**
     * The record counts as complete only when the number of stored rows equals the content count
     * fixed in settingCalcBook.
     */
    @Synchronized
    @Throws(SQLiteException::class)
    private fun settingAllCalc() {
        val calcTotalPage: Int = settingPageCache()
        if (pageCache != null) {
            if (pageCache!!.size == calcBook!!.getContent_count()) {
                calcBook!!.setComplete_yn(1)
            } else {
                calcBook!!.setComplete_yn(0)
            }
        } else {
            calcBook!!.setComplete_yn(0)
        }
        calcBook!!.setPage(calcTotalPage)
        calcBook!!.setHeight(mylibraryManager.sumCalcHeight(calcBook!!.getId()))
        mylibraryManager.updateCalcBook(calcBook)
    }

    /**
     * Measures each TOC fragment in this content by id, as a page and as a point, and stores both.
     * A failure on one entry is swallowed, so the other entries are still stored.
     */
    private fun findTocPageInfo(dto: CalcContentDTO) {
        for (tocItem in toc) {
            val content = findContentName(tocItem.getContent())
            val link = findLink(tocItem.getContent())
            if (dto.href != null && dto.href == content && link != null && link != "") {
                try {
                    val page = getPage(content, link)
                    val height = getPoint(content, link)
                    settingCalcToc(dto.getId(), link, page, height)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Inserts a new row, or updates an existing one only when the page or the height differs.
     */
    private fun settingCalcToc(content_id: Long, link: String, page: Int, height: Int) {
        var tocDto = mylibraryManager.selectCalcToc(content_id, link)
        if (tocDto == null) {
            tocDto = CalcTocDTO()
            tocDto.setContent_id(content_id)
            tocDto.setLink(link)
            tocDto.setPage(page)
            tocDto.setHeight(height)
            mylibraryManager.insertCalcToc(tocDto)
            return
        } else if (tocDto.getPage() != page || tocDto.getHeight() != height) {
            tocDto.setPage(page)
            tocDto.setHeight(height)
            mylibraryManager.updateCalcToc(tocDto)
        }
    }

    /**
     * Passes every spine item, with the page count and height cached on it, to the native engine.
     */
    private fun setNativeCalcData() {
        Log.d(TAG, "setNativeCalcData")
        setCalcData(mHandle, contentList.toTypedArray())
    }

    private fun catchedNativeThrowale(t: Throwable) {
        if (listener != null) {
            listener!!.occurredException(t)
        }
    }

    @Throws(IOException::class)
    private fun onFinishedReadingContainer(
        rootFile: String?,
        metaData: PublicationMetaData?,
        spine: Spine?,
        navMap: NavMap?
    ) {
        // Replaces the book structure from the reader. An empty spine throws IOException, so later
        // code may index contentList[0].
        this.rootFile = rootFile
        publicationMetaData = metaData
        this.spine = spine
        this.navMap = navMap
        contentList.clear()
        for (itemRef in spine!!.getDatas()) {
            contentList.add(SpineItem(itemRef))
        }
        if (contentList.isEmpty()) {
            throw IOException("목차 정보가 없습니다.")
        }
        // The start item is chosen next. A requested loadHref picks the matching item, or the
        // first when none matches, and clears isFirstOpen. A first open starts at the first item.
        // Otherwise calculation starts, the first item is measured, and the second item is used
        // when the first has at most one page or fails to load. A single-item spine stays on item
        // 0.
        parsingNavTocItem()
        var item: SpineItem? = null
        if (loadHref != null) {
            item = null
            for (spineItem in contentList) {
                if (spineItem.getHref() == loadHref) {
                    item = spineItem
                    break
                }
            }
            isFirstOpen = false
            if (item == null) {
                item = contentList[0]
            }
        } else {
            if (isFirstOpen) {
                item = contentList[0]
            } else {
                item = contentList[0]
                onStartCalculation()
                if (loadConent(item.getHref())) {
                    if (getPageCount(item.getHref()) <= 1) {
                        item = contentList[if (contentList.size <= 1) 0 else 1]
                    }
                } else {
                    item = contentList[if (contentList.size <= 1) 0 else 1]
                }
            }
        }
        if (item != null) {
            isLoadFinished = false
            loadHref = item.getHref()
            loadObject(mHandle, item.getHref(), loadIndex)
        }
    }

    /**
     * Appends one entry per nav map item with its depth and does not clear toc first. An item
     * without a nav point fails on the !!.
     */
    private fun parsingNavTocItem() {
        val navMap = this.navMap
        if (navMap != null) {
            val datas: List<NavMapItem> = navMap.getDatas()
            val size = datas.size
            for (i in 0 until size) {
                toc.add(EpubTocItem(datas.get(i).getDepth(), datas.get(i).getNavPoint()!!))
            }
        }
    }

    /**
     * Loads or creates the calculation record. Returns false only when the stored calculation for
     * this layout is already complete.
     */
    private fun onStartCalculation(): Boolean {
        settingCalcBook()
        if (calcBook != null) {
            if (calcBook!!.isComplete_yn) {
                Log.d(TAG, "onStartCalculation:false")
                return false
            }
        }
        Log.d(TAG, "onStartCalculation true")
        return true
    }

    /**
     * In scroll view the native page count is replaced by the height divided by the view height,
     * rounded up: 2500 with 1000 gives 3. The steps then run in order: store the item, store TOC
     * positions, update the indicator and listener, fold in any pending scroll point, trim loaded
     * contents with flag -1 (never 0), and recalculate scrap pages.
     */
    private fun onFinishedLoading(location: String?, _pageCount: Int, height: Int) {
        var pageCount = _pageCount
        addUsedContent(location)
        if (isScrollView) {
            pageCount =
                height / mSetting.viewHeight() + if (height % mSetting.viewHeight() > 0) 1 else 0
        }
        Log.d(
            TAG,
            "onFinishedLoading location:" + location + ",pageCount:" + pageCount + ",height:" + height
        )
        val dto = settingCalcContent(location, pageCount, height)
        findTocPageInfo(dto)
        pageCountChanged(totalPageCount)

        if (listener != null) {
            listener!!.changeTotalHeight(totalContentHeight)
            listener!!.changeAddInfoView(false)
        }
        calcScrollPoint()

        closeUnusedContent(-1)

        calcScrapPage(location)
    }

    /**
     * Runs only after the whole book is calculated. Each stored scrap gets a page inside this
     * content. Scroll view divides its point by the viewRect height, rounding up, so point 2100
     * with 1000 gives 3. Results go to the scrap callback.
     */
    fun calcScrapPage(location: String?) {
        var scrapList: ArrayList<ReadInfoDTO>? = null
        if (isCalcAllPage) {
            if (bookNum != null && bookNum != "") scrapList =
                BookPlayer.getInstance().myLibraryManager!!
                    .selectScrapList(bookNum, splitNum, fileType, location) else scrapList =
                BookPlayer.getInstance().myLibraryManager!!
                    .selectScrapListI(expireCode, fileCode, fileType, location)
            if (scrapList != null) {
                for (dto in scrapList) {
                    var page = 0
                    if (isScrollView) {
                        val height: Int = getPoint(location, dto.mark_position)
                        val viewHeight = viewRect!!.height()
                        page =
                            height / viewHeight + if (height % viewHeight > 0) 1 else 0
                    } else {
                        page = getPage(location, dto.mark_position)
                    }
                    dto.page_num = page
                }
                calcScrapPageFinished(location, scrapList)
            }
        }
    }

    /**
     * Adds the heights and margins of the items before loadHref to the pending point: items of
     * 1000 and 2000 with margin 20 and point 300 give 3340. It acts only after onChangedPage
     * flagged a point, and then clears loadHref and the point so the jump is applied once.
     */
    @Synchronized
    private fun calcScrollPoint() {
        if (loadHref == null) {
            return
        }
        var height = 0
        for (item in contentList) {
            if (item.getHref() == loadHref) {
                break
            }
            if (item.getHeight() > 0) {
                height += item.getHeight() + mSetting.scrollMargin
            }
        }
        if (isPointChanged) {
            scrollY = height + point
            listener?.setScrollPoint(scrollY)
            isPointChanged = false
            loadHref = null
            point = 0
        }
    }

    /**
     * Reports the new total to the calculation indicator, when one is set, as its second argument.
     */
    private fun pageCountChanged(i: Int) {
        calcCallBack?.setIndicator(0, i.toLong())
    }

    private fun calcTotalPageFinished() {
        scrapInfoCallback?.onFinishedCalcTotalPage()
    }

    private fun calcScrapPageFinished(location: String?, scrapList: ArrayList<ReadInfoDTO>) {
        scrapInfoCallback?.onFinishedCalcScrapPage(location, scrapList)
    }

    /**
     * Final pass after all items are measured: mark the record complete, store totals, then notify
     * the indicator, listener and scrap callback.
     */
    private fun onFinishedCalculation(pageCount: Int, viewHeight: Int) {
        Log.d(TAG, "onFinishedCalculation:$pageCount,$viewHeight")
        settingAllCalc()
        pageCountChanged(totalPageCount)

        if (listener != null) {
            listener!!.changeTotalHeight(totalContentHeight)
            listener!!.changeAddInfoView(false)
        }
        calcTotalPageFinished()
    }

    /**
     * A page in the awaited content records its height as the pending point. The point and the
     * scroll update share one lock with calcScrollPoint. Outside two-page view, leftContent always
     * follows the location. In a spread, flag 0 updates the left copy and any other flag updates
     * the right one.
     */
    private fun onChangedPage(
        location: String?,
        page: Int,
        height: Int,
        leftOrRightFlag: Int
    ) {
        // 네이티브로 부터 페이지 변경확인
        isLoadFinished = true
        synchronized(this) {
            if (location == loadHref) {
                point = height
                isPointChanged = true
            }
            calcScrollPoint()
        }
        if (!mSetting.isTwoPageView) {
            if (leftContent == null) {
                leftContent = location
            } else if (location != leftContent) {
                leftContent = location
            }
        } else if (leftOrRightFlag == 0) {
            if (location != leftContent) {
                leftContent = location
            }
        } else {
            if (location != rightContent) {
                rightContent = location
            }
        }
        if (listener != null) {
            listener!!.changedPage(location, page, height, leftOrRightFlag)
        }
        closeUnusedContent(leftOrRightFlag)
    }

    private fun onClosedContent(location: String?) {
        // 닫혀진 컨텐츠는 로딩상태를 해제한다.
        for (item in contentList) {
            if (item.getHref() == location) {
                item.setLoaded(false)
                break
            }
        }

        // 오픈된 컨텐츠를 닫아서 사용가능한 메모리를 확보하였기 때문에
        // 하나의 오픈컨텐츠 리스트에서는 비사용영역으로 지정한다.
        // 더이상 닫지 않습니다.
        val len = loadedContentsList.size
        // The entry stays in the list with weight 0, so trimming skips it until addUsedContent
        // moves it to the front again with weight 1.
        for (index in 0 until len) {
            val item = loadedContentsList[index]
            if (item.name == location) {
                item.weight = 0
                break
            }
        }
    }

    /**
     * Move-to-front. An unknown content is added first with weight 1. A known one elsewhere is
     * moved to the front with weight 1. One already first keeps its current weight.
     */
    @Synchronized
    private fun addUsedContent(content: String?) {
        var findIndex = -1
        val len = loadedContentsList.size
        for (index in 0 until len) {
            val item = loadedContentsList[index]
            if (item.name == content) {
                findIndex = index
                break
            }
        }
        if (findIndex == -1) {
            loadedContentsList.addFirst(LoadedContent(content, 1))
        } else {
            if (findIndex != 0) {
                val item = loadedContentsList.removeAt(findIndex)
                item.weight = 1
                loadedContentsList.addFirst(item)
            }
        }
    }

    /**
     * Ranks each open entry: the awaited content gets 12, left 11, right 10, the previous item 9,
     * the next item 8, the last queried content 5 and any other 1. The previous item is found from
     * the left content, or from loadHref when left is unknown. The next item is found from the
     * right content; in a spread it is also found from the left on flag 0, or from loadHref when
     * both are unknown.
     */
    @Synchronized
    private fun closeUnusedContent(leftOrRightFlag: Int) {
        var prevSpine: SpineItem? = null
        var nextSpine: SpineItem? = null
        if (leftContent != null) {
            prevSpine = findPrevSpine(leftContent)
            if (isTwoPageView && leftOrRightFlag == 0) {
                nextSpine = findNextSpine(leftContent)
            }
        }
        if (rightContent != null) {
            nextSpine = findNextSpine(rightContent)
        }
        if (leftContent == null && prevSpine == null && loadHref != null) {
            prevSpine = findPrevSpine(loadHref)
        }
        if (isTwoPageView && rightContent == null && nextSpine == null && loadHref != null) {
            nextSpine = findNextSpine(loadHref)
        }
        val len = loadedContentsList.size
        var item: LoadedContent
        for (index in 0 until len) {
            item = loadedContentsList[index]
            if (item.weight <= 0) {
                continue
            }
            if (item.name == loadHref) {
                item.weight = 12
            } else if (item.name == leftContent) {
                item.weight = 11
            } else if (item.name == rightContent) {
                item.weight = 10
            } else if (prevSpine != null && item.name == prevSpine.getHref()) {
                item.weight = 9
            } else if (nextSpine != null && item.name == nextSpine.getHref()) {
                item.weight = 8
            } else if (item.name == temporaryLoadContent) {
                item.weight = 5
            } else {
                item.weight = 1
            }
        }
        // 가중치 1인 컨텐츠 중 첫 번째만 남기고 나머지는 닫는다.
        var needClosed = false
        var item2: LoadedContent
        // Example: with list [A(left), B, C, D] and B, C, D at weight 1, B stays and C and D are
        // closed. Entries with weight 0 match neither branch and are ignored.
        for (index in 0 until len) {
            item2 = loadedContentsList[index]
            if (item2.weight >= 5) {
                continue
            }
            if (!needClosed && item2.weight == 1) {
                needClosed = true
            } else if (needClosed && item2.weight == 1) {
                closeContent(mHandle, item2.name)
            }
        }
    }

    /**
     * Forwards a redraw request to the listener when one is set.
     */
    private fun onInvalidate() {
        listener?.needsInvalidate()
    }

    private val drawMemoList = ArrayList<DrawMemo>()
    /**
     * Collects the rectangle of each selection drawn in the current frame. draw clears the list
     * before the native draw, so it holds only this frame's selections for drawMemoBtn.
     */
    private fun onDrawSelectionStop(rect: Rect, content: String, start: Long, end: Long) {
        val memo = DrawMemo(content, start, end, rect)
        drawMemoList.add(memo)
    }

    @Synchronized
    private fun clearPageDatas() {
        for (item in contentList) {
            item.setPageCount(0)
            item.setHeight(0)
            item.setLoaded(false)
        }
    }

    /**
     * Weight 0 means closed; weights of 5 and above are protected in closeUnusedContent.
     */
    private inner class LoadedContent(var name: String?, var weight: Int)

    /**
     * Buffer used by the latest draw. draw flips it between the two buffered bitmaps.
     */
    private var mDrawBuffer0: Bitmap? = null
    private var mBufferedBitmap0: Bitmap? = null
    private var mBufferedBitmap1: Bitmap? = null
    private val mScrollLock: Any = Any()


    private val mylibraryManager: MyLibraryManager

    /**
     * Needs BookPlayer to hold a MyLibraryManager already; otherwise the !! throws during
     * construction.
     */
    init {
        val myaction = BookPlayer.getInstance()
        mylibraryManager = myaction.myLibraryManager!!
    }

    /**
     * Alternates between the two buffers on each draw, and clears the one in use to the background
     * colour. The object lock, which setViewRect also holds, covers the buffer use through the
     * final bitmap copy, so setViewRect cannot recycle a buffer while it is in use.
     */
    override fun draw(canvas: Canvas) {
        synchronized(this) {
            mDrawBuffer0 =
                if (mDrawBuffer0 == mBufferedBitmap0) mBufferedBitmap1 else mBufferedBitmap0
            if (mDrawBuffer0 == null) return
            val drawCanvas = Canvas(mDrawBuffer0!!)
            val pref = BookPlayer.getInstance().preference!!
            drawCanvas.drawColor(pref.getBackgroundColor())
            drawMemoList.clear()
            draw(
                mHandle,
                mDrawBuffer0,
                viewRect!!.left.toFloat(),
                viewRect!!.top.toFloat(),
                viewRect!!.width().toFloat(),
                viewRect!!.height().toFloat()
            )
            // Drawn at 0,0 because both buffers were created at canvas size in setViewRect.
            canvas.drawBitmap(mDrawBuffer0!!, 0f, 0f, null)
        }
        // Drawn outside the lock, straight onto the canvas over the copied page, using the
        // selections collected during the native draw.
        drawMemoBtn(canvas)
    }

    fun setMemoBtn(memoBtn: Drawable?) {
        this.memoBtn = memoBtn
    }

    /**
     * Queries the database on every read, by bookNum when it is set and otherwise by expireCode
     * and fileCode.
     */
    private val highLighterPenList: ArrayList<ReadInfoDTO>?
        get() {
            return if (bookNum != null && !bookNum!!.isEmpty()) mylibraryManager.selectHighlighterPenList(
                bookNum,
                splitNum,
                fileType
            ) else mylibraryManager.selectHighlighterPenListI(expireCode, fileCode, fileType)
        }

    fun updateHighlighterPenList() {
        highlighterPenList = highLighterPenList
    }

    /**
     * For each selection drawn this frame that matches a stored record with info_type 3 and the
     * same start and end, the drawable is centred on the selection's bottom-right corner. A 40x40
     * icon with right 500 and bottom 300 gets bounds (480, 280, 520, 320).
     */
    private fun drawMemoBtn(canvas: Canvas) {
        if (memoBtn == null) return
        if (highlighterPenList == null || highlighterPenList!!.isEmpty()) return
        if (drawMemoList.isEmpty()) return
        val width = memoBtn!!.getMinimumWidth()
        val height = memoBtn!!.getMinimumHeight()
        val rect = Rect(0, 0, width, height)
        for (drawMemoItem in drawMemoList) {
            for (infoItem in highlighterPenList!!) {
                if (infoItem.info_type == 3
                    && drawMemoItem.getStart() == infoItem.mark_position.toInt()
                    && drawMemoItem.getEnd() == infoItem.mark_position_end.toInt()
                ) {
                    val dirty = Rect(rect)
                    dirty.offset(
                        drawMemoItem.getRect().right - rect.width() / 2,
                        drawMemoItem.getRect().bottom - rect.height() / 2
                    )
                    memoBtn!!.bounds = dirty
                    memoBtn!!.draw(canvas)
                }
            }
        }
    }

    fun setSurfaceResources(startCurosr: Bitmap, endCursor: Bitmap, memoIcon: Bitmap) {
        if (mHandle == 0L) {
            return
        }
        setSurfaceResources(mHandle, startCurosr, endCursor, memoIcon)
    }

    /**
     * The Rect is passed as left, top, width and height, not as right and bottom edges.
     */
    fun setSelectionRect(rect: Rect, color: Int) {
        if (mHandle == 0L) {
            return
        }
        setSelectionRect(mHandle, rect.left, rect.top, rect.width(), rect.height(), color)
    }

    /**
     * Same left, top, width and height conversion; the flag says which end of the selection the
     * cursor belongs to.
     */
    fun setSelectionCursorRect(starOrEndFlag: Int, rect: Rect) {
        if (mHandle == 0L) {
            return
        }
        setSelectionCursorRect(
            mHandle,
            starOrEndFlag,
            rect.left,
            rect.top,
            rect.width(),
            rect.height()
        )
    }

    fun setSelectionBarRect(starOrEndFlag: Int, rect: Rect, color: Int) {
        if (mHandle == 0L) {
            return
        }
        setSelectionBarRect(
            mHandle,
            starOrEndFlag,
            rect.left,
            rect.top,
            rect.width(),
            rect.height(),
            color
        )
    }

    /**
     * Lets SurfaceRenderer users reach the same handle; it is 0 after close.
     */
    override fun nativeHandle(): Long {
        return mHandle
    }

    /**
     * Renders the current view straight into the caller's bitmap. It does not clear that bitmap or
     * touch the double buffers, and viewRect must already be set.
     */
    fun captureView(bitmap: Bitmap?) {
        draw(
            mHandle,
            bitmap,
            viewRect!!.left.toFloat(),
            viewRect!!.top.toFloat(),
            viewRect!!.width().toFloat(),
            viewRect!!.height().toFloat()
        )
    }

    fun getLineObjectCount(point: Point): Long {
        if (mHandle == 0L) {
            return 0
        }
        return getLineObjectCount(mHandle, point)
    }

    fun getObjectRect(content: String, objectIndex: Long): Rect? {
        if (mHandle == 0L) {
            return null
        }
        return getObjectRect(mHandle, content, objectIndex)
    }

    fun getObjectRectInPage(content: String, page: Int, objectIndex: Long): Rect? {
        if (mHandle == 0L) {
            return null
        }
        return getObjectRectInPage(mHandle, content, page, objectIndex)
    }

    /**
     * These queries all answer 0, null or false once the handle is 0, and otherwise defer to the
     * native layout for the given point.
     */
    fun hasNextObjectOnView(point: Point): Boolean {
        if (mHandle == 0L) {
            return false
        }
        return hasNextObjectOnView(mHandle, point)
    }

    fun isLastLineInContent(point: Point): Boolean {
        if (mHandle == 0L) {
            return false
        }
        return isLastLineInContent(mHandle, point)
    }

    fun hasNextObjectInContent(point: Point): Boolean {
        if (mHandle == 0L) {
            return false
        }
        return hasNextObjectInContent(mHandle, point)
    }

    fun isFirstLineInContent(point: Point): Boolean {
        if (mHandle == 0L) {
            return false
        }
        return isFirstLineInContent(mHandle, point)
    }

    fun hasPreviousObjectInContent(point: Point): Boolean {
        if (mHandle == 0L) {
            return false
        }
        return hasPreviousObjectInContent(mHandle, point)
    }

    /**
     * Records whether native code claimed the touch. With a 0 handle, the previous value is
     * returned unchanged.
     */
    fun touchDown(pos: Point): Boolean {
        if (mHandle != 0L) {
            isMediaTouched = touchDown(mHandle, pos)
        }
        return isMediaTouched
    }

    fun touchMove(pos: Point) {
        if (mHandle != 0L) {
            touchMove(mHandle, pos)
        }
    }

    /**
     * The flag is cleared even when no handle exists, so a stale touch never survives a touchUp.
     */
    fun touchUp(pos: Point) {
        if (mHandle != 0L) {
            touchUp(mHandle, pos)
        }
        isMediaTouched = false
    }

    fun touchCancelled(pos: Point) {
        isMediaTouched = false
        if (mHandle != 0L) {
            touchCancelled(mHandle, pos)
        }
    }

    /**
     * Always reports that media may start; the pause and stop handlers below do nothing.
     */
    private fun onStartMedia(content: String?, src: String?, rect: Rect?): Boolean {
        return true
    }

    private fun onPauseMedia(content: String?, src: String?, rect: Rect?) {
    }

    private fun onStopMedia(content: String?, src: String?, rect: Rect?) {
    }

    fun changedMediaVolume(content: String?, src: String?, volume: Float) {
    }

    fun changedMediaProgress(content: String?, src: String?, progress: Float) {
    }

    fun stoppedMedia(content: String?, src: String?) {
    }

    fun openFootnote() {
        if (mHandle != 0L) {
            openFootnote(mHandle)
        }
    }

    fun closeFootnote() {
        if (mHandle != 0L) {
            closeFootnote(mHandle)
        }
    }

    /**
     * False once the handle is 0.
     */
    val isOpendFootnote: Boolean
        get() {
            if (mHandle != 0L) {
                return isOpendFootnote(mHandle)
            }
            return false
        }

    /**
     * Native entry points. Every one except newHandle takes as its first argument the handle that
     * newHandle returned.
     */
    private external fun newHandle(setting: EpubSetting?, assetManger: AssetManager?): Long

    private external fun clearSearchData(handle: Long)

    private external fun closeHandle(handle: Long)

    private external fun errorMessage(handle: Long): String?

    private external fun errorCode(handle: Long): Int

    private external fun clearSelection(handle: Long)

    private external fun content(handle: Long): String?

    private external fun draw(
        handle: Long,
        bitmap: Bitmap?,
        left: Float,
        top: Float,
        width: Float,
        height: Float
    )

    private external fun leftContent(handle: Long): String?

    private external fun contentHeight(handle: Long): Int

    private external fun pageCount(handle: Long): Int

    private external fun leftPage(handle: Long): Int

    private external fun page(handle: Long): Int

    private external fun point(handle: Long): Int

    private external fun totalPage(handle: Long): Int

    private external fun totalRightPage(handle: Long): Int

    private external fun totalLeftPage(handle: Long): Int

    private external fun rightContent(handle: Long): String?

    private external fun rightPage(handle: Long): Int

    private external fun selectionText(
        handle: Long,
        location: String?,
        start: Long,
        end: Long
    ): String?

    private external fun objectText(
        handle: Long,
        content: String?,
        start: Long,
        end: Long
    ): String?

    private external fun selectionTextWithTag(
        handle: Long,
        location: String?,
        start: Long,
        end: Long
    ): String?

    @Throws(OutOfMemoryError::class, IOException::class)
    private external fun openEpubFile(handle: Long, path: String?): Boolean

    @Throws(OutOfMemoryError::class, IOException::class)
    private external fun openKpubFile(handle: Long, certPath: String?): Boolean

    /**
     * Receives the book path, the certificate path and a device key from which openBpubFile has
     * already removed dashes.
     */
    @Throws(OutOfMemoryError::class, IOException::class)
    private external fun openBpubFile(
        handle: Long,
        path: String?,
        certPath: String?,
        deviceKey: String?
    ): Boolean

    @Throws(OutOfMemoryError::class, IOException::class)
    private external fun readCertFile(handle: Long, certPath: String?): Boolean

    private external fun getCertMeta(handle: Long, key: String?): String?

    private external fun getCertBookNum(handle: Long): String?

    private external fun getCertUserNum(handle: Long): String?

    @Throws(OutOfMemoryError::class)
    private external fun setKpcMemorySize(handle: Long, size: Long): Boolean

    /**
     * Copies length bytes from offset into the memory reserved by setKpcMemorySize, in the order
     * the chunks arrive.
     */
    private external fun writeKpcData(handle: Long, buff: ByteArray?, offset: Int, length: Int)

    @Throws(OutOfMemoryError::class, IOException::class)
    private external fun openXHtmlFile(handle: Long, path: String?): Boolean

    private external fun contentHeight(handle: Long, content: String?): Int

    private external fun pageCount(handle: Long, content: String?): Int

    private external fun pageToPoint(handle: Long, page: Int): Int

    private external fun pointToPage(handle: Long, point: Int): Int

    private external fun getObjectIndex(handle: Long): Long

    private external fun getObjectIndex(handle: Long, location: String?, page: Int): Long

    private external fun getObjectIndex(handle: Long, location: String?, point: Point?): Long

    private external fun getObjectCount(handle: Long): Long

    private external fun getObjectCount(handle: Long, location: String?, page: Int): Long

    private external fun getObjectInfo(handle: Long, cursor: Point?, isFindNearest: Boolean): ObjectInfo?

    private external fun getObjectInfo2(handle: Long, cursor: Point?, isFindNearest: Boolean): ObjectInfo?

    private external fun getLineObjectCount(handle: Long, point: Point?): Long

    private external fun getObjectRect(
        handle: Long,
        content: String?,
        objectIndex: Long
    ): Rect?

    private external fun getObjectRectInPage(
        handle: Long,
        content: String?,
        page: Int,
        objectIndex: Long
    ): Rect?

    private external fun hasNextObjectOnView(handle: Long, point: Point?): Boolean

    private external fun hasPreviousObjectInContent(handle: Long, point: Point?): Boolean

    private external fun hasNextObjectInContent(handle: Long, point: Point?): Boolean

    private external fun isLastLineInContent(handle: Long, point: Point?): Boolean

    private external fun isFirstLineInContent(handle: Long, point: Point?): Boolean

    private external fun point(handle: Long, content: String?, objectIndex: Long): Int

    private external fun point(handle: Long, content: String?, id: String?): Int

    /**
     * A false return makes setScrollY keep its previous scrollY.
     */
    private external fun scroll(handle: Long, offset: Int): Boolean

    private external fun offset(handle: Long): Int

    private external fun prevPage(handle: Long)

    private external fun nextPage(handle: Long)

    private external fun loadContent(handle: Long, content: String?): Boolean

    private external fun loadPage(handle: Long, content: String?, page: Int)

    private external fun loadPoint(handle: Long, content: String?, point: Int)

    private external fun loadId(handle: Long, content: String?, id: String?)

    private external fun loadSearch(handle: Long, content: String?, index: Long, query: String?)

    private external fun loadObject(handle: Long, content: String?, index: Long)

    private external fun getPage(handle: Long, content: String?, objectIndex: Long): Int

    private external fun getPage(handle: Long, content: String?, id: String?): Int

    private external fun totalContentHeight(handle: Long): Long

    private external fun totalPageCount(handle: Long): Int

    private external fun drawPage(
        handle: Long,
        content: String?,
        page: Int,
        bitmap: Bitmap?,
        destLeft: Float,
        destTop: Float,
        destWidth: Float,
        destHeight: Float
    )

    private external fun drawOffest(
        handle: Long,
        content: String?,
        offset: Int,
        bitmap: Bitmap?,
        destLeft: Float,
        destTop: Float,
        destWidth: Float,
        destHeight: Float
    )

    /**
     * Called only from closeUnusedContent for surplus entries of weight 1.
     */
    private external fun closeContent(handle: Long, content: String?)

    private external fun getImage(handle: Long, key: String?): ByteArray?

    private external fun readContent(handle: Long, content: String?)

    private external fun drawSelection(
        handle: Long,
        content: String?,
        start: Long,
        end: Long,
        type: Int,
        color: Int,
        callInvalidte: Boolean
    )

    private external fun addScrap(
        handle: Long,
        content: String?,
        start: Long,
        end: Long,
        info_type: Int,
        type: Int,
        color: Int
    )

    private external fun removeScrap(handle: Long, content: String?, start: Long, end: Long)
    private external fun modifyScrap(
        handle: Long,
        content: String?,
        start: Long,
        end: Long,
        type: Int,
        color: Int
    )

    private external fun migrationMemo(
        handle: Long,
        content: String?,
        start: Long,
        end: Long,
        info_type: Int
    )

    private external fun getContentSentencePage(
        handle: Long,
        content: String?,
        page: Int,
        cpStart: Long,
        stripPage: Boolean
    ): SentenceText?

    private external fun getContentSentenceScroll(
        handle: Long,
        content: String?,
        offset: Int,
        cpStart: Long
    ): SentenceText?

    private external fun search(
        handle: Long,
        query: String?,
        opt: SearchContext?,
        callback: SearchResultCallback?
    )

    private external fun stopSearch(handle: Long)

    private external fun changeFont(
        handle: Long,
        family: String?,
        size: String?,
        lineHeight: String?,
        useCssFamily: Boolean,
        userCssStyle: Boolean
    )

    private external fun changeFontFamily(handle: Long, family: String?)

    private external fun changeFontSize(handle: Long, size: String?)

    private external fun changeLineHeight(handle: Long, lineHeight: String?)

    private external fun changeUseCssFontFamily(handle: Long, use: Boolean)

    private external fun changeUseCssFontStyle(handle: Long, use: Boolean)

    private external fun changeOnePageView(handle: Long)

    private external fun changeTwoPageView(handle: Long)

    private external fun changeScrollView(handle: Long)

    private external fun changeSize(
        handle: Long,
        pageView: Int,
        width: Int,
        height: Int,
        centerMargin: Int,
        scrollMargin: Int
    )

    private external fun setSelectionRect(
        handle: Long,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        color: Int
    )

    private external fun setSelectionCursorRect(
        handle: Long,
        starOrEndFlag: Int,
        left: Int,
        top: Int,
        width: Int,
        height: Int
    )

    private external fun setSelectionBarRect(
        handle: Long,
        starOrEndFlag: Int,
        left: Int,
        top: Int,
        width: Int,
        height: Int,
        color: Int
    )

    private external fun changeTextColor(handle: Long, color: Int, use: Boolean)

    private external fun changeTextAlign(handle: Long, align: Int)

    private external fun changeDensity(handle: Long, width: Int, height: Int, density: Float)

    private external fun touchDown(handle: Long, point: Point): Boolean

    private external fun touchCancelled(handle: Long, point: Point)

    private external fun touchUp(handle: Long, point: Point)

    private external fun touchMove(handle: Long, point: Point)

    private external fun openFootnote(handle: Long)

    private external fun closeFootnote(handle: Long)

    private external fun isOpendFootnote(handle: Long): Boolean

    // notify methods

    private fun onFinishedReadingContainer4Xhtml() {
    }

    private fun onStartLayout(location: String?) {
    }

    private external fun setSurfaceResources(
        handle: Long,
        startCurosr: Bitmap,
        endCursor: Bitmap,
        memoIcon: Bitmap
    )

    /**
     * Receives the spine items with the page counts and heights that settingPageCache copied onto
     * them.
     */
    private external fun setCalcData(handle: Long, listArray: Array<SpineItem>)

    private external fun isCalcAll(handle: Long): Boolean

    private fun onChangeMediaVolume(content: String?, src: String?, volume: Float) {
    }

    private fun onChangeMediaProgress(content: String?, src: String?, progress: Float) {
    }

    private external fun changedMediaVolume(
        handle: Long,
        content: String?,
        src: String?,
        volume: Float
    )

    private external fun changedMediaProgress(
        handle: Long,
        content: String?,
        src: String?,
        progress: Float
    )

    private external fun stoppedMedia(handle: Long, content: String?, src: String?)

    @Throws(IOException::class)
    private external fun loadFont(handle: Long, key: String, path: String)
}
