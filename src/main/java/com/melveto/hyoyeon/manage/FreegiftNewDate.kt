/*
 * Asks the server for the latest free-gift date and returns it as a string, with the text "false"
 * meaning offline, a response without a root node, or no date found. The public check property
 * tests network state before calling the private reader.
 */
package com.melveto.hyoyeon.manage

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.job.UrlGet
import com.dsg.openoz.xml.XPathReader
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

class FreegiftNewDate : UrlGet() {
    private fun readFreegitfNewDateInfo(): String {
        val serverUrl = "https://www.melveto.com/xml/freegift_new_date.asp"
        // The response goes straight to XPathReader.
        val ret = this.get(serverUrl)

        var newDate: String? = null
        val reader = XPathReader(ret)
        val rowList =
            reader.read(
                "/root",
                XPathConstants.NODE
            ) as Node? ?: return "false"
        val rowChild = rowList.childNodes
        val childLen = rowChild.length
        // Every row is scanned, and a later new_date replaces an earlier one, so the last one in
        // the document wins.
        for (i in 0 until childLen) {
            val childNode = rowChild.item(i)
            if (null != childNode && "row" == childNode.nodeName) {
                val attrs = childNode.attributes
                val attrLen = attrs.length
                for (j in 0 until attrLen) {
                    val attr = attrs.item(j)
                    if (attr.nodeType.toInt() != 2) continue
                    if ("new_date" == attr.nodeName) {
                        newDate = attr.textContent
                    }
                }
            }
        }
        return if (isValidDate(newDate)) newDate!! else "false"
    }

    val check: String
        get() {
            if (!BookPlayer.getInstance().isConnectedNetwork) {
                return "false"
            }
            return readFreegitfNewDateInfo()
        }

    /**
     * Only null is rejected; an empty attribute value is returned as a date.
     */
    private fun isValidDate(newDate: String?): Boolean {
        if (newDate == null) {
            return false
        }
        return true
    }
}
