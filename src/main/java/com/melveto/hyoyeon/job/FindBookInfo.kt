/*
 * Fills an existing DownloadDTO with title, subtitle, publisher, author, reader type and preview
 * URL, taken from the attributes of the row element in a book_view XML response. findBookInfo
 * builds the query URL from book_num and, when it is non-empty, the DTO's file_type. findString
 * then writes into the same DTO object that is returned. When the response has no root or no row,
 * the DTO comes back unchanged.
 */
package com.melveto.hyoyeon.job

import com.melveto.mylibrary.dto.DownloadDTO
import com.dsg.openoz.xml.XPathReader
import java.io.IOException
import javax.xml.xpath.XPathConstants
import org.w3c.dom.NamedNodeMap
import org.w3c.dom.Node

/**
 * Download 정보에
 * 제목, 저자 등의 값을 채워넣는다.
 */
class FindBookInfo : UrlGet() {
    @Throws(IOException::class)
    fun findBookInfo(book_num: String, dto: DownloadDTO): DownloadDTO {
        val page = "https://www.bookshop.example/xml/book_view.asp?book_num=$book_num"
        // file_type must be non-null here. An empty value leaves out the parameter, while book_num
        // 123 with file_type 5 adds &file_type=5.
        val url = if (dto.file_type!!.isNotEmpty()) {
            page + "&file_type=" + dto.file_type
        } else {
            page
        }

        val ret = get(url)
        findString(ret, dto)
        return dto
    }

    @Throws(IOException::class)
    private fun findString(ret: String?, dto: DownloadDTO) {
        val reader = XPathReader(ret)
        val func : (String) -> Node? = {
            reader.read(it, XPathConstants.NODE) as Node?
        }

        var node = func("/root")
        if (node == null) {
            return
        }

        node = func("/root/row")
        if (node != null) {
            // Only the first /root/row node is read. Attributes not listed below are ignored, and
            // fields with no attribute keep their current values.
            val attrs: NamedNodeMap = node.attributes
            val size = attrs.length
            for (ii in 0 until size) {
                val attrNode = attrs.item(ii)
                // An item counts only if it is an attribute node whose name equals the requested
                // key.
                val check : (String)-> Boolean = {
                    attrNode.nodeType == Node.ATTRIBUTE_NODE && it == attrNode.nodeName
                }
                if (check("title")) {
                    dto.title = attrNode.textContent
                } else if (check("subtitle")) {
                    dto.subtitle = attrNode.textContent
                } else if (check("publisher")) {
                    dto.publisher = attrNode.textContent
                } else if (check("author")) {
                    dto.author = attrNode.textContent
                } else if (check("reader_type")) {
                    dto.reader_type = attrNode.textContent
                } else if (check("preview_url")) {
                    dto.preview_url = attrNode.textContent
                }
            }
        }
    }
}
