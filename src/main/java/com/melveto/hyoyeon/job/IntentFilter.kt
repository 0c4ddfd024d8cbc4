/*
 * Turns an incoming Uri into an action code plus the query values that action needs. parse reads
 * the host and path, copies the raw encoded query into the query field, and calls the finder for
 * that action. A finder scans query for one key (three keys for /order), URL-decodes the value and
 * stores it in a public field such as book_num or cb. Callers take the returned DO_ code and read
 * the matching field; for DO_B2B they call findB2b afterwards, which reads the same query field.
 * isOurService is a separate check on the scheme.
 */
package com.melveto.hyoyeon.job

import android.net.Uri
import com.melveto.bookplayer.BookPlayer
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLDecoder

/**
 * Intent 처리
 *
 */
@Suppress("unused")
class IntentFilter(var uri: Uri?) {
    val name = "IntentFilter"
    override fun equals(`object`: Any?): Boolean {
        return name == `object`
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    /**
     * True only when the Uri's scheme equals APP_INTENT_SCHEME; a Uri with no scheme has a null
     * scheme, so the result is false.
     */
    fun isOurService(data: Uri): Boolean {
        if (APP_INTENT_SCHEME == data.scheme) {
            return true
        }
        return false
    }

    //웹서비스로부터 받은 인텐트 데이터를 확인함
    fun parse(): Int { //서비스파라미터를 구분 코드값을 리턴함
        // Starts at 0, and stays 0 when neither the host nor the path matches a known value.
        var ret = 0
        val uri = uri
        // A null uri makes the !! throw NullPointerException; a null host or path simply matches
        // nothing.
        val host = uri!!.host
        val path = uri.path
        // The query is kept percent-encoded so that each finder decodes only its own value. A Uri
        // with no query yields an empty string, so no key is found and no field is written.
        query = uri.encodedQuery ?: ""
        if (HOST_URL == host) { //무브 (도서검색창 띄우기)
            ret = DO_MOVE
            findMove()
        } else if (HOST_BOOKLIVE == host) {
            // Under the booklive host only the /bcode path is handled; any other path returns 0.
            if (BCODE == path) {
                ret = DO_BCODE
                finbBcode()
            }
        } else if (HOST_MELVETO == host) {
            if (INSTALL_SHORTCUT_PAGE == path) { //바로가기생성
                ret = DO_CREATE_SHORTCUT
                findShortcut()
            } else if (UNINSTALL_SHORTCUT_PAGE == path) { //바로가기삭제
                // Uninstall and card payment return their code without extracting any value.
                ret = DO_UNINSTALL_SHORTCUT
            } else if (PREVIEW == path) { //도서상세보기
                ret = DO_PUT_PREVIEW
                findBooknum()
            } else if (HOST_KCP_PAY == path) { //카드결제
                // HOST_KCP_PAY is compared against the path under the melveto host, not against
                // the host.
                ret = DO_KCP
            } else if (DOWN == path) {
                ret = DO_DOWN
                findCB()
            } else if (PRELISTEN == path) { //프리리스닝
                ret = DO_PUT_PRELISTEN
                findBooknum()
            } else if (ORDER == path) { //도서구매
                ret = DO_ORDER
                findOrder()
            }
        } else if (HOST_B2B == host) { //B2B모바일 전용 웹서비스
            // No value is extracted here; callUrl is read only by findB2b, from the query stored
            // above.
            ret = DO_B2B
        }
        return ret
    }

    ///////////////////////////////////////////
    //바로가기 처리
    //////////////////////////////////////////
    private fun findShortcut() { //intent filter상에 존재하는 쿼리스트링 문자열 기준으로 해당되는 문자열을 analyzStr변수에 넣는다. ex)book_num=91244432 or EBOOK_NM=제목 등
        var analyzStr: String? = null
        // Each finder finds key=, takes everything up to the next & or the end of the query, and
        // decodes it. If the key is missing the field keeps its previous value, because parse
        // never resets the fields.
        val pos = query!!.indexOf("name=")
        var pos2 = 0
        if (pos > -1) {
            pos2 = query!!.indexOf("&", pos + 5)
            if (pos2 > -1) {
                analyzStr = query!!.substring(pos + 5, pos2)
            } else {
                analyzStr = query!!.substring(pos + 5)
            }
            try {
                shortcut = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
        }
    }

    //intent filter상에 존재하는 쿼리스트링 문자열 기준으로 해당되는 문자열을 analyzStr변수에 넣는다. ex)book_num=91244432 or EBOOK_NM=제목 등
    private fun findBooknum() {
        var analyzStr: String? = null
        // Example: for the query book_num=91244432&x=1, pos is 0 and pos2 is 17 (the first & after
        // index 9), so substring(9, 17) gives 91244432.
        val pos = query!!.indexOf("book_num=")
        var pos2 = 0
        if (pos > -1) {
            pos2 = query!!.indexOf("&", pos + 9)
            if (pos2 > -1) {
                analyzStr = query!!.substring(pos + 9, pos2)
            } else {
                analyzStr = query!!.substring(pos + 9)
            }
            try {
                // URLDecoder turns + into a space and %XX escapes into UTF-8 characters. Only
                // UnsupportedEncodingException is caught, so a malformed escape throws
                // IllegalArgumentException out of parse.
                book_num = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
        }
    }

    /////////////////////////////////////////
    //url 처리
    /////////////////////////////////////////
    private fun findMove() { //intent filter상에 존재하는 쿼리스트링 문자열 기준으로 해당되는 문자열을 analyzStr변수에 넣는다. ex)book_num=91244432 or EBOOK_NM=제목 등
        var analyzStr: String? = null
        val pos = query!!.indexOf("url=")
        val endpos = query!!.indexOf("&", pos + 4)
        if (pos > -1) {
            analyzStr = if (endpos > -1) query!!.substring(pos + 4, endpos) else query!!.substring(pos + 4)
            try {
                move = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    ////////////////////////////////////////////////
    //b2b 입고통보 처리
    ///////////////////////////////////////////////
    @Throws(IOException::class)
    fun findB2b(): B2BWebService? {
        var getUrl: String? = null
        // query is assigned by parse, so this must run after parse; otherwise the !! throws
        // NullPointerException.
        val pos = query!!.indexOf("callUrl=")
        val endpos = query!!.indexOf("&", pos + 8)
        if (pos > -1) {
            getUrl = if (endpos > -1) query!!.substring(pos + 8, endpos) else query!!.substring(pos + 8)
            try {
                // If decoding fails with UnsupportedEncodingException, the still-encoded value is
                // passed on.
                getUrl = URLDecoder.decode(getUrl, "utf-8")
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
            val deviceId =
                BookPlayer.getInstance().preference!!.device_key!!.replace("-".toRegex(), "")
            return B2BWebService(deviceId, getUrl)
        }
        // Null when the query holds no callUrl key.
        return null
    }

    /**
     * Reads order_num, view and serial_num independently of each other; each key that is absent
     * leaves its field unchanged.
     */
    private fun findOrder() {
        var analyzStr: String? = null
        var pos = query!!.indexOf("order_num=")
        var pos2 = 0
        var endpos = 0
        if (pos > -1) {
            pos2 = query!!.indexOf("&", pos + 10)
            if (pos2 > -1) {
                analyzStr = query!!.substring(pos + 10, pos2)
            } else {
                analyzStr = query!!.substring(pos + 10)
            }
            try {
                order_num = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
        }
        pos = query!!.indexOf("view=")
        if (pos > -1) {
            endpos = query!!.indexOf("&", pos + 5)
            if (endpos > -1) {
                analyzStr = query!!.substring(pos + 5, endpos)
            } else {
                analyzStr = query!!.substring(pos + 5)
            }
            try {
                view = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
        }
        pos = query!!.indexOf("serial_num=")
        if (pos > -1) {
            endpos = query!!.indexOf("&", pos + 11)
            if (endpos > -1) {
                analyzStr = query!!.substring(pos + 11, endpos)
            } else {
                analyzStr = query!!.substring(pos + 11)
            }
            try {
                serial_num = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
        }
    }

    //intent filter상에 존재하는 쿼리스트링 문자열 기준으로 해당되는 문자열을 analyzStr변수에 넣는다. ex)book_num=91244432 or EBOOK_NM=제목 등
    private fun findCB() {
        var analyzStr: String? = null
        val pos = query!!.indexOf("cb=")
        val pos2: Int
        if (pos > -1) {
            pos2 = query!!.indexOf("&", pos + 3)
            if (pos2 > -1) {
                analyzStr = query!!.substring(pos + 3, pos2)
            } else {
                analyzStr = query!!.substring(pos + 3)
            }
            try {
                cb = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e1: UnsupportedEncodingException) {
                e1.printStackTrace()
            }
        }
    }

    private fun finbBcode() {
        var analyzStr: String? = null
        val pos = query!!.indexOf("bcode=")
        val pos2 = query!!.indexOf("&", pos + 6)
        if (pos > -1) {
            if (pos2 > -1) {
                analyzStr = query!!.substring(pos + 6, pos2)
            } else {
                analyzStr = query!!.substring(pos + 6)
            }
            try {
                bcode = URLDecoder.decode(analyzStr, "utf-8")
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Result fields, written only by the finders; each one stays null until its key is found in a
     * parsed query.
     */
    var shortcut: String? = null
    var book_num: String? = null
    var move: String? = null
    var order_num: String? = null
    var view: String? = null
    var serial_num: String? = null
    var cb: String? = null
    var bcode: String? = null
    var query: String? = null

    companion object {
        /**
         * Action codes returned by parse; 0 means no match.
         */
        const val DO_CREATE_SHORTCUT = 1 //바로가기생성
        const val DO_UNINSTALL_SHORTCUT = 2 //바루가기삭제
        const val DO_PUT_PREVIEW = 3 //도서상세보기
        const val DO_OPEN_BOOKSHELF = 4 //내서재열기
        const val DO_KCP = 5 //결제창
        const val DO_B2B = 6 //b2b입고
        const val DO_MOVE = 7 //searchbox
        const val DO_PUT_PRELISTEN = 8 //프리리스닝
        const val DO_ORDER = 9
        const val DO_DOWN = 10
        const val DO_BCODE = 11 //bcode

        //서비스 파라미터
        const val HOST_MELVETO = "melveto"
        /**
         * Host constants are compared with Uri.host; the constants that start with a slash are
         * compared with Uri.path.
         */
        const val HOST_BOOKLIVE = "booklive"
        const val HOST_KCP_PAY = "/kcp_pay"
        const val HOST_URL = "move"
        const val HOST_B2B = "b2b"
        const val INSTALL_SHORTCUT_PAGE = "/installShortcut"
        const val PREVIEW = "/preview"
        const val UNINSTALL_SHORTCUT_PAGE = "/uninstallShortcut"
        const val ORDER = "/order"
        const val DOWN = "/down"
        const val APP_INTENT_SCHEME = "bookcubebooklive"
        const val PRELISTEN = "/prelisten"
        const val BCODE = "/bcode"
    }
}
