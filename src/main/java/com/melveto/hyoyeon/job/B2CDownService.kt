/*
 * Turns the text that the inherited get returns for cb into JSON, making one JSONObject from the
 * attributes of each row element directly under /root. process is the only entry point: it hands
 * the response to readXmlToJson, which gathers each row's known attributes into locals, writes
 * them through makeObject with a default per key, and then picks serialJSONArray or bookJSONArray
 * by which identifiers are non-empty. The two arrays and user_num live on the instance and are
 * never reset, so results build up across process calls.
 */
package com.melveto.hyoyeon.job

import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.dsg.openoz.xml.XPathReader
import java.net.URLDecoder
import javax.xml.xpath.XPathConstants
import org.json.JSONArray
import org.json.JSONObject
import org.w3c.dom.Node

/**
 * cb is kept unchanged and passed to the inherited get every time process runs.
 */
class B2CDownService(private val cb: String) : UrlGet() {
    /**
     * Set from the user_num attribute of any row and kept as a field rather than a local, so a
     * later row without that attribute is written with the value of the last row that had it;
     * before any such row, makeObject stores the empty-string default instead.
     */
    var user_num: String? = null

    /**
     * Receives rows that have no non-empty serial_num but do have a non-empty book_num or
     * expire_code; nothing in this class removes entries.
     */
    val bookJSONArray = JSONArray()
    /**
     * Receives every row with a non-empty serial_num, whatever its book_num.
     */
    val serialJSONArray = JSONArray()

    fun process() {
        // Any exception from get or from parsing propagates to the caller, and rows appended
        // before the failure stay in the arrays.
        readXmlToJson(get(cb))
    }

    @Throws(Exception::class)
    private fun readXmlToJson(response: String) {
        val xpr = XPathReader(response)
        // A null result, meaning no /root element, leaves both arrays untouched; a non-null result
        // that is not a Node fails the cast and throws.
        val rootNode = xpr.read("/root", XPathConstants.NODE) as Node?

        rootNode?.let { root ->
            val rootChildrenList = root.childNodes
            // The !! makes a null child list throw rather than count as a document with no rows.
            val rootChildNodesLen = rootChildrenList!!.length
            // 최상위 root 하위 객체 확인
            for (index in 0 until rootChildNodesLen) {
                val subNode = rootChildrenList.item(index)     // subNode = row
                // Only direct children of root are visited: whitespace text nodes and elements
                // with other names fail this test, and row elements nested deeper are never
                // reached.
                if (subNode != null && "row" == subNode.nodeName) {
                    val rowAtrMap = subNode.attributes
                    val len = rowAtrMap.length
                    // These locals are declared anew for each row, so an attribute a row lacks
                    // never carries over from the previous row, unlike user_num.
                    var fileType: String? = null
                    var orderNum: String? = null
                    var bookNum: String? = null
                    var serialNum: String? = null
                    var serialCount: String? = null
                    var title: String? = null
                    var subtitle: String? = null
                    var splitNum: String? = null
                    var name: String? = null
                    var author: String? = null
                    var publisher: String? = null
                    var serviceType: String? = null
                    var expireDate: String? = null
                    var isbn: String? = null
                    var fixedPrice: String? = null
                    var seriesNum: String? = null
                    var viewYn: String? = null
                    var downloadYn: String? = null
                    var orderTime: String? = null
                    var beforeSeriesNum: String? = null
                    var seriesTitle: String? = null
                    var completeYn: String? = null
                    var coverBookNum: String? = null
                    var readerType: String? = null
                    var targetPageUrl: String? = null
                    var seriesCount: String? = null
                    var orderRentalTerm: String? = null
                    var setYn: String? = null
                    var expireCode: String? = null
                    var fileCode: String? = null
                    var imageUrl: String? = null
                    var expireTime: String? = null
                    var fileTitle: String? = null

                    // Attributes are matched by exact, case-sensitive name, and any attribute not
                    // listed here is ignored; each branch stores the raw text, except
                    // target_page_url, which is decoded.
                    for (atrIndex in 0 until len) {
                        val atr = rowAtrMap.item(atrIndex)
                        // 사용자고유번호
                        if (atr.nodeType == Node.ATTRIBUTE_NODE && "user_num" == atr.nodeName) {
                            user_num = atr.textContent
                            // 주문번호
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "order_num" == atr.nodeName) {
                            orderNum = atr.textContent
                            // 도서번호
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "book_num" == atr.nodeName) {
                            bookNum = atr.textContent
                            // 시리즈번호
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "serial_num" == atr.nodeName) {
                            serialNum = atr.textContent
                            // 시리즈분권번호
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "split_num" == atr.nodeName) {
                            splitNum = atr.textContent
                            // 파일형식
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "file_type" == atr.nodeName) {
                            fileType = atr.textContent
                            // 시리즈 총 분권
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "serialcount" == atr.nodeName) {
                            serialCount = atr.textContent
                            // 도서 제목
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "title" == atr.nodeName) {
                            title = atr.textContent
                            // 저자명
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "author" == atr.nodeName) {
                            author = atr.textContent
                            // 출판사
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "publisher" == atr.nodeName) {
                            publisher = atr.textContent
                            // 부제
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "subtitle" == atr.nodeName) {
                            subtitle = atr.textContent
                            // 이용형태
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "service_type" == atr.nodeName) {
                            serviceType = atr.textContent
                            // 대여 만료일시
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "expire_date" == atr.nodeName) {
                            expireDate = atr.textContent
                            // ISBN
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "isbn" == atr.nodeName) {
                            isbn = atr.textContent
                            // 도서 가격
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "fixed_price" == atr.nodeName) {
                            fixedPrice = atr.textContent
                            // 간행물번호
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "series_num" == atr.nodeName) {
                            seriesNum = atr.textContent
                            // 이름
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "name" == atr.nodeName) {
                            name = atr.textContent
                            // 뷰 가능 여부
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "view_yn" == atr.nodeName) {
                            viewYn = atr.textContent
                            // 다운로드 가능 여부
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "download_yn" == atr.nodeName) {
                            downloadYn = atr.textContent
                            // 주문일자
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "order_time" == atr.nodeName) {
                            orderTime = atr.textContent
                            // 전권번호
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "before_series_num" == atr.nodeName) {
                            beforeSeriesNum = atr.textContent
                            // 간행물 도서명
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "series_title" == atr.nodeName) {
                            seriesTitle = atr.textContent
                            // 완결 여부
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "complete_yn" == atr.nodeName) {
                            completeYn = atr.textContent
                            // 표지 도서번호
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "cover_book_num" == atr.nodeName) {
                            coverBookNum = atr.textContent
                            // 리더 종류
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "reader_type" == atr.nodeName) {
                            readerType = atr.textContent
                            // 대상 페이지 URL (값이 있으면 URL 디코딩)
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "target_page_url" == atr.nodeName) {
                            val value = atr.textContent
                            // Only a non-empty value is decoded, so for example a%2Fb+c becomes
                            // a/b c, while an empty string is kept as it is; a malformed percent
                            // sequence makes decode throw, which ends the whole parse.
                            targetPageUrl = if (value != null && value.isNotEmpty()) {
                                URLDecoder.decode(value, "utf-8")
                            } else {
                                value
                            }
                            // 총 연권수
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "series_count" == atr.nodeName) {
                            seriesCount = atr.textContent
                            /* 대여일수 */
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "order_rental_term" == atr.nodeName) {
                            orderRentalTerm = atr.textContent
                            // 전체다운로드 가능 여부
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "set_yn" == atr.nodeName) {
                            setYn = atr.textContent
                            // 만료 코드
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "expire_code" == atr.nodeName) {
                            expireCode = atr.textContent
                            // 파일 코드
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "file_code" == atr.nodeName) {
                            fileCode = atr.textContent
                            // 이미지 URL
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "image_url" == atr.nodeName) {
                            imageUrl = atr.textContent
                            // 만료 시간
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "expire_time" == atr.nodeName) {
                            expireTime = atr.textContent
                            // 파일 제목
                        } else if (atr.nodeType == Node.ATTRIBUTE_NODE && "file_title" == atr.nodeName) {
                            fileTitle = atr.textContent
                        }
                    }

                    // Keys with an empty-string default are always present in the object, while
                    // keys with a null default are left out when the row lacked the attribute,
                    // which the isNull checks below depend on.
                    val jObj = JSONObject()
                    makeObject(jObj, "user_num", user_num, "")
                    makeObject(jObj, "order_num", orderNum, "")
                    makeObject(jObj, "book_num", bookNum, null)
                    makeObject(jObj, "serial_num", serialNum, null)
                    // 도서번호와 시리즈번호가 모두 없으면 빈 도서번호를 넣는다
                    if (bookNum == null && serialNum == null) {
                        jObj.put("book_num", "")
                    }
                    makeObject(jObj, "title", title, "")
                    makeObject(jObj, "subtitle", subtitle, "")
                    makeObject(jObj, "split_num", splitNum, "")
                    makeObject(jObj, "file_type", fileType, "")
                    makeObject(jObj, "serialcount", serialCount, "")
                    makeObject(jObj, "name", name, "")
                    makeObject(jObj, "author", author, "")
                    makeObject(jObj, "publisher", publisher, "")
                    makeObject(jObj, "service_type", serviceType, "")
                    makeObject(jObj, "expire_date", expireDate, "")
                    makeObject(jObj, "isbn", isbn, "")
                    makeObject(jObj, "fixed_price", fixedPrice, "")
                    makeObject(jObj, "series_num", seriesNum, "")
                    makeObject(jObj, "view_yn", viewYn, "")
                    makeObject(jObj, "download_yn", downloadYn, "")
                    makeObject(jObj, "order_time", orderTime, "")
                    makeObject(jObj, "before_series_num", beforeSeriesNum, "")
                    makeObject(jObj, "series_title", seriesTitle, "")
                    makeObject(jObj, "complete_yn", completeYn, "")
                    makeObject(jObj, "cover_book_num", coverBookNum, "")
                    makeObject(jObj, "reader_type", readerType, "")
                    makeObject(jObj, "target_page_url", targetPageUrl, "")
                    makeObject(jObj, "series_count", seriesCount, null)
                    makeObject(jObj, "order_rental_term", orderRentalTerm, null)
                    makeObject(jObj, "set_yn", setYn, "")
                    makeObject(jObj, "expire_code", expireCode, null)
                    makeObject(jObj, "file_code", fileCode, null)
                    makeObject(jObj, "image_url", imageUrl, null)
                    makeObject(jObj, "expire_time", expireTime, null)
                    makeObject(jObj, "file_title", fileTitle, null)


                    // Tracing the choice: serial_num="S1" goes to serialJSONArray even with a
                    // book_num; serial_num="" with book_num="B1" goes to bookJSONArray; a row
                    // whose only identifier is expire_code="E1" also goes to bookJSONArray; a row
                    // with none of the three non-empty is dropped.
                    if (!jObj.isNull("serial_num") && "" != jObj.getString("serial_num")) {
                        serialJSONArray.put(jObj)
                    } else if ((!jObj.isNull("book_num") && "" != jObj.getString("book_num")) || (!jObj.isNull("expire_code") && "" != jObj.getString("expire_code"))) {
                        bookJSONArray.put(jObj)
                    }
                }
            }
        }
    }

    // 값이 없으면 기본값을 넣고, 기본값도 없으면 키를 넣지 않는다
    private fun makeObject(obj: JSONObject, objectName: String, objectVal: String?, defaultVal: String?) {
        // An empty string counts as a value and is stored as it is, so only a missing attribute
        // falls back to the default.
        if (objectVal != null) {
            obj.put(objectName, objectVal)
        } else if (defaultVal != null) {
            obj.put(objectName, defaultVal)
        }
    }


    /**
     * Pairs one DownloadDTO with one SerialSplitDTO; as an inner class, each instance also holds a
     * reference to its enclosing B2CDownService.
     */
    inner class Pair(val book: DownloadDTO, val serial: SerialSplitDTO)
}
