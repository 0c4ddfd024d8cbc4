/*
 * Sends this device's push token and settings to a web service on a background thread and records
 * whether the server accepted them. register starts a new thread that runs run. run does nothing
 * when there is no GCM token; otherwise it calls SendDeviceInfo.send and stores the outcome in
 * registerPmsDevice. send builds the request, and findString reads the error_num attribute of the
 * first /root/row element in the XML reply; only 0 counts as success.
 */
package com.melveto.hyoyeon.job

import android.os.Build
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.dsg.openoz.xml.XPathReader
import java.io.IOException
import java.net.URLEncoder
import javax.xml.xpath.XPathConstants
import org.w3c.dom.Node

/**
 * 서버에 푸시정보 저장
 */
class RegisterGcmDevice private constructor(private val pref: Preference?) : Runnable {

    override fun run() {
        try {
            if (pref!!.gcmToken != null) {
                // The flag is cleared before the request, so it stays false if the call throws.
                // Any exception, including a NullPointerException from a null pref, is only
                // printed.
                pref.registerPmsDevice = false
                val send = SendDeviceInfo()
                val channelKey = send.send(pref.device_key!!.replace("-".toRegex(), ""), pref.isReceiveMelvetoNotification, pref.gcmToken)
                pref.registerPmsDevice = channelKey

                // Only on success are the current VERSION_INT and the flag saved; on failure the
                // false flag stays in memory, and nothing here saves it.
                if (channelKey) {
                    pref.versionInt = BookPlayer.VERSION_INT
                    pref.save()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    inner class SendDeviceInfo : UrlGet() {

        @Throws(IOException::class)
        fun send(device_key: String?, able: Boolean, gcm_id: String?): Boolean {
            // A null or empty device key sends nothing and returns false.
            if (device_key != null && device_key != "") {
                val ret = this[("https://www.ebookstore.example/xml/device_input.asp?" + "device_key=" + device_key
                        + "&device_name=" + URLEncoder.encode(Build.MODEL, "utf-8")
                        + "&os=android"
                        + "&push_able=" + (if (able) "Y" else "N")
                        + "&gcm_id=" + URLEncoder.encode(gcm_id, "utf-8")
                        + "&os_version=" + BookPlayer.osVersion
                        + "&app_version=" + "3.0.31")]
                return if ("0" == findString(ret)) {
                    true
                } else {
                    false
                }
            }
            return false
        }

        @Throws(IOException::class)
        private fun findString(ret: String): String? {
            val xpr = XPathReader(ret)
            val read: (String) -> Node? = { path: String -> xpr.read(path, XPathConstants.NODE) as Node? }

            var result: Node? = null
            val errorNum = "error_num"

            // Returns null when /root, its row or the error_num attribute is missing, and send
            // treats that as failure.
            result = read("/root")
            if (result != null) {
                result = read("/root/row")
                if (result != null) {
                    val nnm = result.attributes
                    val len = nnm.length
                    var i = 0
                    while (i < len) {
                        result = nnm.item(i)
                        if (result.nodeType == Node.ATTRIBUTE_NODE) {
                            if (errorNum == result.nodeName) {
                                return result.textContent
                            }
                        }
                        i++
                    }
                }
            }
            return null

        }
    }

    companion object {
        fun register(pref: Preference?) {
            val c = RegisterGcmDevice(pref)
            val t = Thread(c, "RegisterGcmDevice")
            t.start()
        }
    }

}
