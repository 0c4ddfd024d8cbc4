/*
 * Runs the first-launch sample setup. It fetches the list from AppEnvironment.MELVETO_INIT_SAMPLE
 * and parses each row element under root into a DownloadDTO. It then stores the list through the
 * library manager and downloads the books' images with BookImgDownload. After that, the
 * downloadFreeBook preference is set and saved. This happens even when the list is empty, but not
 * when an earlier step throws.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.AppEnvironment
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.ui.ProgressReceive
import com.dsg.openoz.xml.XPathReader
import java.io.IOException
import javax.xml.xpath.XPathConstants
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node

/**
 * 앱 최초 실행시 사용자에게 무료 도서 정보 제공.
 *
 * - 샘플 도서 DownloadDTO 저장
 * - 무료 도서 이미지 다운로드
 */

class InitSampleDownload : UrlGet() {
    val name : String = "InitSampleDownload"

    /**
     * This equals matches only the string InitSampleDownload, never another instance. hashCode
     * uses the same string, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        return name == other
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    @Throws(Exception::class)
    fun doProcess(receive: ProgressReceive?) {
        val instance = BookPlayer.instance
        val preference = instance.preference

        val bookList = findDownload()
        // With no books, neither the library manager nor the image download is used.
        if (bookList.size > 0) {
            val manager = instance.myLibraryManager
            // myLibraryManager must be non-null here. The return value of addMyLibrary is not
            // used, and images are fetched for the parsed list itself.
            manager!!.addMyLibrary(bookList)

            val download = BookImgDownload(bookList)
            // A receiver is passed on to BookImgDownload.doProcess; without one, the overload
            // taking no argument is called.
            if (receive != null) {
                download.doProcess(receive)
            } else {
                download.doProcess()
            }
        }

        // preference must be non-null. The flag is saved only after the fetch, storage and image
        // steps complete without throwing.
        preference!!.downloadFreeBook = true
        preference.save()
    }

    @Throws(IOException::class)
    private fun findDownload(): ArrayList<DownloadDTO> {
        val ret = get(AppEnvironment.MELVETO_INIT_SAMPLE)

        return findString(ret)
    }

    @Throws(IOException::class)
    private fun findString(ret: String?): ArrayList<DownloadDTO> {
        val reader = XPathReader(ret)
        val books = ArrayList<DownloadDTO>()
        val func : (String) -> Node? = {
            reader.read(it, XPathConstants.NODE) as Node?
        }
        var node = func("/root")
        if (node != null) {
            val nodeList = node.childNodes
            val count = nodeList.length
            for (i in 0 until count) {
                node = nodeList.item(i)
                // Only direct children named row become entries. Text nodes and other elements are
                // skipped.
                if (node != null && "row" == node.nodeName) {
                    val dto = DownloadDTO()

                    // Every entry gets service_type 5 and an empty user_num before its attributes
                    // are read.
                    dto.service_type = 5
                    dto.user_num = ""

                    val attrs: NamedNodeMap = node.attributes
                    val size = attrs.length
                    // Attributes are matched by name. Unknown ones are ignored, and fields with no
                    // attribute keep the DTO defaults.
                    for (ii in 0 until size) {
                        val attrNode = attrs.item(ii)
                        val check : (String) -> Boolean = {
                            attrNode.nodeType == Node.ATTRIBUTE_NODE && it == attrNode.nodeName
                        }

                        if (check("book_num")) {
                            dto.book_num = attrNode.textContent
                        } else if (check("split_num")) {
                            dto.split_num = attrNode.textContent
                        } else if (check("file_type")) {
                            dto.file_type = attrNode.textContent
                        } else if (check("title")) {
                            dto.title = attrNode.textContent
                        } else if (check("author")) {
                            dto.author = attrNode.textContent
                        } else if (check("publisher")) {
                            dto.publisher = attrNode.textContent
                        } else if (check("series_num")) {
                            dto.series_num = attrNode.textContent
                        }
                    }

                    books.add(dto)
                }
            }
        }

        // The list is empty when the response has no root element or no row children, and
        // doProcess then only sets the preference.
        return books
    }
}
