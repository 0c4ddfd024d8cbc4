package com.melveto.hyoyeon.job

import android.os.Build

import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference

import java.io.IOException
import java.net.URLEncoder

import org.json.JSONObject

class RegisterPmsDevice private constructor(
    private val pref: Preference?,
) : Runnable {
    override fun run() {
        try {
            // Without a token there is nothing to register, so this returns before the flag is
            // touched and leaves it as it was.
            if (pref!!.gcmToken == null) {
                return
            }
            // The flag is cleared before the request, so it stays false even when the send fails
            // or throws.
            pref.setRegisterPmsDevice(false)

            pref.setRegisterPmsDevice(SendPmsInfo().run {
                send(
                    pref.device_key!!.replace("-".toRegex(), ""),
                    pref.b2bmid,
                    pref.serial_num,
                    pref.isReceiveLibraryNotification,
                    pref.gcmToken,
                )
            })
        } catch (ex: Exception) {
            // Every failure, including a null device key or an unreadable response, is only
            // logged. The thread then ends and nothing is reported back; the result of send is
            // stored only when send returns.
            ex.printStackTrace()
        }
    }

    inner class SendPmsInfo : UrlGet() {
        /**
         * PMS 등록
         *
         * @param device_key                    디바이스 키
         * @param b2bmid                        B2B 가입자 아이디
         * @param terminal_serial               터미널 일련번호
         */
        @Throws(IOException::class)
        fun send(
            device_key: String?,
            b2bmid: String?,
            terminal_serial: String?,
            able: Boolean,
            gcmToken: String?,
        ): Boolean {
            // return false if there is no device key
            if (device_key == null || device_key.isEmpty()) {
                // An empty key returns before any network call.
                return false
            }

            // URL string
            val url =
                "https://pms.ebookvendor.example" + "/device/insert.php" + "?devicekey=" + device_key +
                    "&os=android" + "&os_version=" + BookPlayer.osVersion + "&model=" +
                    URLEncoder.encode(Build.MODEL, "utf-8") + "&app_version=" +
                    "3.0.31" + "&b2bmid=" + (b2bmid ?: "") +
                    "&terminal_serial=" + (terminal_serial ?: "") + "&device_token=" +
                    URLEncoder.encode(gcmToken, "utf-8") + "&library_push_able=" + (if (able) "Y" else "N")

            // This counts as success only when the response's "success" field reads "true". The
            // "&app=b2b" part always goes last.
            return "true" == findString(post("$url&app=b2b"))
        }

        @Throws(IOException::class)
        private fun findString(ret: String?): String {
            try {
                // A null body, a body that is not JSON, or a missing "success" field all become an
                // IOException.
                val jobj = JSONObject(ret)
                return jobj.getString("success")
            } catch (ex: Exception) {
                throw IOException(ex.message)
            }
        }
    }

    companion object {
        /**
         * PMS 등록을 위한 호출
         *
         * @param pref 설정
         */
        fun register(pref: Preference?) {
            // Each call starts a new thread, so overlapping calls are not serialized.
            Thread(RegisterPmsDevice(pref), "RegisterPmsDevice").start()
        }
    }
}
