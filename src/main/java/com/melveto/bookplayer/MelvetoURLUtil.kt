package com.melveto.bookplayer

import java.net.URLEncoder

/**
 * Builds the query strings of the store's pages.
 */
object MelvetoURLUtil {
    /**
     * Adds key=value after "?" or "&". The value is not encoded: callers encode it first.
     */
    @JvmStatic
    fun appendParameter(url: String?, key: String, value: String?): String {
        val base = url ?: ""
        return base + (if (base.indexOf('?') > -1) "&" else "?") + key + "=" + value
    }

    /**
     * Adds the signed-in member's number; the URL stays as it is when nobody is signed in.
     */
    @JvmStatic
    fun appendMemberNum(url: String): String {
        val memberNum = BookPlayer.instance.preference!!.memberNum
        if (memberNum.isNullOrEmpty()) {
            return url
        }
        return appendParameter(url, "member_num", memberNumUtf8(memberNum))
    }

    /**
     * The member number in its braced form, URL-encoded, for a member_num= value.
     */
    @JvmStatic
    fun memberNumUtf8(memberNum: String): String {
        return URLEncoder.encode(memberNumBrace(memberNum), "utf-8")
    }

    /**
     * "{x}" form of a member number, as Preference.memberNum keeps it; a braced value is kept.
     */
    @JvmStatic
    fun memberNumBrace(memberNum: String): String {
        val n = memberNum.trim()
        return if (n.startsWith("{") && n.endsWith("}")) n else "{$n}"
    }
}
