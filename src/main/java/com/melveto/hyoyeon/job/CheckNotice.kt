/*
 * Fetches notice XML from AppEnvironment.NOTICE_URL and maps the children of its notice element
 * into a NoticeDTO. findNotice returns null when the response is null or empty, or when it has no
 * /notice element. Otherwise each field is read by its own XPath query, and a missing element
 * leaves the matching text field null.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.AppEnvironment
import com.melveto.mylibrary.dto.NoticeDTO
import com.dsg.openoz.xml.XPathReader
import java.io.IOException
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

/**
 * 공지사항을 체크한다.
 */
class CheckNotice : UrlGet() {

    /**
     * 공지사항을 찾아서 넘겨준다.
     */
    @Throws(IOException::class)
    fun findNotice(): NoticeDTO? {
        val page = get(AppEnvironment.NOTICE_URL)
        if (page != null && page.isNotEmpty()) {
            return findString(page)
        }
        return null
    }

    @Throws(IOException::class)
    private fun findString(ret: String): NoticeDTO? {
        val reader = XPathReader(ret)
        // Each call evaluates one absolute XPath against the same parsed document and yields the
        // first matching node, or null.
        val func: (String) -> Node? = {
            reader.read(it, XPathConstants.NODE) as Node?
        }
        // Without a notice root there is nothing to report, so no DTO is built.
        func("/notice") ?: return null

        val dto = NoticeDTO()

        var node = func("/notice/id")
        if(node != null) {
            // 숫자가 아니면 기본값을 유지한다.
            try {
                // Catching Throwable also covers a null textContent hitting the !! assertion.
                dto.id = node.textContent!!.toLong()
            } catch (e: Throwable) {
            }
        }

        node =func("/notice/os")
        dto.os = node?.textContent

        node =func("/notice/os_version")
        dto.os_version = node?.textContent

        node =func("/notice/app_name")
        dto.app_name = node?.textContent

        node =func("/notice/app_version")
        dto.app_version = node?.textContent

        node =func("/notice/version_int")
        if(node != null){
            // 숫자가 아니면 기본값을 유지한다.
            try {
                // As with id, version_int keeps the DTO default when the text is missing or, for
                // example, "2.1".
                dto.version_int = node.textContent!!.toInt()
            } catch (e: Throwable) {
            }
        }

        node =func("/notice/begin_date")
        dto.begin_date = node?.textContent

        node =func("/notice/end_date")
        dto.end_date = node?.textContent

        node =func("/notice/title")
        dto.title = node?.textContent

        node =func("/notice/message")
        dto.message = node?.textContent

        node =func("/notice/url")
        dto.url = node?.textContent

        return dto
    }
}
