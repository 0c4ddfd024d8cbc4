package com.melveto.util

import com.melveto.bookplayer.AppEnvironment
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Downloads one URL into a file: connect() sends the GET, download() writes the body and reports
 * each buffer to the indicator, which may cancel. The body goes to "<file>.tmp" first, so a
 * cancelled or broken download never leaves a partial file under the final name.
 */
class Downloader(private val url: String?, private val file: File, private val indicator: CallbackIndicator?) {
    private var conn: HttpURLConnection? = null

    @Throws(IOException::class)
    fun connect() {
        if (url.isNullOrEmpty()) throw IOException("다운로드 주소가 없습니다.")
        val c = URL(AppEnvironment.serverUrl(url)).openConnection() as HttpURLConnection
        conn = c
        c.connectTimeout = 3000
        c.useCaches = false
        c.requestMethod = "GET"
        if (c.responseCode >= 400) {
            throw IOException("$url Call Error:" + c.responseCode)
        }
    }

    /**
     * -1 when the server sent no length.
     */
    fun getContentLength(): Long {
        return conn?.contentLengthLong ?: -1L
    }

    /**
     * @return true when the whole body is in the file, false when the indicator cancelled
     */
    @Throws(IOException::class)
    fun download(): Boolean {
        val c = conn ?: throw IOException("connect() was not called.")
        val max = getContentLength()
        file.absoluteFile.parentFile?.mkdirs()
        val tmp = File(file.path + ".tmp")
        var done = 0L
        try {
            c.inputStream.use { input ->
                FileOutputStream(tmp).use { out ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val n = input.read(buffer)
                        if (n == -1) break
                        out.write(buffer, 0, n)
                        done += n
                        if (indicator != null && !indicator.setIndicator(max, done)) {
                            return false
                        }
                    }
                }
            }
            if (max >= 0 && done != max) {
                throw IOException("$url: $done of $max bytes received.")
            }
            if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
                throw IOException("Cannot write " + file.path)
            }
            return true
        } finally {
            tmp.delete()
        }
    }

    fun disconnect() {
        conn?.disconnect()
        conn = null
    }
}
