/*
 * Shows a progress screen while a background thread fetches free sample books and then their
 * images, and reports the outcome through notifyStop. onStart sets the message, clears
 * exceptionList and starts the worker; the worker stores the fetched list in list and posts any
 * failure to errorStop through postHandler. notifyStop either shows the collected error messages
 * or sets a result code from whether list is empty and finishes.
 */
package com.melveto.ui

import android.os.Bundle
import android.view.View

import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.hyoyeon.job.BookImgDownload
import com.melveto.hyoyeon.job.FreeSampleDownload
import com.melveto.mylibrary.dto.DownloadDTO

class FreeSampleActivity : AbstractProgressReceiveActivity() {
    var list: ArrayList<DownloadDTO>? = null
    private var process: Process? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        cancelBtn.visibility = View.INVISIBLE
    }

    override fun onStart() {
        super.onStart()
        val msg = getString(com.melveto.booklive.R.string.free_sample_book) + " 다운로드 중입니다."
        progressMessage.text = msg
        exceptionList.clear()
        // The null check means the worker starts once per activity instance, even if onStart runs
        // again after the screen returns.
        if (process == null) {
            process = Process()
            Thread(process, "FreeSample download").start()
        }
    }

    override fun notifyStop() {
        super.notifyStop()
        if (exceptionList.isNotEmpty()) {
            // 에러가 있는거
            val e = exceptionList[0]
            // A DeviceCountException shows only its own message; any other first error has every
            // collected message joined to it, one per line.
            if (e is DeviceCountException) {
                showDownloadErrorMessage(e.message)
            } else {
                var strMsg = exceptionList[0].message

                for (i in 1 until exceptionList.size) {
                    strMsg += "\n" + exceptionList[i].message
                }
                showDownloadErrorMessage(strMsg)
            }
            exceptionList.clear()
        } else {
            if (list!!.isEmpty()) {
                setResult(9)
            } else {
                setResult(3)
            }
            finish()
        }
    }

    /**
     * Cancelling is not offered here; the button is hidden in onCreate.
     */
    override fun onClickedCancelBtn() {
    }

    private inner class Process : Runnable {
        override fun run() {
            try {
                val dm = BookPlayer.getInstance().myLibraryManager!!

                val download = FreeSampleDownload(dm)
                list = download.doProcess()

                BookImgDownload(list).doProcess(this@FreeSampleActivity)
            } catch (e: Throwable) {
                postHandler.post { errorStop("다운로드 실패", e.message) }
            }
        }
    }
}
