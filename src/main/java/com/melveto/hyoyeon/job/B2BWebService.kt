/*
 * Fetches a lending-information XML document from an encrypted URL and turns it into library,
 * book, loan and series objects. The constructor decrypts the URL, adds device parameters, runs
 * run() on a separate thread, waits for it, and then rethrows any IOException that run() recorded.
 * findString picks a parser by root element: an error root fills the error fields, a bookplayer
 * root goes to findStringV2, which may make a second request through findStringBookFile, and
 * anything else goes to findStringV1. Successful parses end in findStringNext, which fills in a
 * missing file type and builds the parallel series and lends lists.
 */
package com.melveto.hyoyeon.job

import android.util.Base64
import com.melveto.hyoyeon.manage.UpdateLendInfo
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.LibraryDTO
import com.dsg.openoz.xml.XPathReader
import java.io.IOException
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Constructing an instance performs the whole request. When it returns, either errorCode and
 * errorDesc hold a server error or the DTO fields hold parsed data, and any field the parse never
 * reached stays null.
 */
class B2BWebService(device_key: String, encryptUrl: String?) : UrlGet(), Runnable {
    var library: LibraryDTO? = null
    var lend: LendDTO? = null
    var downloadDTO: DownloadDTO? = null
    /**
     * series and lends are built together in findStringNext. Index 0 of each holds the main
     * downloadDTO and lend, and later entries pair up by index.
     */
    var series: ArrayList<DownloadDTO?>? = null
    var lends: ArrayList<LendDTO?>? = null

    /**
     * Written by run() on the worker thread and read in init after join. Non-IO exceptions are
     * wrapped, so the constructor sees an IOException.
     */
    private var throwException: IOException? = null
    /**
     * Set from an error root or from an error_num other than "0". When it is set, the DTO fields
     * may be null or only partly filled.
     */
    var errorCode: String? = null
    var errorDesc: String? = null

    /**
     * Becomes true only when an openviewer element reads Y, ignoring case and surrounding
     * whitespace.
     */
    var isOpenViewer:Boolean = false

    private var url: String

    init {
            // Decoding happens first, so a bad encrypted URL throws IOException before any thread
            // starts.
            url = decodeString(encryptUrl)
            // ### 파라미터 추가 ###
            val i = url.lastIndexOf("?")
            // For example, path?a=1 becomes path?a=1&devicekey=K&bcdmm=2, while a URL with no
            // question mark gets ? before devicekey.
            url += (if (i == -1) "?" else "&") + "devicekey=" + device_key + "&bcdmm=2"
            val thread = Thread(this, "B2BWebService")
            thread.start()
            try {
                // join makes the constructor wait for run(), so the result fields are written
                // before construction returns.
                thread.join()
            } catch (ignore: InterruptedException) {
            }

            if (throwException != null)
            {
                // Rethrows the failure recorded by run() so callers receive it from the
                // constructor.
                throw throwException!!
            }
    }

    override fun run() {
        try {
            // get comes from UrlGet. Its response text is parsed right here, so every result field
            // is written on this worker thread.
            findString(get(url))
        } catch(e: IOException) {
            throwException = e
        } catch(e: Exception) {
            // Other exceptions, such as a ClassCastException from the node casts or a
            // NullPointerException from a !!, become an IOException that keeps only the message.
            throwException = IOException(e.message)
        }
    }

    /**
     * Base64-decodes the text, decrypts it with AES/ECB and PKCS5 padding, and reads the plaintext
     * as UTF-8. Any exception, including one from null or malformed input, is printed and rethrown
     * as IOException.
     */
    @Throws(IOException::class)
    private fun decodeString(a: String?): String {
        try {
            val _none_app_Key = byteArrayOf(0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00)
            val secret = SecretKeySpec(_none_app_Key, "AES")
            val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, secret)

            return String(cipher.doFinal(Base64.decode(a, Base64.DEFAULT)), charset = Charsets.UTF_8)
        } catch (e: Exception) {
            e.printStackTrace()
            throw IOException(e.message)
        }
    }

    /**
     * An error root takes precedence over a bookplayer root. Any other document is handed to
     * findStringV1, which does nothing if /lendInfo is also absent.
     */
    @Throws(IOException::class)
    private fun findString(ret: String) {
        val xpath = XPathReader(ret)
        // Each lookup yields one node or null, so missing elements become null fields through
        // ?.textContent.
        fun read(p: String) = xpath.read(p, XPathConstants.NODE) as Node?
        if (read("/error") != null) {
            errorCode = read("/error/code")?.textContent
            errorDesc = read("/error/desc")?.textContent
        } else if (read("/bookplayer") != null) {
            findStringV2(xpath)
        } else {
            findStringV1(xpath)
        }
    }

    private fun findStringV1(xpath: XPathReader) {
        fun read(p: String) = xpath.read(p, XPathConstants.NODE) as Node?
        if (read("/lendInfo") != null) {
            library = LibraryDTO().apply {
                library_id = read("/lendInfo/library_id")?.textContent
                library_name = read("/lendInfo/library_name")?.textContent
            }

            downloadDTO = DownloadDTO().apply {
                book_num = read("/lendInfo/book_num")?.textContent
                split_num = read("/lendInfo/split_num")?.textContent
                file_type = read("/lendInfo/file_type")?.textContent
                // A "0" is treated like a missing type and becomes A. As a result,
                // findStringNext's name-based guess only runs when the element is present but
                // empty.
                if (file_type == null || "0" == file_type) {
                    // 파일 형식이 없으면 기본값 "A" 사용
                    file_type = "A"
                }
                title = read("/lendInfo/title")?.textContent
                name = read("/lendInfo/subtitle")?.textContent
                author = read("/lendInfo/author")?.textContent
                publisher = read("/lendInfo/publisher")?.textContent
                service_type = 3
                // library was assigned just above, so this !! cannot fail.
                user_num = library!!.library_id
            }

            lend = LendDTO().apply {
                // The request URL is only a fallback. It is replaced at the end of this block when
                // the response carries its own lendinfo_path.
                lendinfo_path = url
                create_time = read("/lendInfo/create_time")?.textContent
                expire_time = read("/lendInfo/expire_time")?.textContent
                // isExpired is assigned only when expire_yn exists; otherwise LendDTO's own
                // default stays.
                read("/lendInfo/expire_yn")?.let {
                    isExpired = "Y".equals(it.textContent, true)
                }
                return_time = read("/lendInfo/return_time")?.textContent
                license_path = read("/lendInfo/license_path")?.textContent
                contents_path = read("/lendInfo/contents_path")?.textContent
                lendinfo_path = read("/lendInfo/lendinfo_path")?.textContent ?: lendinfo_path
            }
            read("lendInfo/openviewer")?.let {
                isOpenViewer = "Y".equals(it.textContent.trim(), true)
            }

            // programs may be absent. In that case findStringNext only settles the file type and
            // leaves series and lends null.
            findStringNext(read("/lendInfo/programs"))
        }
    }

    @Throws(IOException::class)
    private fun findStringV2(xpath: XPathReader) {
        fun read(p: String) = xpath.read(p, XPathConstants.NODE) as Node?
        fun readElement(p: String) = xpath.read(p, XPathConstants.NODE) as Element?
        read("/bookplayer/error_num")?.let {
            // Any error_num other than "0" stops parsing before a DTO is built. A missing
            // error_num counts as success.
            if ("0" != it.textContent)
            {
                errorCode = it.textContent
                errorDesc = read("/bookplayer/error_msg")?.textContent
                return
            }
        }

        // These four values come from the cert, download, otn and hash elements, and the second
        // request needs all of them.
        var drm_type = ""
        var url = ""
        var download_url = ""
        var cert_info = ""

        readElement("/bookplayer/cert")?.let {
            // getAttribute returns an empty string for a missing attribute, which the length check
            // below treats the same as a missing element.
            drm_type = it.getAttribute("drm")
        }

        readElement("/bookplayer/download")?.let {
            url = it.getAttribute("url")
        }

        read("/bookplayer/otn")?.let {
            download_url = it.textContent
        }

        read("/bookplayer/hash")?.let {
            cert_info = it.textContent
        }

        if (read("/bookplayer/lendInfo") != null) {
            library = LibraryDTO().apply {
                library_id = read("/bookplayer/lendInfo/library_id")?.textContent
                library_name = read("/bookplayer/lendInfo/library_name")?.textContent
            }


            downloadDTO = DownloadDTO().apply {
                book_num = read("/bookplayer/lendInfo/book_num")?.textContent
                split_num = read("/bookplayer/lendInfo/split_num")?.textContent
                file_type = read("/bookplayer/lendInfo/file_type")?.textContent
                if (file_type == null || "0" == file_type) {
                    // 파일 형식이 없으면 기본값 "A" 사용
                    file_type = "A"
                }
                title = read("/bookplayer/lendInfo/title")?.textContent
                name = read("/bookplayer/lendInfo/subtitle")?.textContent
                author = read("/bookplayer/lendInfo/author")?.textContent
                publisher = read("/bookplayer/lendInfo/publisher")?.textContent
                service_type = 3
                user_num = library!!.library_id
            }

            lend = LendDTO().apply {
                // this@ is required because the local url shadows the field. The loan keeps the
                // request URL, not the download attribute.
                lendinfo_path = this@B2BWebService.url
                create_time = read("/bookplayer/lendInfo/create_time")?.textContent
                expire_time = read("/bookplayer/lendInfo/expire_time")?.textContent
                read("/bookplayer/lendInfo/expire_yn")?.let {
                    isExpired = "Y".equals(it.textContent, true)
                }
                return_time = read("/bookplayer/lendInfo/return_time")?.textContent
                // No license or contents path is read here; those come from the second document.
                lendinfo_path = read("/bookplayer/lendInfo/lendinfo_path")?.textContent ?: lendinfo_path
            }

            read("/bookplayer/lendInfo/openviewer")?.let {
                isOpenViewer = "Y".equals(it.textContent.trim(), true)
            }

            // 이 정보들이 다 있다는 가정하에 파일을 다시 받아온다.
            if ( !(drm_type.length > 0 && url.length > 0 && download_url.length > 0 && cert_info.length > 0))
                // If any of the four values is empty, the lend keeps no license or contents path
                // and findStringNext never runs, so series and lends stay null.
                return

            // UpdateLendInfo builds the second URL from the four values. The first XPathReader is
            // passed along because the programs list lives in the first document.
            findStringBookFile(get(UpdateLendInfo.getBookFileUrl(drm_type, url, download_url, cert_info)), xpath)
        }
    }

    @Throws(IOException::class)
    private fun findStringBookFile(ret: String, xpathPrev: XPathReader) {
        val xpath = XPathReader(ret)
        fun read(p: String) = xpath.read(p, XPathConstants.NODE) as Node?
        if (read("/lendInfo") != null) {
            // The same error_num rule applies to the second document. An error here leaves
            // library, downloadDTO and lend as already filled from the first.
            read("/lendInfo/error_num")?.let {
                if ("0" != it.textContent) {
                    errorCode = it.textContent
                    errorDesc = read("/lendInfo/error_msg")?.textContent
                    return
                }
            }

            lend?.let {
                // Only these two paths come from the second document. They overwrite the lend's
                // values and become null when missing.
                it.license_path = read("/lendInfo/license_path")?.textContent
                it.contents_path = read("/lendInfo/contents_path")?.textContent
            }

            // The series list is read from the first bookplayer document, not from this one.
            findStringNext(xpathPrev.read("/bookplayer/lendInfo/programs", XPathConstants.NODE) as Node?)
        }
    }

    private fun findStringNext(programs: Node?) {
        // 파일 형식이 없으면 콘텐츠 파일 이름으로 판단
        this.downloadDTO?.let { main ->
            if (main.file_type.isNullOrEmpty()) {
                // Reached only with an empty file_type. lend!! relies on lend having been built
                // alongside downloadDTO on both calling paths. Codes not listed leave the type
                // empty.
                when (FileFormat.getFileFormatByFileName(lend!!.contents_path))
                {
                    0, 5 -> main.file_type = "A"
                    10, 11 -> main.file_type = "D"
                    // These codes map to an empty type, the same result as no match.
                    4, 6, 9 -> main.file_type = ""
                    7 -> main.file_type = "9"
                    3 -> main.file_type = "6"
                    8 -> main.file_type = "B"
                    15 -> main.file_type = "F"
                }
            }
        }
        // 시리즈 항목 처리
        if (programs != null) {
            val nodeList = programs.childNodes

            series = ArrayList<DownloadDTO?>()
            // The main book and loan take index 0 of each list.
            series!!.add(this.downloadDTO)

            lends = ArrayList<LendDTO?>()
            lends!!.add(this.lend)

            // Each child of programs is one entry whose num, name and lendinfo_path children are
            // chosen by element name. Children without those, such as whitespace text nodes, fail
            // the check below.
            for (i in 0 until nodeList.length) {
                var num: String? = null
                var name: String? = null
                var lendinfo_path: String? = null
                var node: Node?
                val nodes = nodeList.item(i).childNodes
                val length = nodes.length

                for (j in 0 until length) {
                    node = nodes.item(j)
                    when (node.nodeName) {
                        "num" -> num = node.textContent
                        "name" -> name = node.textContent
                        "lendinfo_path" -> lendinfo_path = node.textContent
                    }
                }

                // An entry is dropped if any of the three values is missing or num is shorter than
                // 11 characters.
                if (num == null || num.length < 11 || name == null || lendinfo_path == null)
                    continue

                // num: 도서 번호(9자리) + 분권 번호(2자리) + 파일 형식
                val downloadDTO = DownloadDTO()
                downloadDTO.service_type = 3
                // For num 12345678901A, book_num is 123456789, split_num is 01 and file_type is A.
                // An 11-character num gives an empty file_type.
                downloadDTO.book_num = num.substring(0, 9)
                downloadDTO.split_num = num.substring(9, 11)
                downloadDTO.file_type = num.substring(11)
                downloadDTO.user_num = library!!.library_id

                // An entry equal to the main book, by DownloadDTO's own equals, is skipped so it
                // is not listed twice.
                if (this.downloadDTO!! == downloadDTO)
                    continue

                // Only format codes 15 and 5 through 11 add an entry; any other code drops it.
                // Both branches copy title, publisher and author from the main book and the loan
                // times from the main lend, adding the entry's own name and lendinfo_path.
                when (FileFormat.getFileFormat(downloadDTO.file_type))
                {
                    15 -> {
                        downloadDTO.name = name
                        downloadDTO.title = this.downloadDTO!!.title
                        downloadDTO.publisher = this.downloadDTO!!.publisher
                        downloadDTO.author = this.downloadDTO!!.author
                        downloadDTO.service_type = 3
                        downloadDTO.user_num = library!!.library_id

                        series!!.add(downloadDTO)

                        // Series loans get no license or contents path.
                        val lendDTO = LendDTO()
                        lendDTO.create_time = lend!!.create_time
                        lendDTO.expire_time = lend!!.expire_time
                        lendDTO.isExpired = lend!!.isExpired
                        lendDTO.return_time = lend!!.return_time
                        lendDTO.lendinfo_path = lendinfo_path

                        lends!!.add(lendDTO)
                    }
                    // Same steps as the 15 branch.
                    5,
                    6,
                    7,
                    8,
                    9,
                    10,
                    11 -> {
                        downloadDTO.name = name
                        downloadDTO.title = this.downloadDTO!!.title
                        downloadDTO.publisher = this.downloadDTO!!.publisher
                        downloadDTO.author = this.downloadDTO!!.author
                        downloadDTO.service_type = 3
                        downloadDTO.user_num = library!!.library_id

                        series!!.add(downloadDTO)

                        val lendDTO = LendDTO()
                        lendDTO.create_time = lend!!.create_time
                        lendDTO.expire_time = lend!!.expire_time
                        lendDTO.isExpired = lend!!.isExpired
                        lendDTO.return_time = lend!!.return_time
                        lendDTO.lendinfo_path = lendinfo_path

                        lends!!.add(lendDTO)
                    }
                }
            }
        }
    }
}
