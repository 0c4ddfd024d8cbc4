package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import com.melveto.booklive.R
import com.melveto.bookplayer.DeviceCountException
import com.melveto.hyoyeon.job.SyncBookFileDownload
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.util.CallbackIndicator

/**
 * Shows download progress for a preview book, then passes the book to LoadActivity. The book comes
 * from the "book" intent extra.
 */
class ViewPreviewActivity : AbstractProgressReceiveActivity() {
    private var book: DownloadDTO? = null
    private var pd: PreviewDownload? = null
    private var isOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Retrieve the book DTO from the intent
        if (intent != null) {
            book = intent.getParcelableExtra<DownloadDTO>("book")
        }
    }

    override fun onStart() {
        super.onStart()

        // Set the progress message to display
        progressMessage.text = getString(R.string.view_preview)
        // Clear any previous exceptions
        exceptionList.clear()
        // Without a book there is nothing to fetch or open, so the activity stops with an error
        // instead of continuing.
        if (book == null) {
            // If no book is provided, stop with an error
            errorStop("올바르지 않은 접근 입니다.", "book is null")
            return
        }
        if (!book!!.isDownloaded) {
            // If the book is not downloaded, start downloading it in a new thread
            if (pd == null) {
                pd = PreviewDownload()
                Thread(pd, "Preview download") // Start the preview download process
                    .start()
            }
            return
        }
        // If the book is already downloaded, open it
        openBook(book!!)
    }

    /**
     * When errors were collected, the first one decides the message. A DeviceCountException is
     * shown alone; anything else is shown with all other messages joined by newlines in list
     * order.
     */
    override fun notifyStop() {
        super.notifyStop()
        // If there are any exceptions, handle them and show an error message
        if (exceptionList.isNotEmpty()) {
            // If the first exception is a DeviceCountException, show a specific error message
            val e = exceptionList.get(0) as Throwable
            if (e is DeviceCountException) {
                showDownloadErrorMessage(e.message)
            } else {
                // Otherwise, aggregate all error messages and show them
                var msg = e.message
                // For a single exception this range is empty, so only the first message is shown.
                for (i in 1..<exceptionList.size) {
                    msg += "\n" + (exceptionList.get(i) as Throwable).message
                }
                showDownloadErrorMessage(msg)
            }
            // Clearing here stops the same errors from being shown again on a later stop.
            exceptionList.clear()
            return
        }
        finish()
    }

    override fun onDestroy() {
        // If the book is downloaded, open it when the activity is destroyed
        val book = book
        // A download that succeeds ends in finish() through notifyStop. If isDownloaded is true by
        // then, the book is handed on here unless it was already opened.
        if (book != null && book.isDownloaded && !isOpened) {
            openBook(book)
        }
        super.onDestroy()
    }

    override fun onClickedCancelBtn() {
        // Shutdown the preview download process when the cancel button is clicked
        pd!!.shutdown()
    }

    private fun openBook(book: DownloadDTO) {
        isOpened = true
        // Determine the file type based on its file name
        when (FileFormat.getFileFormatByFileName(book.file_name)) {
            6 -> book.file_type = "A"
            9 -> book.file_type = "B"
            11 -> book.file_type = "D"
            else -> {}
        }
        // Navigate to the LoadActivity to load the book content
        val intent = Intent(this, LoadActivity::class.java)
        intent.putExtra("book", book) // Pass the book DTO
        intent.putExtra(
            "loadContentState",
            0
        )
        startActivity(intent)
        finish()
    }

    private inner class PreviewDownload : Runnable, BookFileDownloadCallback, CallbackIndicator {
        /**
         * True only while run() is active. setIndicator reports it as the go-on flag.
         */
        @Volatile
        private var isContinue = false
        @Volatile
        private var isCancelled = false
        private val sbfd: SyncBookFileDownload

        init {
            this.sbfd = SyncBookFileDownload()
        }

        @Synchronized
        fun shutdown() {
            isCancelled = true
            isContinue = false
            (this as java.lang.Object).notifyAll()
        }

        override fun setIndicator(max: Long, curr: Long): Boolean {
            // Update the progress of the download
            progress(max, curr)
            return isContinue
        }

        override fun run() {
            // Set before doProcess starts, so the first setIndicator call does not report false.
            synchronized(this) { isContinue = !isCancelled }
            try {
                notifyStart() // Notify that the download has started
                notifyBegin(book!!.title) // Notify the beginning of the download process
                // Perform the synchronous book file download process
                sbfd.doProcess(book!!, this, this)
            } catch (e: Exception) {
                // Errors are queued rather than rethrown. This lets the thread still reach
                // notifyStop, which shows them.
                raiseException(e)
            }
            isContinue = false
            notifyStop() // Notify the end of the download process
        }

        override fun onReceivedDownloadInfo(dto: DownloadDTO) {
            // Not used in this context
        }

        override fun onReceivedDownloadInfo(seDTO: SerialSplitDTO) {
            // Not used in this context
        }

        override fun onReceivedDownloadInfo(seriesDTO: SeriesDTO) {
            // Not used in this context
        }
    }
}
