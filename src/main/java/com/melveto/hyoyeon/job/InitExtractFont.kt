/*
 * Copies three fonts bundled as app assets into the app's private files directory under .ttf
 * names. Each copy is skipped when a file of the same length already exists there. doProcess
 * copies them in a fixed order, and the first exception stops the rest. Instances compare equal
 * only to the string InitExtractFont.
 */
package com.melveto.hyoyeon.job

import android.content.Context
import com.melveto.bookplayer.BookPlayer
import java.io.File

class InitExtractFont {
    val name = "InitExtractFont"

    override fun equals(other: Any?): Boolean {
        return name == other
    }

    override fun hashCode(): Int {
        return name.hashCode()
    }

    @Throws(Exception::class)
    fun doProcess() {
        extractFontFile("NanumGothic.png", "NanumGothic.ttf")
        extractFontFile("NanumMyeongjo.png", "NanumMyeongjo.ttf")
        extractFontFile("KoPubDotumMedium.png", "KoPubDotumMedium.ttf")
    }

    @Throws(Exception::class)
    private fun extractFontFile(src: String, dest: String) {
        val context: Context = BookPlayer.instance
        val dest_file = File(context.filesDir, dest)

        val `in1` = context.assets.open(src)
        // available() is taken as the asset's size. This stream serves only the size check, so the
        // copy below opens the asset again.
        val src_size = `in1`.available().toLong()
        `in1`.close()

        // Equal length is the only test, so an existing file of the same size is kept as is.
        if (dest_file.exists() && dest_file.length() == src_size) {
            return
        }

        // copy file
        val `is` = context.assets.open(src)
        // MODE_PRIVATE replaces any existing file of this name.
        val fos = context.openFileOutput(dest, Context.MODE_PRIVATE)
        val buffer = ByteArray(1024)
        // Copies in 1024-byte chunks until read returns -1.
        while (true) {
            val count = `is`.read(buffer)
            if (count == -1) {
                break
            }
            fos.write(buffer, 0, count)
        }
        fos.flush()
        `is`.close()
        fos.close()
    }

}
