/*
 * Refreshes a locally stored lend record from the lending server. run looks up the stored record,
 * fetches the lend-info XML and parses it into a LendDTO. It then writes back either a return time
 * or a new expiry with new license and contents paths. findString picks one of three response
 * layouts, and the bookplayer layout may trigger a second request that fills in the license and
 * contents paths. Results pass between methods through instance fields, so readLendInfo must run
 * before process reads dto, and book_num and split_num must be set before download.
 */
package com.melveto.hyoyeon.manage

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.UrlGet
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.util.Downloader
import com.dsg.openoz.xml.XPathReader
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Holds one refresh job for the lend identified by download_id. A series_id of 0 selects a
 * single-book lend and any other value selects a package lend. A null lendinfo_path is replaced by
 * the stored record's path in process.
 */
class UpdateLendInfo(
    private val download_id: Long,
    private val series_id: Long,
    private var lendinfo_path: String?
) : UrlGet(), Runnable {

    /**
     * Lend data parsed from the server response. It stays null when the response has no lendInfo
     * element, and process then stops without changing anything.
     */
    private var dto: LendDTO? = null

    /**
     * Set by readLendInfo to true when no error code was parsed or the code is "0". It is computed
     * after all parsing, so an error in the second, book-file response also clears it.
     */
    private var isSuccess: Boolean = false

    /**
     * Holds any exception thrown during process, including a failed license download, so callers
     * can check it after run returns.
     */
    var excepiton: Exception? = null

    private var mylibrary: MyLibraryManager? = null
    private var bookfileFolder: String? = null

    /**
     * Set in process just before download, which joins them with the license path's extension to
     * name the saved license file.
     */
    private var book_num: String? = null
    private var split_num: String? = null

    /**
     * Filled from whichever error element the parser finds; error_num alone decides isSuccess.
     */
    private var error_num: String? = null
    private var error_desc: String? = null

    /**
     * Raw body of the first lend-info request only; the book-file response is not kept.
     */
    var response: String? = null

    private fun process() {
        // Without a network connection nothing is read or changed, and excepiton stays null.
        if (BookPlayer.instance.isConnectedNetwork == false) return

        mylibrary = BookPlayer.instance.myLibraryManager

        // From here the local dto is the stored record and this.dto is the server copy parsed by
        // readLendInfo; the two are compared and the stored one is overwritten.
        val dto = if (series_id == 0L)
            mylibrary!!.findLend(download_id)
        else
            mylibrary!!.findLendPackage(download_id, series_id)

        if (dto == null) return
        if (this.lendinfo_path == null)
            this.lendinfo_path = dto.lendinfo_path
        if (this.lendinfo_path.isNullOrEmpty()) return

        try {
            readLendInfo()
            if (isSuccess == false || this.dto == null) return

            val book = mylibrary!!.getBook(download_id)
            // For a returned lend, the book and lend records get the server's return_time as their
            // expiry. For a package, every lend of download_id is updated, not only the one for
            // series_id. Nothing else is refreshed.
            if (this.dto?.isExpired == true) {
                //
                //  라이브러리의 대출이력을 갱신한다.
                //  반납된 책들의 반납시간을 업데이트 시켜준다.
                //
                if (book != null) {
                    book.expire_date = this.dto?.return_time
                    mylibrary!!.updateExpireDate(book)

                    if (series_id == 0L) {
                        dto.expire_time = this.dto?.return_time
                        mylibrary!!.updateLend(dto)
                    } else {
                        val list = mylibrary!!.findLendPackage(download_id)
                        for (item in list!!) {
                            item.expire_time = this.dto?.return_time
                            mylibrary!!.updateLend(item)
                        }
                    }
                }
                return
            }

            // Stored data is replaced only when something local is stale and the server also
            // supplies a license or contents path that differs from the stored one. Stale means a
            // later server expiry, a book never downloaded or missing local paths. A later expiry
            // with unchanged paths changes nothing.
            if ((BookPlayer.parseDate(this.dto?.expire_time).after(BookPlayer.parseDate(dto.expire_time)) ||
                        (book != null && book.download_time == null) ||
                        dto.license_path == null ||
                        dto.contents_path == null) &&
                ((this.dto?.license_path != null && this.dto?.license_path != dto.license_path) ||
                        (this.dto?.contents_path != null && this.dto?.contents_path != dto.contents_path))
            ) {
                //
                //  라이브러리의 대출이력을 갱신한다.
                //  기본적으로 연장정보를 기록하며 라이센스, 컨텐츠가 변한 경우 교체한다.
                //
                dto.lendinfo_path = this.lendinfo_path
                dto.expire_time = this.dto?.expire_time
                dto.license_path = this.dto?.license_path
                dto.contents_path = this.dto?.contents_path
                dto.mw_view_path = this.dto?.mw_view_path

                bookfileFolder = BookPlayer.instance.appEnvironment!!.defaultBookshelfPath

                if (book != null) {
                    book_num = book.book_num
                    split_num = this.dto?.split_num
                    // The license is fetched before any record is written, so an IOException here
                    // skips both updates and ends up in excepiton.
                    download(this.dto?.license_path)

                    book.expire_date = this.dto?.expire_time
                    mylibrary!!.updateExpireDate(book)
                    mylibrary!!.updateLend(dto)
                }
            }
        } catch (e: Exception) {
            excepiton = e
            e.printStackTrace()
        }
    }

    override fun run() {
        process()
    }

    private fun readLendInfo() {
        var lendinfo_path = this.lendinfo_path
        // Dashes are stripped from the device key before it goes into the query.
        val devicekey = BookPlayer.instance.preference!!.device_key!!.replace(Regex("-"), "")

        // Parameters are appended only if they are not already present after the last '?'. For
        // example, lend?id=5 becomes lend?id=5&devicekey=KEY&bcdmm=2, and a path with no '?' gets
        // both as a new query.
        val p = lendinfo_path!!.lastIndexOf("?")
        if (p != -1) {
            val d = lendinfo_path.lastIndexOf("devicekey")
            if (d == -1 || (d < p)) {
                lendinfo_path += "&devicekey=" + devicekey
            }

            val b = lendinfo_path.lastIndexOf("bcdmm")
            if (b == -1 || (b < p)) {
                lendinfo_path += "&bcdmm=2"
            }
        } else {
            lendinfo_path += ("?devicekey=" + devicekey + "&bcdmm=2")
        }

        val ret = get(lendinfo_path)
        this.response = ret
        findString(ret)
        isSuccess = (error_num == null ||
                error_num == "0")
    }

    /**
     * Picks the parser by root element: /error first, then /bookplayer, otherwise the lendInfo
     * layout. Each while(true) block runs at most once and uses break as an early exit.
     */
    private fun findString(ret: String) {
        val xpath = XPathReader(ret)
        while (true) {
            var node: Node? = xpath.read("/error", XPathConstants.NODE) as Node? ?: break

            node = xpath.read("/error/code", XPathConstants.NODE) as Node?
            error_num = node?.textContent

            node = xpath.read("/error/desc", XPathConstants.NODE) as Node?
            error_desc = node?.textContent

            return
        }

        while (true) {
            xpath.read("/bookplayer", XPathConstants.NODE) as Node? ?: break
            findStringV2(xpath)
            return
        }

        findStringV1(xpath)
    }

    private fun findStringV1(xpath: XPathReader) {
        while (true) {
            // Without a lendInfo root, dto stays null. Each missing child leaves its field null,
            // and expire_yn counts as expired only for Y or y.
            var node: Node? = xpath.read("/lendInfo", XPathConstants.NODE) as Node? ?: break

            dto = LendDTO()

            node = xpath.read("/lendInfo/create_time", XPathConstants.NODE) as Node?
            dto?.create_time = node?.textContent

            node = xpath.read("/lendInfo/expire_time", XPathConstants.NODE) as Node?
            dto?.expire_time = node?.textContent

            node = xpath.read("/lendInfo/expire_yn", XPathConstants.NODE) as Node?
            if (node != null)
                dto?.isExpired = "Y".equals(node.textContent, true)

            node = xpath.read("/lendInfo/return_time", XPathConstants.NODE) as Node?
            dto?.return_time = node?.textContent

            node = xpath.read("/lendInfo/license_path", XPathConstants.NODE) as Node?
            dto?.license_path = node?.textContent

            node = xpath.read("/lendInfo/contents_path", XPathConstants.NODE) as Node?
            dto?.contents_path = node?.textContent

            node = xpath.read("/lendInfo/lendinfo_path", XPathConstants.NODE) as Node?
            dto?.lendinfo_path = node?.textContent

            node = xpath.read("/lendInfo/mw_view_path", XPathConstants.NODE) as Node?
            dto?.mw_view_path = node?.textContent

            node = xpath.read("/lendInfo/split_num", XPathConstants.NODE) as Node?
            dto?.split_num = node?.textContent

            break
        }
    }

    private fun findStringV2(xpath: XPathReader) {
        // A missing error_num counts as success. Any value other than "0" records the error and
        // returns before dto is built.
        var node = xpath.read("/bookplayer/error_num", XPathConstants.NODE) as Node?
        if (node != null && "0" != node.textContent) {
            error_num = node.textContent

            node = xpath.read("/bookplayer/error_msg", XPathConstants.NODE) as Node?
            error_desc = node?.textContent
            return
        }

        // Missing cert, download, otn or hash elements become empty strings, and any empty one
        // suppresses the follow-up request.
        node = xpath.read("/bookplayer/cert", XPathConstants.NODE) as Node?
        val cert_drm = (node as Element?)?.getAttribute("drm") ?: ""

        node = xpath.read("/bookplayer/download", XPathConstants.NODE) as Node?
        val download_url = (node as Element?)?.getAttribute("url") ?: ""

        node = xpath.read("/bookplayer/otn", XPathConstants.NODE) as Node?
        val otn = node?.textContent ?: ""

        node = xpath.read("/bookplayer/hash", XPathConstants.NODE) as Node?
        val hash = node?.textContent ?: ""

        while (true) {
            var node: Node? = xpath.read("/bookplayer/lendInfo", XPathConstants.NODE) as Node? ?: break

            // This layout carries no license or contents path, so those stay null unless the
            // follow-up request supplies them.
            val dto = LendDTO()
            this.dto = dto

            node = xpath.read("/bookplayer/lendInfo/create_time", XPathConstants.NODE) as Node?
            this.dto?.create_time = node?.textContent

            node = xpath.read("/bookplayer/lendInfo/expire_time", XPathConstants.NODE) as Node?
            this.dto?.expire_time = node?.textContent

            node = xpath.read("/bookplayer/lendInfo/expire_yn", XPathConstants.NODE) as Node?
            if (node != null)
                this.dto?.isExpired = "Y".equals(node.textContent, true)

            node = xpath.read("/bookplayer/lendInfo/return_time", XPathConstants.NODE) as Node?
            this.dto?.return_time = node?.textContent

            node = xpath.read("/bookplayer/lendInfo/lendinfo_path", XPathConstants.NODE) as Node?
            this.dto?.lendinfo_path = node?.textContent

            node = xpath.read("/bookplayer/lendInfo/mw_view_path", XPathConstants.NODE) as Node?
            this.dto?.mw_view_path = node?.textContent

            node = xpath.read("/bookplayer/lendInfo/split_num", XPathConstants.NODE) as Node?
            this.dto?.split_num = node?.textContent

            break
        }

        if ("" != cert_drm && "" != download_url && "" != otn && "" != hash) {
            //
            //  otn, hash를 전달하여 파일정보를 획득한다.
            //
            findStringBookFile(get(getBookFileUrl(cert_drm, download_url, otn, hash)))
        }
    }

    /**
     * Reads the follow-up response and writes its paths into the dto built by findStringV2; if
     * that dto is null the paths are dropped.
     */
    private fun findStringBookFile(ret: String) {
        val xpath = XPathReader(ret)
        while (true) {
            val node = xpath.read("/lendInfo", XPathConstants.NODE) ?: break

            var node2 = xpath.read("/lendInfo/error_num", XPathConstants.NODE) as Node?
            if (node2 != null && "0" != node2.textContent) {
                error_num = node2.textContent
                node2 = xpath.read("/lendInfo/error_msg", XPathConstants.NODE) as Node?
                error_desc = node2?.textContent
                return
            }

            while (true) {
                val dto = this.dto ?: break

                var node = xpath.read("/lendInfo/license_path", XPathConstants.NODE) as Node?
                dto.license_path = node?.textContent

                node = xpath.read("/lendInfo/contents_path", XPathConstants.NODE) as Node?
                dto.contents_path = node?.textContent
                break
            }
            break
        }
    }

    /**
     * Saves the license file into bookfileFolder. For example, a path ending in /lic/77.drm with
     * book_num B1 and split_num 02 is saved as B102.drm.
     */
    private fun download(license_path: String?) {
        if (license_path == null || "" == license_path)
            return

        val p = license_path.lastIndexOf(".")
        val l = license_path.lastIndexOf("/")
        // Returns when there is no dot, or when the last dot sits in a directory name as in
        // v1.2/lic, because then no extension can be taken.
        if (p <= l || p == -1) return

        val ext = license_path.substring(p)
        val file = File(bookfileFolder, book_num + split_num + ext)

        //
        //  라이센스 파일을 내려받는다.
        //
        var c: Downloader? = null
        try {
            c = Downloader(license_path, file, null)
            c.connect()
            c.download()
            c.disconnect()
        } catch (e: IOException) {
            // The IOException goes on to process, which stores it in excepiton. The finally block
            // disconnects even when connect or download fails.
            throw e
        } finally {
            c?.disconnect()
        }
    }

    companion object {
        /**
         * Builds the follow-up URL on the cert drm address and URL-encodes each value as UTF-8, so
         * an otn of "a b" is sent as a+b.
         */
        fun getBookFileUrl(cert_drm: String, download_url: String, otn: String, hash: String): String {
            return (cert_drm + "?otn=" + URLEncoder.encode(otn, "utf-8") +
                    "&hash=" + URLEncoder.encode(hash, "utf-8") +
                    "&download_url=" + URLEncoder.encode(download_url, "utf-8"))
        }
    }
}
