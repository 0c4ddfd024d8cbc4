/*
 * Opens a DRM-protected PDF through a native handle, keeps the current page's geometry, and
 * renders pages and thumbnails into bitmaps. The constructor allocates the handle, reads the file
 * format from the path and looks for a certificate file beside the data file; openBook then
 * certifies once, counts pages, builds the table of contents and loads the start page. Page moves
 * update pageNum, recompute sizes in loadPdfPage, and drawPage renders into one of two alternating
 * bitmaps. Thumbnails come from a separately supplied Document and get a blurred black shadow. UI
 * actions are forwarded to a PdfChangedListener, and close frees the native handle.
 */
package com.melveto.pdfreader

import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.MaskFilter
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.PorterDuff
import android.graphics.Rect
import android.os.Bundle

import com.melveto.epubreader.DrmException
import com.melveto.epubreader.ExpireException
import com.melveto.epubreader.SearchResultCallback
import com.melveto.mylibrary.FileFormat
import com.melveto.pdf.OutLine
import com.melveto.pdf.OutLineItem
import com.markany.XSyncManager
import com.markany.drm.xsync.DRMFile
import com.markany.drm.xsync.ErrorCode
import com.markany.drm.xsync.LicenseData
import com.markany.drm.xsync.enXSyncVersions
import com.radaee.pdf.Document
import com.radaee.pdf.Page
import com.radaee.util.RDMemStream

import java.io.File
import java.io.IOException

/**
 * The constructor creates the native handle before anything else, so every external call made
 * later receives a valid handle until close sets it to zero.
 */
class PdfPlayer(val dataPath:String?, val book_num:String?, val split_num:String?, val file_type:String?, val series_num:String?, val expire_code:String?, val file_code:String?) {

    /**
     * Loads the native libraries in this order when the class is first used; every external
     * function below depends on them being loaded.
     */
    companion object {
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("FrameWork2")
            System.loadLibrary("Drm2")
            System.loadLibrary("PdfReaderWrap")
        }
    }
    /**
     * Reusable thumbnail buffers: bitmap1 and bitmap2 hold single page renders, bitmap1Comb2 holds
     * two pages side by side; recycleBitmap releases them.
     */
    private var bitmap1: Bitmap? = null
    private var bitmap1Comb2: Bitmap? = null
    private var bitmap2: Bitmap? = null
    private var certPath: String? = null
    private var document: Document? = null
    var isEqualPrevFile: Boolean = false
        /**
         * Renames the generated setter so it does not clash on the JVM with the explicit
         * setEqualPrevFile function below, which has the same signature.
         */
        @JvmName("setEqualPrevFileValue") set
    var isCertified: Boolean = false
    var isSearching: Boolean = false
    var searchableText: Boolean = false
    private var errorCode: Long = 0
    private var errorMessage: String? = null
    private var highLightBitmap: Bitmap? = null
    private var index: Int = 0
    var isFirstOpen: Boolean = false
    var isbn: String? = null
    var isViewingTwoPage: Boolean = false
    var lastReadPage: Int = 0
    /**
     * Two render targets used in turn: index selects which one drawPage fills and which one the
     * bitmap getter returns.
     */
    private var mBitmap0: Bitmap? = null
    private var mBitmap1: Bitmap? = null
    var pageCount: Int = 0
        private set
    /**
     * Page count of the two-page view, set from outside; getTwoThumbnailBitmap uses it to detect a
     * last page that has no partner.
     */
    var pageCountGL: Int = 0
    var pageNum: Int = 0
        private set
    /**
     * Written by PdfPlayerReaderListener whenever the reader reports a page change.
     */
    internal var pageNumGL: Int = 0
    private var pdfChangedListener: PdfChangedListener? = null
        private set
    var price: Int = 0
    var rdMemStream: RDMemStream? = null
    private var nativeHandle: Long = 0
    var readFile: ByteArray? = null
        private set
    val fileFormat: Int
    init {
        nativeHandle = newHandle()
        fileFormat = FileFormat.getFileFormatByFileName(dataPath)
        findCertFile()
    }
    var tocList: ArrayList<PdfTocItem>? = null
    var viewRect: Rect? = null
    /**
     * Page size scaled to fill the view, used as the full render size in drawPage.
     */
    private val pdfSize = PointF()
    /**
     * Page size scaled to fit entirely inside viewRect.
     */
    val defaultPdfSize = PointF()
    private var zoomScale = 1f
    /**
     * Area of the scaled page that drawPage renders; loadPdfPage resets it to the whole page.
     */
    private val patchRect = Rect()
    var title: String? = null

    /**
     * Derives the certificate path by dropping the last five characters of dataPath, so
     * "/x/book.abcd" becomes "/x/book.hsc". It tries ".hsc" first, then ".hul", and leaves
     * certPath null when neither file exists.
     */
    private fun findCertFile() {
        certPath = dataPath!!.substring(0, dataPath.length - 5) + ".hsc"
        if(!File(certPath!!).exists()){
            certPath = dataPath.substring(0, dataPath.length - 5) + ".hul"
            if(!File(certPath!!).exists()){
                certPath = null
            }
        }
    }
    fun setEqualPrevFile(isEqualPrevFile: Boolean) {
        this.isEqualPrevFile = isEqualPrevFile
    }
    /**
     * Format 9 needs no certificate and always counts as complete. Formats 8 and 15 are complete
     * only when findCertFile found a certificate. Every other format returns false, which also
     * makes getErrorCode report 2.
     */
    fun isFullSet():Boolean {
        when (fileFormat) {
            9 -> return true
            8 -> {
                return if (certPath == null) false else true
            }
            15 -> {
                return if (certPath == null) false else true
            }
        }
        return false
    }
    /**
     * Two players are equal only if they have the same non-null path and the same native handle,
     * so two separately constructed players for one file are never equal.
     */
    override fun equals(obj: Any?): Boolean {
        if (obj is PdfPlayer) {
            val player = obj
            return player.dataPath != null && player.dataPath == dataPath && player.nativeHandle == nativeHandle
        }
        return false
    }

    /**
     * Certification, page counting and outline parsing run only while isCertified is false, so
     * later calls just move to a page. A failed certification throws: code 21 gives an expiry
     * exception, code 37 a device-clock message, and any other code a generic failure naming the
     * code. viewRect must be set before this call because loading a page dereferences it.
     */
    @Throws(IOException::class, DrmException::class)
    fun openBook(deviceKey: String, page: Long, isFirstOpen: Boolean) {
        if (!this.isCertified) {
            this.isCertified = certify(deviceKey)
            if (!this.isCertified) {
                val tmp = getErrorCode()
                if (tmp == 21L) {
                    throw ExpireException("이용기간이 만료된 도서입니다.(오류코드:21)")
                } else if (tmp == 37L) {
                    throw DrmException("단말기의 시간(날짜)정보가 현재시간과 맞지 않습니다.\n단말기의 시간(날짜)정보 확인 부탁 드립니다.")
                } else {
                    throw DrmException("책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(오류코드:" + getErrorCode() + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.")
                }
            }
            this.pageCount = countPagesInternal(this.nativeHandle)
            parsingOutlineToc()
        }

        this.isFirstOpen = isFirstOpen
        // An explicit page always wins and clears isFirstOpen. With page 0, a first open shows
        // page 0 and a reopen shows page 1, or page 0 when the book has no pages.
        if (page != 0L) {
            this.isFirstOpen = false
            loadPage(page.toInt())
        }else {
            if (isFirstOpen) {
                loadPage(0)
            } else {
                loadPage(if (pageCount > 0) 1 else 0)
            }
        }
    }

    /**
     * Dispatches on fileFormat. Format 8 opens the data file with its certificate and the device
     * key with dashes removed, so "AB-CD" becomes "ABCD". Format 9 opens the data file alone.
     * Format 15 reads the certificate, decrypts the content through the DRM library into native
     * memory, and then opens it from there. Formats 8 and 9 record the native error code when
     * opening fails.
     */
    private fun certify(deviceKey:String): Boolean {
        if (isCertified) return true
        if(!isFullSet())return false
        when (fileFormat) {
            8 -> {
                isCertified = openFile(nativeHandle, certPath, dataPath, deviceKey.replace("-", ""))
                if (!isCertified) {
                    errorCode = getErrorCodeInternal(this.nativeHandle).toLong()
                }
            }
            15 -> {
                if(!readCertFile(nativeHandle, certPath)) return false
                val sp_id = getCertMeta(nativeHandle, "SP_ID")
                // The certificate's SP_ID field selects which license path is used; the two
                // readers differ only in which certificate fields and provider strings they pass.
                if("interpark" == sp_id){
                    if (!readKpcDrm25I(deviceKey)) {
                        return false
                    }
                }else {
                    if (!readKpcDrm25(deviceKey)) {
                        return false
                    }
                }
                // openKpdfFile has to come after a reader has filled native memory through
                // setKpcMemorySize and writeKpcData.
                isCertified = openKpdfFile(nativeHandle)
            }
            9 -> {
                isCertified = openFile(nativeHandle, dataPath)
                if (!isCertified) {
                    errorCode = getErrorCodeInternal(this.nativeHandle).toLong()
                }
            }
            else -> return false
        }

        return isCertified
    }
    /**
     * Both checks dereference certPath, so they are valid only after isFullSet has confirmed a
     * certificate exists.
     */
    private fun isB2C(): Boolean{
        return certPath!!.endsWith(".hsc")
    }
    private fun isB2B(): Boolean{
        return certPath!!.endsWith(".hul")
    }
    /**
     * Obtains a license for the data file and streams the decrypted content into native memory. It
     * returns true only after the whole content has been written. It returns false when the
     * license database is not open, the file cannot be opened or is not DRM-protected, the DRM
     * version is unsupported, a license request fails, or native memory cannot be reserved.
     * Exceptions are rethrown as DrmException with a user-facing message, and the finally block
     * always closes the file and the server connection.
     */
    private fun readKpcDrm25(deviceKey: String): Boolean{
        val xSyncManager = XSyncManager.getInstance()
        var xSyncFile:DRMFile? = null
        try {
            if(xSyncManager.isDBOpened) {
                xSyncManager.setUserId(getCertMeta(nativeHandle, "user_id"))
                xSyncManager.setDeviceKey(deviceKey.replace("-", ""))

                xSyncFile = xSyncManager.openFile(dataPath)
                if (xSyncFile != null) {
                    if (xSyncFile.IsDRMFile()) {                                          //암호화 파일 여부 판단
                        val drmType: enXSyncVersions = xSyncFile.drmType              //아래와 같이 DRM 버전 및 파일 상태별 처리 진행
                        val needRebuild = xSyncFile.NeedReHeader()


                        // A version 2.5 file that needs a new header is re-headed when its license
                        // domain lacks the expected tag, and then licensed with a purchase id.
                        // Version 2.0 files are licensed directly. Any other combination,
                        // including a 2.5 file that needs no new header, is rejected.
                        if (drmType == enXSyncVersions.E_XSYNCV25_0 && needRebuild) {
                            val licenseData = LicenseData()
                            try {
                                xSyncFile.GetLicense(licenseData)
                                val domain = licenseData.domain
                                // A certificate ending in ".hsc" re-heads with the fixed provider
                                // name; any other certificate prefixes the provider name with the
                                // certificate's libraryid_b2c value.
                                if (domain == null || !domain.contains("melveto@KPC")) {
                                    if(isB2C()){
                                        xSyncFile.ReHeader("melveto", book_num)
                                    }else{
                                        xSyncFile.ReHeader(getCertMeta(nativeHandle, "libraryid_b2c") + "@melveto", book_num)
                                    }
                                }
                            } finally {
                                licenseData?.delete()
                            }
                            // A ".hul" certificate supplies the purchase id from its splid field;
                            // any other certificate supplies it from order_num.
                            val sp_str:String = if(isB2B()){
                                "sp_pid=" + getCertMeta(nativeHandle, "splid")
                            }else {
                                "sp_pid=" + getCertMeta(nativeHandle, "order_num")
                            }
                            // errorCode keeps the DRM result, so getErrorCode reports it when
                            // certification fails.
                            errorCode = xSyncManager.getLicense(
                                xSyncFile, sp_str, "melveto"
                            )

                            if (errorCode != ErrorCode.E_DRM_OK.swigValue().toLong()) {
                                errorMessage = xSyncManager.errorString
                                return false
                            }
                        } else if (drmType == enXSyncVersions.E_XSYNCV20_0) {
                            errorCode = xSyncManager.getLicense(
                                xSyncFile,
                                true,
                                null,
                                "melveto"
                            )
                            if (errorCode != ErrorCode.E_DRM_OK.swigValue().toLong()) {
                                return false
                            }
                        } else {
                            return false
                        }

                        // Native memory is sized to the full content length before any chunk is
                        // written.
                        val contentLength = xSyncFile.GetContentsLength()
                        if (!setKpcMemorySize(
                                nativeHandle, contentLength
                            )
                        ) {
                            return false
                        }
                        // Copies the content in 4096-byte chunks until Read returns zero or less;
                        // only readLen bytes of each chunk are passed on, so a short final chunk
                        // is written correctly.
                        val decodeData = ByteArray(4096)
                        var readLen: kotlin.Long

                        while (xSyncFile.Read(decodeData)
                                .also { readLen = it.toLong() } > 0
                        ) {
                            writeKpcData(nativeHandle, decodeData, 0, readLen.toInt())
                        }
                        return true
                    }
                }
            }
        } catch (e: DrmException) {
            // A DrmException raised inside is rewrapped with its message embedded, and any other
            // Throwable is logged and wrapped the same way, so callers only ever see DrmException.
            throw DrmException("책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(KPC오류코드:" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.")
        } catch (e: Throwable) {
            e.printStackTrace()
            throw DrmException("책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.")
        } finally {
            // failures while releasing the DRM resources are ignored
            try {
                xSyncFile?.apply {
                    Close()
                    delete()
                }
                xSyncManager?.closeServer()
            } catch (e: Throwable) {
            }
        }
        // Reached when the database is not open, the file could not be opened, or the file is not
        // DRM-protected.
        return false
    }

    /**
     * Same flow as readKpcDrm25, but the user id, content id and purchase id all come from the
     * certificate's SP_USER_ID, SP_CID and SP_PID fields, and a single provider string is used for
     * re-heading and licensing.
     */
    private fun readKpcDrm25I(deviceKey: String): Boolean{
        val xSyncManager = XSyncManager.getInstance()
        var xSyncFile:DRMFile? = null
        try {
            if(xSyncManager.isDBOpened) {
                val sp_user_id = getCertMeta(nativeHandle, "SP_USER_ID")
                val sp_cid = getCertMeta(nativeHandle, "SP_CID")
                val sp_pid = getCertMeta(nativeHandle, "SP_PID")


                xSyncManager.setUserId(sp_user_id)
                xSyncManager.setDeviceKey(deviceKey.replace("-", ""))

                xSyncFile = xSyncManager.openFile(dataPath)
                if (xSyncFile != null) {
                    if (xSyncFile.IsDRMFile()) {                                          //암호화 파일 여부 판단
                        val drmType: enXSyncVersions = xSyncFile.drmType              //아래와 같이 DRM 버전 및 파일 상태별 처리 진행
                        val needRebuild = xSyncFile.NeedReHeader()

                        if (drmType == enXSyncVersions.E_XSYNCV25_0 && needRebuild) {
                            val licenseData = LicenseData()
                                try {
                                    xSyncFile.GetLicense(licenseData)
                                    val domain = licenseData.domain
                                    // Re-headed with the SP_CID value only when the license domain
                                    // lacks the provider's tag.
                                    if (domain == null || !domain.contains("interpark@KPC")) {
                                        xSyncFile.ReHeader("interpark", sp_cid)
                                    }
                                } finally {
                                    licenseData?.delete()
                                }
                            errorCode = xSyncManager.getLicense(
                                xSyncFile, "sp_pid=" + sp_pid, "interpark"
                            )
                            if (errorCode != ErrorCode.E_DRM_OK.swigValue().toLong()) {
                                errorMessage = xSyncManager.errorString
                                return false
                            }
                        } else if (drmType == enXSyncVersions.E_XSYNCV20_0) {
                            errorCode = xSyncManager.getLicense(
                                xSyncFile,
                                true,
                                null,
                                "interpark"
                            )
                            if (errorCode != ErrorCode.E_DRM_OK.swigValue().toLong()) {
                                return false
                            }
                        } else {
                            return false
                        }

                        val contentLength = xSyncFile.GetContentsLength()
                        if (!setKpcMemorySize(
                                nativeHandle, contentLength
                            )
                        ) {
                            return false
                        }
                        val decodeData = ByteArray(4096)
                        var readLen: kotlin.Long

                        while (xSyncFile.Read(decodeData)
                                .also { readLen = it.toLong() } > 0
                        ) {
                            writeKpcData(nativeHandle, decodeData, 0, readLen.toInt())
                        }
                        return true
                    }
                }
            }
        } catch (e: DrmException) {
            throw DrmException("책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(KPC오류코드:" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.")
        } catch (e: Throwable) {
            e.printStackTrace()
            throw DrmException("책읽기가 실패하였습니다. 책파일 삭제 후 다시 다운로드 받아주세요.(" + e.message + ")\n계속 책읽기 실패 시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.")
        } finally {
            // failures while releasing the DRM resources are ignored
            try {
                xSyncFile?.apply {
                    Close()
                    delete()
                }
                xSyncManager?.closeServer()
            } catch (e: Throwable) {
            }
        }
        return false
    }

    /**
     * A recorded error code takes precedence. Without one, 2 means the certificate is missing for
     * a format that needs it, and 1 means the files were present but opening still failed.
     */
    fun getErrorCode(): Long {
        return if (errorCode != 0L) {
            errorCode
        } else if(!isFullSet()){
            2
        } else {
            1
        }
    }

    /**
     * Always replaces tocList with a new list, which stays empty when the native outline or its
     * items are null.
     */
    private fun parsingOutlineToc() {
        tocList = ArrayList()
        val outLine = getOutlineInternal(nativeHandle)
        if (outLine != null) {
            val items = outLine.datas
            if (items != null) {
                for (obj in items) {
                    tocList!!.add(PdfTocItem(obj as OutLineItem))
                }
            }
        }
    }

    /**
     * Requires a listener to be set; this call dereferences it with !! and throws when it is null.
     */
    fun changeBookmark() {
        pdfChangedListener!!.reDrawBookmark()
    }

    /**
     * Page bounds are zero-based: pages run from 0 to pageCount - 1.
     */
    val isMorePrev: Boolean get() = pageNum > 0
    val isMoreNext: Boolean get() = pageNum < pageCount - 1

    /**
     * Flipping index on every move makes drawPage render into the other buffer, so the bitmap
     * currently on screen is not recycled while the new page is drawn.
     */
    fun prevPage(){
        if (pageNum > 0) {
            pageNum--
            index = (++index) % 2
            loadPdfPage()
        }
    }

    fun nextPage(){
        if (pageNum < pageCount - 1) {
            pageNum++
            index = (++index) % 2
            loadPdfPage()
        }
    }
    /**
     * Unlike prevPage and nextPage this keeps index unchanged, so the next drawPage recycles the
     * current buffer. The page number is not range-checked here.
     */
    fun loadPage(page: Int) {
        pageNum = page
        loadPdfPage()
    }
    fun load() {
        loadPdfPage()
    }
    /**
     * Moves the native cursor to pageNum and reads its size, then derives two sizes from the view,
     * which must already be set. Example: a 1000x800 view and a 500x1000 page give a fit scale of
     * min(2, 0.8) = 0.8, so defaultPdfSize is 400x800.
     */
    private fun loadPdfPage() {
        gotoPageInternal(nativeHandle, pageNum)
        pdfSize.x = getPageWidth(nativeHandle)
        pdfSize.y = getPageHeight(nativeHandle)

        val scale = Math.min(viewRect!!.width() / pdfSize.x, viewRect!!.height() / pdfSize.y)
        defaultPdfSize.x = pdfSize.x*scale
        defaultPdfSize.y = pdfSize.y*scale
        // The fill scale is the smaller of the largest axis ratio and the largest ratio with the
        // view rotated. In the example, max(2, 0.8) = 2, the rotated ratios give max(1.6, 1.0) =
        // 1.6, and min(2, 1.6) = 1.6, so pdfSize becomes 800x1600.
        val max = Math.max(viewRect!!.width() / pdfSize.x, viewRect!!.height() / pdfSize.y)
        val min = Math.min(max, Math.max(viewRect!!.height() / pdfSize.x, viewRect!!.width() / pdfSize.y))
        pdfSize.x *= min
        pdfSize.y *= min

        // Each page load resets zoom and makes the render patch cover the whole scaled page.
        zoomScale = 1f
        patchRect.left = 0
        patchRect.top =  0
        patchRect.right = pdfSize.x.toInt()
        patchRect.bottom = pdfSize.y.toInt()
    }
    /**
     * Recycles the previous bitmap in the active slot and renders the patchRect area of the page,
     * scaled to pdfSize, into a new ARGB bitmap of the patch's size.
     */
    fun drawPage() {
        if (index == 0) {
            if (mBitmap0 != null) mBitmap0!!.recycle()
            mBitmap0 = Bitmap.createBitmap(patchRect.width(), patchRect.height(), Bitmap.Config.ARGB_8888)
            drawPage(nativeHandle, mBitmap0, pdfSize.x.toInt(), pdfSize.y.toInt(), patchRect.left, patchRect.top, patchRect.width(), patchRect.height())
        } else {
            if (mBitmap1 != null) mBitmap1!!.recycle()
            mBitmap1 = Bitmap.createBitmap(patchRect.width(), patchRect.height(), Bitmap.Config.ARGB_8888)
            drawPage(nativeHandle, mBitmap1, pdfSize.x.toInt(), pdfSize.y.toInt(), patchRect.left, patchRect.top, patchRect.width(), patchRect.height())
        }
    }

    /**
     * Returns the buffer drawPage filled last; it is null until drawPage has run for the current
     * slot.
     */
    val bitmap: Bitmap?
        get() {
            return if (index == 0) mBitmap0 else mBitmap1
        }


    /**
     * Frees the native handle only once; zeroing it makes repeated calls harmless and makes
     * readFile, setReadFile and readFileToStream return null afterwards.
     */
    fun close() {
        if (nativeHandle != 0L) {
            freeHandle(nativeHandle)
            nativeHandle = 0
        }
        tocList = null
    }

    fun setDocument(document: Document?) {
        this.document = document
    }

    /**
     * These forwarding methods do nothing when no listener is set.
     */
    fun changeViewerMode() {
        if (pdfChangedListener != null) {
            pdfChangedListener!!.changeViewerMode()
        }
    }

    fun changePageDirection(pageDirection:Int) {
        if (pdfChangedListener != null) {
            pdfChangedListener!!.changePageDirection(pageDirection)
        }
    }

    fun movePage(page:Int) {
        if (pdfChangedListener != null) {
            pdfChangedListener!!.movePage(page)
        }
    }
    fun moveSearchResult(page:Int, rectList:ArrayList<FloatArray>?, bundle: Bundle?) {
        if (pdfChangedListener != null) {
            pdfChangedListener!!.moveSearchResult(page, rectList, bundle)
        }
    }
    /**
     * Synchronized so that replacing the listener does not interleave with another synchronized
     * call on this player.
     */
    @Synchronized
    fun setPdfChangedListener(pdfChangedListener: PdfChangedListener?) {
        this.pdfChangedListener = pdfChangedListener
    }

    /**
     * Returns the file's bytes as read by the native layer using the certificate and the device
     * key with dashes removed, or null once the handle has been freed.
     */
    @Throws(IOException::class)
    fun readFile(deviceKey: String):ByteArray?{
        if (nativeHandle != 0L)
            return readFile(nativeHandle, certPath, dataPath, deviceKey.replace("-", ""))
        return null
    }

    /**
     * Renders into a newly allocated bitmap whose width keeps the page's aspect ratio, for example
     * height 200 on a 600x800 page gives width 150. The shadowed result is also newly allocated,
     * so a caller can keep it across later calls.
     */
    fun getScrapThumbnailBitmap(pageNo: Int, thumbHeight: Int): Bitmap? {
        var thumb: Bitmap? = null
        if (this.document != null) {
            val mPage = this.document!!.GetPage(pageNo)
            try {
                val width = (thumbHeight * (this.document!!.GetPageWidth(pageNo) / this.document!!.GetPageHeight(pageNo))).toInt()
                thumb = Bitmap.createBitmap(width, thumbHeight, Bitmap.Config.ARGB_8888)
                thumb.eraseColor(0)
                mPage.RenderThumb(thumb)
            } catch (t: Exception) {
                mPage.Close()
                return null
            }

            mPage.Close()
        }
        // Without a document thumb stays null, and the method returns null.
        return highlightBitmap(thumb, false)
    }

    /**
     * Unlike the scrap version, the result is the shared highlight buffer, so each call overwrites
     * the bitmap returned by the previous one.
     */
    fun getThumbnailBitmap(pageNo: Int, thumbHeight: Int): Bitmap? {
        if (this.document != null) {
            val mPage = this.document!!.GetPage(pageNo)
            try {
                // The cached bitmap1 is reused whenever its height matches; otherwise a new bitmap
                // is sized from this page's aspect ratio.
                bitmap1 = if (bitmap1 != null) {
                    if (bitmap1!!.height == thumbHeight) {
                        bitmap1
                    } else {
                        Bitmap.createBitmap((thumbHeight * (this.document!!.GetPageWidth(pageNo) / this.document!!.GetPageHeight(pageNo))).toInt(), thumbHeight, Bitmap.Config.ARGB_8888)
                    }
                } else {
                    Bitmap.createBitmap((thumbHeight * (this.document!!.GetPageWidth(pageNo) / this.document!!.GetPageHeight(pageNo))).toInt(), thumbHeight, Bitmap.Config.ARGB_8888)
                }
                bitmap1!!.eraseColor(0)
                mPage.RenderThumb(bitmap1)
            } catch (t: Exception) {
                mPage.Close()
                return null
            }

            mPage.Close()
        }
        return highlightBitmap(bitmap1, true)
    }

    /**
     * Pairs pages as (even, even + 1): pageNo 5 renders pages 4 and 5. When the even page is the
     * last one, for example pageNo 6 with pageCountGL 7, only that page is rendered. Without a
     * document, or when pageNo is not below pageCountGL, nothing is rendered and the previously
     * combined bitmap is passed on.
     */
    fun getTwoThumbnailBitmap(pageNo: Int, thumbHeight: Int, rtol: Boolean): Bitmap? {
        var no = pageNo
        var fullPage = false
        if (this.document != null && pageCountGL > no) {
            if (no % 2 == 1) {
                no--
            } else if (pageCountGL == no + 1) {
                fullPage = true
            }
            var mPage = this.document!!.GetPage(no)
            var mPage2: Page? = null
            try {
                bitmap1 = if (bitmap1 != null) {
                    if (bitmap1!!.height == thumbHeight) {
                        bitmap1
                    } else {
                        Bitmap.createBitmap((thumbHeight * (this.document!!.GetPageWidth(no) / this.document!!.GetPageHeight(no))).toInt(), thumbHeight, Bitmap.Config.ARGB_8888)
                    }
                } else {
                    Bitmap.createBitmap((thumbHeight * (this.document!!.GetPageWidth(no) / this.document!!.GetPageHeight(no))).toInt(), thumbHeight, Bitmap.Config.ARGB_8888)
                }
                bitmap1!!.eraseColor(0)
                mPage.RenderThumb(bitmap1)
                // For a lone last page the single render in bitmap1 becomes the result.
                if (fullPage) {
                    val canvas = Canvas(bitmap1!!)
                    canvas.drawBitmap(bitmap1!!, 0.0f, 0.0f, null)
                } else {
                    mPage2 = this.document!!.GetPage(no + 1)!!
                    bitmap2 = if (bitmap2 != null) {
                        if (bitmap2!!.height == thumbHeight) {
                            bitmap2
                        } else {
                            Bitmap.createBitmap((thumbHeight * (this.document!!.GetPageWidth(no+1) / this.document!!.GetPageHeight(no+1))).toInt(), thumbHeight, Bitmap.Config.ARGB_8888)
                        }
                    } else {
                        Bitmap.createBitmap((thumbHeight * (this.document!!.GetPageWidth(no+1) / this.document!!.GetPageHeight(no+1))).toInt(), thumbHeight, Bitmap.Config.ARGB_8888)
                    }
                    bitmap2!!.eraseColor(0)
                    mPage2!!.RenderThumb(bitmap2)
                    // The combined buffer is reused only when it is exactly the width of both
                    // pages and the height of the first.
                    if (bitmap1Comb2 == null || bitmap1Comb2!!.width != bitmap1!!.width + bitmap2!!.width || bitmap1Comb2!!.height != bitmap1!!.height) {
                        bitmap1Comb2 = Bitmap.createBitmap(bitmap1!!.width + bitmap2!!.width, bitmap1!!.height, Bitmap.Config.ARGB_8888)
                    }
                    bitmap1Comb2!!.eraseColor(0)
                    val canvas = Canvas(bitmap1Comb2!!)
                    // In right-to-left order the first page goes on the right, shifted by the
                    // second page's width.
                    if (rtol) {
                        canvas.drawBitmap(bitmap1!!, bitmap2!!.width.toFloat(), 0.0f, null)
                        canvas.drawBitmap(bitmap2!!, 0.0f, 0.0f, null)
                    } else {
                        canvas.drawBitmap(bitmap1!!, 0.0f, 0.0f, null)
                        canvas.drawBitmap(bitmap2!!, bitmap1!!.width.toFloat(), 0.0f, null)
                    }
                }
            } catch (t: Exception) {
                mPage.Close()
                mPage2?.Close()
                return null
            }

            mPage.Close()
            if (mPage2 != null) {
                mPage2.Close()
            }
        }
        // Both results go through the shared highlight buffer, so they are only valid until the
        // next managed thumbnail call.
        return if (fullPage) highlightBitmap(bitmap1, true) else highlightBitmap(bitmap1Comb2, true)
    }

    /**
     * Returns a copy of bitmap with a 10-pixel black outer shadow. The output is 20 pixels larger
     * in each dimension, so 100x150 becomes 120x170, and the source is drawn at (10, 10). With
     * manage set, the shared highLightBitmap field is reused or recreated; otherwise a new bitmap
     * is returned.
     */
    private fun highlightBitmap(bitmap: Bitmap?, manage: Boolean): Bitmap? {
        if (bitmap == null) {
            return null
        }
        val outerRadius = 10.0f
        val canvas: Canvas
        var mHighLightBitmap: Bitmap? = null
        if (manage) {
            if (highLightBitmap != null) {
                if (highLightBitmap!!.width == bitmap.width) {
                    if (highLightBitmap!!.height != bitmap.height) {
                        highLightBitmap = Bitmap.createBitmap(bitmap.width + outerRadius.toInt() * 2, bitmap.height + outerRadius.toInt() * 2, Bitmap.Config.ARGB_8888)
                    }
                } else {
                    highLightBitmap = Bitmap.createBitmap(bitmap.width + outerRadius.toInt() * 2, bitmap.height + outerRadius.toInt() * 2, Bitmap.Config.ARGB_8888)
                }
            } else {
                highLightBitmap = Bitmap.createBitmap(bitmap.width + outerRadius.toInt() * 2, bitmap.height + outerRadius.toInt() * 2, Bitmap.Config.ARGB_8888)
            }
            mHighLightBitmap = highLightBitmap
            canvas = Canvas(mHighLightBitmap!!)
        } else {
            mHighLightBitmap = Bitmap.createBitmap(bitmap.width + outerRadius.toInt() * 2, bitmap.height + outerRadius.toInt() * 2, Bitmap.Config.ARGB_8888)
            canvas = Canvas(mHighLightBitmap)
        }
        val ourBlurMaskFilter = BlurMaskFilter(outerRadius, BlurMaskFilter.Blur.OUTER)
        val paint = Paint()
        // The target is cleared to transparent first because a reused buffer still holds the
        // previous thumbnail.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR)
        paint.maskFilter = ourBlurMaskFilter as MaskFilter

        val offset = IntArray(2)
        // extractAlpha with the blur paint returns the shadow mask and fills offset with its
        // displacement from the source; adding outerRadius to that offset keeps the shadow centred
        // under the source drawn at (10, 10).
        val alphaBitmap = bitmap.extractAlpha(paint, offset)
        val shadowPaint = Paint()
        shadowPaint.color = Color.BLACK
        canvas.drawBitmap(alphaBitmap, (offset[0] + outerRadius.toInt()).toFloat(), (offset[1] + outerRadius.toInt()).toFloat(), shadowPaint)
        alphaBitmap.recycle()
        canvas.drawBitmap(bitmap, outerRadius, outerRadius, null)
        return if (manage) {
            highLightBitmap
        } else {
            mHighLightBitmap
        }
    }

    /**
     * Releases only the thumbnail and highlight buffers and nulls them, so the next thumbnail call
     * allocates new ones; the page buffers used by drawPage are untouched.
     */
    fun recycleBitmap() {
        if (bitmap1 != null) {
            if (!bitmap1!!.isRecycled){
                bitmap1!!.recycle()
                bitmap1 = null
            }
        }
        if (bitmap2 != null){
            if (!bitmap2!!.isRecycled){
                bitmap2!!.recycle()
                bitmap2 = null
            }
        }
        if (bitmap1Comb2 != null) {
            if (!bitmap1Comb2!!.isRecycled) {
                bitmap1Comb2!!.recycle()
                bitmap1Comb2 = null
            }
        }
        if (highLightBitmap != null) {
            if (!highLightBitmap!!.isRecycled) {
                highLightBitmap!!.recycle()
                highLightBitmap = null
            }
        }
    }

    /**
     * Only sets the flag and hands the query to the listener, which must be set; stopSearch just
     * clears the flag.
     */
    fun search(query:String?, callback: SearchResultCallback?) {
        isSearching = true
        pdfChangedListener!!.onSearchStart(query, callback)
    }

    fun stopSearch() {
        isSearching = false
    }

    /**
     * Keeps the decrypted bytes in readFile, or null once the handle has been freed.
     */
    @Throws(IOException::class)
    fun setReadFile(deviceKey: String) {
        this.readFile = if (this.nativeHandle != 0L) readFile(this.nativeHandle, this.certPath, this.dataPath, deviceKey.replace("-", "")) else null
    }

    /**
     * A zero result from the native call means failure and yields null; any other value is wrapped
     * in a PDFStream.
     */
    @Throws(IOException::class)
    fun readFileToStream(deviceKey:String): PDFStream? {
        if (nativeHandle != 0L) {
            val value = readFileToStream(this.nativeHandle, certPath, dataPath, deviceKey.replace("-", ""))
            if (value != 0L) return PDFStream(value)
        }
        return null
    }



    private external fun countPagesInternal(handle: Long): Int
    private external fun drawPage(handle: Long, bmp: Bitmap?, pageW: Int, pageH: Int, patchX: Int, patchY: Int, patchW: Int, patchH: Int): Boolean
    private external fun fileFormatInternal(handle: Long): String?
    private external fun freeHandle(handle: Long)
    private external fun getCertMeta(mHandle:Long, kind:String):String
    private external fun getErrorCodeInternal(handler: Long): Int
    private external fun getOutlineInternal(handle: Long): OutLine?
    private external fun getPageHeight(handle: Long): Float
    private external fun getPageWidth(handle: Long): Float
    private external fun gotoPageInternal(handle: Long, inputValue: Int)
    private external fun hasOutlineInternal(handle: Long): Boolean
    private external fun newHandle(): Long
    @Throws(IOException::class)
    private external fun openFile(handler: Long, pdfFilePath: String?): Boolean
    @Throws(IOException::class)
    private external fun openFile(handler: Long, certFilePath: String?, pdfFilePath: String?, deviceKey: String): Boolean
    @Throws(IOException::class)
    private external fun openKpdfFile(handler: Long): Boolean
    @Throws(IOException::class)
    private external fun readCertFile(mHandle:Long, certPath:String?):Boolean
    @Throws(IOException::class)
    private external fun readFile(handle: Long, certFilePath: String?, pdfFilePath: String?, deviceKey: String): ByteArray?
    @Throws(IOException::class)
    private external fun readFileToStream(handler: Long, certFilePath:String?, pdfFilePath:String?, deviceKey: String): Long

    /**
     * Must succeed before any writeKpcData call; the readers stop with false when it returns
     * false.
     */
    @Throws(OutOfMemoryError::class)
    private external fun setKpcMemorySize(handle: Long, memorySize: Long): Boolean
    private external fun updatePageInternal(handle: Long, bmp: Bitmap?, page: Int, pageW: Int, pageH: Int, patchX: Int, patchY: Int, patchW: Int, patchH: Int): Boolean
    private external fun writeKpcData(handle: Long, data: ByteArray, offset: Int, length: Int)
}
