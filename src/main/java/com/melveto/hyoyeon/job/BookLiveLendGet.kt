/*
 * Fetches and parses a library e-book lending response into library, download and lend objects,
 * plus optional series lists. process() runs the chain: it requests the first url, reads an appurl
 * from a booklive document, builds a second url, and parses the reply as an error, a plain
 * lendInfo document or a bookplayer document. The bookplayer path may make a third request for
 * book file paths before reading the related programs. Every parser writes its results into the
 * instance's public fields, which callers read after process() returns.
 */
package com.melveto.hyoyeon.job

import com.melveto.hyoyeon.manage.UpdateLendInfo
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.LibraryDTO
import com.dsg.openoz.xml.XPathReader
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Stateful single-book fetcher: the fields hold the outcome of the most recent process() call, and
 * nothing in the class resets them.
 */
class BookLiveLendGet() : UrlGet() {

    private var devicekey: String? = null
    /**
     * The booklive result text from the first response; only the exact value "false" aborts
     * process().
     */
    private var result: String? = null
    /**
     * The booklive appurl text; it later becomes the default lendinfo_path of the main lend.
     */
    private var appurl: String? = null

    /**
     * Set from /error/code or from a non-zero error_num; any value makes process() report failure.
     */
    var errorCode: String? = null
    var errorDesc: String? = null

    var isOpenViewer: Boolean = false
    var library: LibraryDTO? = null
    var downloadDTO: DownloadDTO? = null
    /**
     * Main item first, then related volumes; index i here matches index i in lends.
     */
    var series: ArrayList<DownloadDTO?>? = null
    var lend: LendDTO? = null
    var lends: ArrayList<LendDTO?>? = null

    constructor(devicekey: String?) : this() {
        this.devicekey = devicekey
    }

    fun process(url0: String): Boolean {
        var url = url0
        val xmlApp = get(url)
        findAppurl(xmlApp)
        // Only an explicit "false" result or an empty appurl stops here; a response with no
        // booklive root leaves both null and continues with the first url.
        if ("false" == result || "" == appurl) return false

        // devicekey가 없으면 처음 받은 url을 그대로 다시 사용함
        if (devicekey.isNullOrEmpty().not()) url = (appurl ?: url) + (if (appurl == null && url.lastIndexOf("?") != -1) "&" else "?") + "devicekey=" + devicekey

        url += if (url.lastIndexOf("?") == -1) "?bcdmm=2" else "&bcdmm=2"

        val xmlDownload = get(url)
        findString(xmlDownload)
        // Error responses fill errorCode and errorDesc; a null downloadDTO or a set errorCode means
        // failure.
        if (downloadDTO != null && errorCode == null) return true
        // Reached when the second response held no lendInfo, or an error was recorded at some
        // stage, including the book file request.
        return false
    }

    /**
     * Fills result, errorDesc and appurl only when the root element is booklive; missing child
     * tags leave those fields null.
     */
    private fun findAppurl(ret: String) {
        val xpathReader = XPathReader(ret)
        fun readNode(exp: String): Node? = xpathReader.read(exp, XPathConstants.NODE) as Node?

        val booklive: Node? = readNode("/booklive")
        if (booklive != null) {
            result = readNode("/booklive/result")?.textContent
            errorDesc = readNode("/booklive/message")?.textContent
            appurl = readNode("/booklive/appurl")?.textContent
        }
    }

    /**
     * An /error root takes priority, and the bookplayer root selects the newer layout; any other
     * document is tried as the older lendInfo layout.
     */
    private fun findString(ret: String) {
        val xpath = XPathReader(ret)
        fun readNode(exp: String): Node? = xpath.read(exp, XPathConstants.NODE) as Node?

        val node = readNode("/error")
        if (node != null) {
            errorCode = readNode("/error/code")?.textContent
            errorDesc = readNode("/error/desc")?.textContent
            return
        }

        val bookplayer = readNode("/bookplayer")
        if (bookplayer != null) {
            findStringV2(xpath)
        } else {
            findStringV1(xpath)
        }
    }

    private fun findStringV1(xpath: XPathReader) {
        fun readNode(exp: String): Node? = xpath.read(exp, XPathConstants.NODE) as Node?

        val node = readNode("/lendInfo") ?: return

        library = LibraryDTO().also { library ->
            library.library_id = readNode("/lendInfo/library_id")?.textContent
            library.library_name = readNode("/lendInfo/library_name")?.textContent
        }
        downloadDTO = DownloadDTO().also { download ->
            download.book_num = readNode("/lendInfo/book_num")?.textContent
            download.split_num = readNode("/lendInfo/split_num")?.textContent
            download.file_type = readNode("/lendInfo/file_type")?.textContent
            // A missing file_type or "0" defaults to "A". Because of this, the fallback in
            // findStringNext only changes file_type when the tag is present with empty text.
            if (download.file_type == null || "0" == download.file_type) download.file_type = "A"
            download.title = readNode("/lendInfo/title")?.textContent
            download.name = readNode("/lendInfo/subtitle")?.textContent
            download.author = readNode("/lendInfo/author")?.textContent
            download.publisher = readNode("/lendInfo/publisher")?.textContent
            download.service_type = 3

            // Copies the library id read just above into user_num; the same value is reused for
            // every related volume.
            download.user_num = library!!.library_id
        }

        lend = LendDTO().also { lend ->
            lend.lendinfo_path = appurl

            lend.create_time = readNode("/lendInfo/create_time")?.textContent
            lend.expire_time = readNode("/lendInfo/expire_time")?.textContent
            // The expiry is stored on both the lend and the download so the download list can show
            // it without the lend.
            downloadDTO!!.expire_date = readNode("/lendInfo/expire_time")?.textContent

            // isExpired is changed only when expire_yn exists, and any case of "Y" counts as
            // expired.
            readNode("/lendInfo/expire_yn")?.also { node ->
                lend.isExpired = "Y".equals(node.textContent, true)
            }
            lend.return_time = readNode("/lendInfo/return_time")?.textContent
            lend.license_path = readNode("/lendInfo/license_path")?.textContent
            lend.contents_path = readNode("/lendInfo/contents_path")?.textContent
            // Overwrites the appurl set above only when the tag is there.
            lend.lendinfo_path = readNode("/lendInfo/lendinfo_path")?.textContent ?: lend.lendinfo_path
            lend.return_path = readNode("/lendInfo/return_path")?.textContent

            readNode("/lendInfo/openviewer")?.also { openViewer ->
                isOpenViewer = "Y".equals(openViewer.textContent.trim(), true)
            }
        }

        // Related volumes come straight from this document; the older layout needs no further
        // request.
        findStringNext(readNode("/lendInfo/programs"))
    }

    private fun findStringV2(xpath: XPathReader) {
        fun readNode(exp: String): Node? = xpath.read(exp, XPathConstants.NODE) as Node?
        fun readElement(exp: String): Element? = xpath.read(exp, XPathConstants.NODE) as Element?

        val node = readNode("/bookplayer/error_num")
        // An absent error_num or "0" means success; any other value is recorded as the error and
        // parsing stops.
        if (node != null && "0" != node.textContent) {
            errorCode = node.textContent
            errorDesc = readNode("/bookplayer/error_msg")?.textContent
            return
        }

        // getAttribute on a DOM element returns an empty string for a missing attribute, and the
        // elvis covers a missing element. Either way, the empty-value check below then skips the
        // book file request.
        val drm = readElement("/bookplayer/cert")?.getAttribute("drm") ?: ""
        val url = readElement("/bookplayer/download")?.getAttribute("url") ?: ""
        val otn = readNode("/bookplayer/otn")?.textContent ?: ""
        val hash = readNode("/bookplayer/hash")?.textContent ?: ""

        // An error-free bookplayer without lendInfo leaves downloadDTO null, so process() fails.
        val lendNode = readNode("/bookplayer/lendInfo")
        if (lendNode == null) return

        library = LibraryDTO().also { library ->
            library.library_id = readNode("/bookplayer/lendInfo/library_id")?.textContent
            library.library_name = readNode("/bookplayer/lendInfo/library_name")?.textContent
        }

        downloadDTO = DownloadDTO().also { download ->
            download.book_num = readNode("/bookplayer/lendInfo/book_num")?.textContent
            download.split_num = readNode("/bookplayer/lendInfo/split_num")?.textContent
            download.file_type = readNode("/bookplayer/lendInfo/file_type")?.textContent
            if (download.file_type == null || "0" == download.file_type) download.file_type = "A"
            download.title = readNode("/bookplayer/lendInfo/title")?.textContent
            download.name = readNode("/bookplayer/lendInfo/subtitle")?.textContent
            download.author = readNode("/bookplayer/lendInfo/author")?.textContent
            download.publisher = readNode("/bookplayer/lendInfo/publisher")?.textContent
            download.service_type = 3
            download.user_num = library!!.library_id
        }

        // Unlike the older layout, license_path and contents_path are not read here; they come
        // from the book file response.
        lend = LendDTO().also { lend ->
            lend.lendinfo_path = appurl
            lend.create_time = readNode("/bookplayer/lendInfo/create_time")?.textContent
            lend.expire_time = readNode("/bookplayer/lendInfo/expire_time")?.textContent

            readNode("/bookplayer/lendInfo/expire_yn")?.also { node ->
                lend.isExpired = "Y".equals(node.textContent, true)
            }

            lend.return_time = readNode("/bookplayer/lendInfo/return_time")?.textContent
            lend.lendinfo_path = readNode("/bookplayer/lendInfo/lendinfo_path")?.textContent ?: lend.lendinfo_path
            lend.return_path = readNode("/bookplayer/lendInfo/return_path")?.textContent

            readNode("/bookplayer/lendInfo/openviewer")?.also { openViewer ->
                isOpenViewer = "Y".equals(openViewer.textContent.trim(), true)
            }
        }

        // cert, download, otn, hash 값이 모두 있을 때만 책 파일 정보를 추가로 받아옴
        if (drm.isNotEmpty() && url.isNotEmpty() && otn.isNotEmpty() && hash.isNotEmpty()) {
            // Third request; without it lend has no license or contents path, and series and lends
            // stay null.
            val urlBookFile = UpdateLendInfo.getBookFileUrl(drm, url, otn, hash)
            val xmlBookFile = get(urlBookFile)
            findStringBookFile(xmlBookFile, xpath)
        }
    }

    /**
     * xpathPrev is the bookplayer document, which is still needed to read the programs list after
     * this new document is parsed.
     */
    private fun findStringBookFile(ret: String, xpathPrev: XPathReader) {
        val xpath = XPathReader(ret)
        fun readNode(exp: String): Node? = xpath.read(exp, XPathConstants.NODE) as Node?

        val node = readNode("/lendInfo") ?: return
        val node2 = readNode("/lendInfo/error_num")
        // Uses the same rule as the bookplayer check: "0" or absent means success.
        if (node2 != null && "0" != node2.textContent) {
            errorCode = node2.textContent
            errorDesc = readNode("/lendInfo/error_msg")?.textContent
            return
        }

        lend?.also { lend ->
            lend.license_path = readNode("/lendInfo/license_path")?.textContent
            lend.contents_path = readNode("/lendInfo/contents_path")?.textContent
        }

        // The series is built only after the book file step succeeds.
        findStringNext(xpathPrev.read("/bookplayer/lendInfo/programs", XPathConstants.NODE) as Node?)
    }


    /**
     * Fills an empty file_type from the contents_path format, then turns each qualifying program
     * into an extra series entry that shares the main item's metadata.
     */
    private fun findStringNext(programs: Node?) {
        downloadDTO?.also {
            if (it.file_type.isNullOrEmpty()) {
                // Format codes with no branch here leave file_type empty.
                when (FileFormat.getFileFormatByFileName(lend!!.contents_path)) {
                    0 -> it.file_type = "A"
                    3 -> it.file_type = "6"
                    // 다음 형식은 file_type을 빈값으로 두어야 함.
                    4, 6, 9 -> it.file_type = ""
                    5 -> it.file_type = "A"
                    7 -> it.file_type = "9"
                    8 -> it.file_type = "B"
                    10, 11 -> it.file_type = "D"
                    15 -> it.file_type = "F"
                }
            }
        }

        if (programs != null) {
            val list = programs.childNodes
            var length = list.length
            // The lists are created only when a programs node exists, so callers must handle null
            // series and lends.
            series = ArrayList<DownloadDTO?>()
            series!!.add(downloadDTO)

            lends = ArrayList<LendDTO?>()
            lends!!.add(lend)
            // Child nodes may include whitespace text nodes; those have no num, name or
            // lendinfo_path children and are skipped by the checks below.
            for (i in 0 until length) {
                val program = list.item(i)
                val programNodes = program.childNodes

                var lendNum: String? = null
                var mainTitle: String? = null
                var lendInfoPath: String? = null
                for (j in 0 until programNodes.length) {
                    val node = programNodes.item(j)

                    when (node.nodeName) {
                        "num" -> {
                            lendNum = node.textContent
                        }
                        "name" -> {
                            mainTitle = node.textContent
                        }
                        "lendinfo_path" -> {
                            lendInfoPath = node.textContent
                        }
                    }
                }

                // The num is split by position. Example: "123456789" + "01" + "A" gives book_num
                // "123456789", split_num "01" and file_type "A". A num of exactly 11 characters
                // yields an empty file_type.
                if (lendNum != null && lendNum.length >= 11) {
                    if (mainTitle != null && lendInfoPath != null) {
                        val downloadDTO = DownloadDTO()

                        downloadDTO.service_type = 3
                        downloadDTO.book_num = lendNum.substring(0, 9)
                        downloadDTO.split_num = lendNum.substring(9, 11)
                        downloadDTO.file_type = lendNum.substring(11)
                        downloadDTO.user_num = library!!.library_id

                        // Skips the entry when it equals the main download, so the main item is
                        // not added twice; the comparison relies on DownloadDTO's equals.
                        if (this.downloadDTO!! != downloadDTO) {
                            when (FileFormat.getFileFormat(downloadDTO.file_type)) {
                                // Only these format codes are added to the series; every other
                                // format is ignored.
                                5, 6, 7, 8, 9, 10, 11, 15 -> {
                                    downloadDTO.name = mainTitle
                                    downloadDTO.title = this.downloadDTO!!.title
                                    downloadDTO.publisher = this.downloadDTO!!.publisher
                                    downloadDTO.author = this.downloadDTO!!.author
                                    downloadDTO.service_type = 3
                                    downloadDTO.user_num = library!!.library_id
                                    downloadDTO.expire_date = lend!!.expire_time
                                    series!!.add(downloadDTO)

                                    // The related lend copies the main lend's dates and return
                                    // path but takes its own lendinfo_path. license_path and
                                    // contents_path are left unset.
                                    val lendNext = LendDTO().also { lend ->
                                        lend.create_time = this.lend!!.create_time
                                        lend.expire_time = this.lend!!.expire_time
                                        lend.isExpired = this.lend!!.isExpired
                                        lend.return_time = this.lend!!.return_time
                                        lend.lendinfo_path = lendInfoPath
                                        lend.return_path = this.lend!!.return_path
                                    }
                                    lends!!.add(lendNext)
                                }
                                else -> { }
                            }
                        }
                    }
                }
            }
        }
    }
}
