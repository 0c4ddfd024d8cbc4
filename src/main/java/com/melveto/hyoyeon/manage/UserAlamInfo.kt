/*
 * Asks the server whether a new notice should be shown for one member. getCheck() returns the
 * server's new_notice_display_yn text, or "false" when offline or when the reply is empty or lacks
 * that key.
 */
package com.melveto.hyoyeon.manage

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.UrlGet

import java.io.IOException

import org.json.JSONException
import org.json.JSONObject

class UserAlamInfo(private val memberNum: String) : UrlGet() {


    // 공지사항 불러오기
    @Throws(IOException::class, JSONException::class)
    private fun readAlamInfo(): String {
        var ret = "false"
        var uri: String = "https://www.shop.example/xml/alarm_new_check.asp"
        // The base address contains no ?, so this first branch never runs here, and member_num is
        // appended unencoded as the first parameter.
        if (uri.lastIndexOf("?") != -1) {
            uri += "&member_num=" + memberNum
        } else {
            uri += "?member_num=" + memberNum
        }

        val result = get(uri)
        if (result.isNotEmpty()) {
            val json = JSONObject(result)
            if(json.has("new_notice_display_yn")) {
                ret = json.getString("new_notice_display_yn")
            }
        }

        return ret
    }

    @Throws(IOException::class, JSONException::class)
    fun getCheck() : String {
        if(BookPlayer.instance.isConnectedNetwork) {
            return readAlamInfo()
        }
        return "false"
    }
}
