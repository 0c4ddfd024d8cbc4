package com.melveto.hyoyeon.job

import com.dsg.openoz.xml.XPathReader
import com.melveto.bookplayer.AppEnvironment
import java.io.IOException
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Element

/**
 * Asks the store for the app's latest version:
 * `<root><row version_int="30032" must_yn="Y" url="market://..."/></root>`.
 */
class VersionCheck(private val versionInt: Int) : UrlGet() {

    /**
     * @param mustOnly true to report only an update the store marks as required (must_yn="Y")
     * @return the update page when the store has a newer version, null otherwise
     */
    @Throws(IOException::class)
    fun checkVersion(mustOnly: Boolean): String? {
        val xml = get(AppEnvironment.VERSION_CHECK_URL + "&version_int=" + versionInt)
        val row = XPathReader(xml).read("/root/row", XPathConstants.NODE) as Element? ?: return null
        val latest = row.getAttribute("version_int").toIntOrNull() ?: return null
        if (latest <= versionInt || (mustOnly && row.getAttribute("must_yn") != "Y")) {
            return null
        }
        return row.getAttribute("url").ifEmpty { null }
    }
}
