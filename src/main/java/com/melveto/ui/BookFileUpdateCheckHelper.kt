package com.melveto.ui

import android.os.Handler
import android.os.Looper
import com.melveto.hyoyeon.job.CheckBookFileUpdated
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO

/**
 * Asks the file server, off the main thread, whether the stored file of a book changed after it
 * was downloaded, and gives the answer on the main thread.
 */
object BookFileUpdateCheckHelper {
    interface ResultCallback {
        fun onCheckResult(result: Boolean)
    }

    /**
     * The file of a serial part or series volume is checked when one is given, else the book's.
     * Any failure answers false.
     */
    fun check(cb: ResultCallback, book: DownloadDTO?, series: SeriesDTO?, serial: SerialSplitDTO?) {
        val handler = Handler(Looper.getMainLooper())
        Thread({
            val result = try {
                val fileName = serial?.file_name ?: series?.file_name ?: book?.file_name
                val downloadTime = serial?.download_time ?: series?.download_time ?: book?.download_time
                val splitNum = serial?.split_num ?: series?.split_num ?: book?.split_num
                // A series volume is filed under its own book_num, a serial part under the serial's.
                val bookNum = if (serial == null && series != null) series.book_num else book?.book_num
                CheckBookFileUpdated(bookNum, splitNum, fileName).isUpdated(downloadTime)
            } catch (e: Exception) {
                e.printStackTrace()
                false
            }
            handler.post { cb.onCheckResult(result) }
        }, "BookFileUpdateCheck").start()
    }
}
