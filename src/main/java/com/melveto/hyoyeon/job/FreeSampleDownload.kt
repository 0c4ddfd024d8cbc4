/*
 * Fetches the free-sample book list from AppEnvironment.MELVETO_FREE_SAMPLE and turns each row
 * element under root into a DownloadDTO. It hands the list to MyLibraryManager.addMyLibrary. Only
 * book metadata is collected here; no book file is fetched. doProcess and download do the same
 * work, and both return whatever addMyLibrary returns, or an empty list when that is null.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.AppEnvironment
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.dsg.openoz.xml.XPathReader
import java.io.IOException
import javax.xml.xpath.XPathConstants
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node

class FreeSampleDownload(private val mylibraryManager: MyLibraryManager) : UrlGet() {
    private val name = "FreeSampleDownload"

    /**
     * equals compares name with other directly. An instance therefore equals only the string
     * FreeSampleDownload, not another FreeSampleDownload object.
     */
    override fun equals(other: Any?): Boolean {
        return name == other
    }

    /**
     * The hash comes from the same string as equals, so a lookup by the name string and the
     * instance hash alike.
     */
    override fun hashCode(): Int {
        return name.hashCode()
    }

    @Throws(IOException::class)
    fun doProcess(): ArrayList<DownloadDTO> {
        return download()
    }

    /**
     * 무료 도서 목록 가져오기. (무료 도서의 정보만을 가져오며, 해당 도서를 다운로드 하지 않는다.)
     */
    @Throws(IOException::class)
    fun download(): ArrayList<DownloadDTO> {
        val retBooks = findDownload()
        // A null result from addMyLibrary becomes an empty list, so callers never receive null.
        return mylibraryManager.addMyLibrary(retBooks) ?: ArrayList()
    }

    @Throws(IOException::class)
    private fun findDownload(): ArrayList<DownloadDTO> {
        val ret = get(AppEnvironment.MELVETO_FREE_SAMPLE)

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
            // Only direct children named row are used. Text nodes and other elements among them
            // are skipped.
            val nodeList = node.childNodes
            val count = nodeList.length
            for (i in 0 until count) {
                node = nodeList.item(i)
                if (node != null && "row" == node.nodeName) {
                    val dto = DownloadDTO()
                    // Every entry gets service_type 5 and an empty user_num before its attributes
                    // are read.
                    dto.service_type = 5
                    dto.user_num = ""

                    val attrs: NamedNodeMap = node.attributes
                    val size = attrs.length
                    // Attributes are matched by name. Unknown ones are ignored, and missing ones
                    // leave the DTO defaults. A row with no attributes still adds a DTO.
                    for (ii in 0 until size) {
                        val attrNode = attrs.item(ii)

                        val check : (String)-> Boolean = {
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

        // The list is empty when the response has no root element or no row children.
        return books
    }
}
