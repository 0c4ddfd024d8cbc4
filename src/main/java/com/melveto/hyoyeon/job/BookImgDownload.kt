package com.melveto.hyoyeon.job

import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.ServiceType
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.ui.ProgressReceive
import com.melveto.util.CallbackIndicator

/**
 * Downloads the covers of a list of books, one after another, on the caller's thread. An iBook
 * (no book_num) takes its image_url, a serial ("se"/"sf" numbers) the serial cover, any other book
 * the cover of cover_book_num, or of its own book_num.
 */
class BookImgDownload(private val list: List<DownloadDTO?>?) {

    fun doProcess() {
        doProcess(null)
    }

    /**
     * Reports notifyStart, notifyBegin/progress/notifyEnd per book and notifyStop last. A failed
     * cover goes to raiseException and the next one is tried unless it returns false.
     */
    fun doProcess(receive: ProgressReceive?) {
        val env = BookPlayer.instance.appEnvironment!!
        val downloader = BookImgDownloader(env.defaultBookImgPath, env.defaultBookImgPathI)
        val indicator = object : CallbackIndicator {
            override fun setIndicator(max: Long, curr: Long): Boolean {
                receive?.progress(max, curr)
                return true
            }
        }
        receive?.notifyStart()
        for (dto in list ?: emptyList()) {
            if (dto == null) continue
            receive?.notifyBegin(dto.title ?: "")
            try {
                val bookNum = dto.book_num
                if (BookPlayer.isIBook(dto)) {
                    downloader.downloadBookImgI(dto.expire_code, dto.file_code ?: "", dto.image_url, indicator)
                } else if (dto.service_type == ServiceType.B2C_SERIAL || bookNum!!.startsWith("se") || bookNum.startsWith("sf")) {
                    downloader.downloadSerialImg(bookNum!!, BookPlayer.density, indicator)
                } else {
                    val cover = dto.cover_book_num
                    downloader.downloadBookImg(if (cover.isNullOrEmpty()) bookNum else cover, BookPlayer.density, indicator)
                }
                receive?.notifyEnd()
            } catch (e: Exception) {
                if (receive != null && !receive.raiseException(e)) break
            }
        }
        receive?.notifyStop()
    }
}
