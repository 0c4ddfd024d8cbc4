/*
 * Re-downloads the book, serial or series passed in the launching intent, then opens it in
 * LoadActivity or reports what went wrong. onCreate reads the intent extras and calls
 * startDownloadLayout, which closes whatever BookPlayer has open and queues the item with
 * BookFileDownload. When the download stops, the base class calls notifyStop. If any exceptions
 * were collected in the shared exceptionList, notifyStop shows them; otherwise startNextBook
 * checks the stored copy and hands it to one of the open methods. Serial takes priority over
 * series, and series over book, both when queueing and when opening.
 */
package com.melveto.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.hyoyeon.job.BookFileDownload
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.widget.SafeAlertDialog
import java.util.Date

class CheckForBookFileUpdateActivity : AbstractProgressReceiveActivity() {
    /**
     * Created in onCreate before anything is queued; onClickedCancelBtn shuts it down.
     */
    private lateinit var bfd: BookFileDownload

    private var book: DownloadDTO? = null
    private var serial: SerialSplitDTO? = null
    private var series: SeriesDTO? = null
    /**
     * Set only by startNextBook when an open method is about to run, so notifyStop knows whether
     * to finish the activity itself.
     */
    private var nextBookOpened = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        bfd = BookFileDownload(this)

        // Both views stay hidden until startDownloadLayout makes them visible.
        downloadLayout?.visibility = View.INVISIBLE
        progressMessage?.visibility = View.INVISIBLE

        // Any extra that is absent stays null, and the null checks in startDownloadLayout and
        // startNextBook decide what happens.
        if (intent != null) {
            book = intent.getParcelableExtra("book")
            serial = intent.getParcelableExtra("serial")
            series = intent.getParcelableExtra("series")
        }

        startDownloadLayout()
    }

    private fun startDownloadLayout() {
        BookPlayer.getInstance().closeOpenedTTS()
        BookPlayer.getInstance().closeOpenedAudio()
        BookPlayer.getInstance().closeOpenedBook()

        progressMessage?.visibility = View.VISIBLE
        downloadLayout?.visibility = View.VISIBLE
        progressMessage?.text = getString(R.string.download_bookfile_progress)
        // Clearing the list first keeps errors from an earlier run out of this run's dialog.
        exceptionList.clear()

        // The book extra is required even when a serial or series is given, because openSerial and
        // openSeries pass it to LoadActivity and openSeries dereferences it.
        if (book == null) {
            this.errorStop("올바르지 않은 접근 입니다.", "book is null")
            return
        }

        // Only one item is queued, chosen in the order serial, series, book, which is the same
        // order startNextBook uses to open it.
        if (serial != null) {
            serial!!.download_time = ""
            bfd.addDownloadSerial(serial!!)
        } else if (series != null) {
            series!!.download_time = ""
            bfd.addDownloadSeries(series!!)
        } else if (book != null) {
            book!!.download_time = ""
            bfd.addDownloadBook(book!!)
        } else {
            this.errorStop("올바르지 않은 접근 입니다.", "serial is null or series is null")
        }
    }

    override fun notifyStop() {
        super.notifyStop()

        // With errors present the activity returns here without opening or finishing, so the error
        // message is left on screen.
        if (exceptionList.isNotEmpty()) {
            var ex = exceptionList[0]
            // When the first exception is a DeviceCountException, only its message is shown and
            // any later exceptions are dropped.
            if (ex is DeviceCountException) {
                this.showDownloadErrorMessage(ex.message)
            } else {
                var dialogMessage = ex.message
                // Messages are joined with newlines, so three exceptions with messages a, b and c
                // give "a\nb\nc".
                for (i in 1 until exceptionList.size) {
                    ex = exceptionList[i]
                    dialogMessage += ("\n" + ex.message)
                }

                this.showDownloadErrorMessage(dialogMessage)
            }

            exceptionList.clear()
            return
        }

        startNextBook()

        // The open methods finish the activity themselves, after their dialog when one is shown.
        if (!nextBookOpened) finish()
    }

    /**
     * Looks up the lend record for the id and compares its expire_time with the current time.
     */
    private fun isExpired(id: Long): Boolean {
        val mlm = BookPlayer.getInstance().myLibraryManager!!
        val lend = mlm.findLend(id)
        var date: Date? = null
        try {
            // If the lend record is missing or expire_time cannot be parsed, the exception is
            // swallowed and date stays null, so the item counts as not expired.
            date = BookPlayer.parseDate(lend!!.expire_time)
        } catch (ignored: Exception) {
        }

        // The comparison is strict, so an expire time equal to now is not yet expired.
        return date != null && date < Date()
    }

    private fun openBook(book: DownloadDTO) {
        // Service type 3 is judged by the lend record through isExpired, while types 6, 7 and 10
        // below use the book's own isExpire flag.
        if (book.service_type == 3 && isExpired(book.id)) {
            // The dialog is posted rather than shown inline. Confirm deletes the book before
            // finishing, and cancel only finishes.
            postHandler.post {
                SafeAlertDialog(this)
                        .setTitle("<" + book.title + ">")
                        .setMessage(getString(R.string.lending_expired_book))
                        .setCancelable(false)
                        .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialogInterface, i ->
                            BookPlayer.getInstance().deleteBook(book)
                            finish()
                        }
                        .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
                            finish()
                        }
                        .show()
            }
            return
        }

        if (book.service_type == 6 || book.service_type == 7 || book.service_type == 10) {
            if (book.isExpire) {
                postHandler.post {
                    SafeAlertDialog(this)
                            .setTitle("<" + book.title + ">")
                            .setMessage(getString(R.string.expired_book))
                            .setCancelable(false)
                            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialogInterface, i ->
                                BookPlayer.getInstance().deleteBook(book)
                                finish()
                            }
                            .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
                                finish()
                            }
                            .show()
                }
                return
            }
        }

        // Reached only when no expiry dialog was posted; the activity finishes right after
        // starting LoadActivity.
        val intent = Intent(this, LoadActivity::class.java)
        intent.putExtra("book", book)
        startActivity(intent)
        finish()
    }

    /**
     * The book may be null here; it is passed to LoadActivity unchanged alongside the serial.
     */
    private fun openSerial(book: DownloadDTO?, serial: SerialSplitDTO) {
        if (serial.service_type == 6 || serial.service_type == 7 || serial.service_type == 10) {
            if (serial.isExpire) {
                postHandler.post {
                    SafeAlertDialog(this)
                            .setTitle("<" + serial.name + ">")
                            .setMessage(getString(R.string.expired_book))
                            .setCancelable(false)
                            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialogInterface, i ->
                                BookPlayer.getInstance().deleteSerial(serial)
                                finish()
                            }
                            .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
                                finish()
                            }
                            .show()
                }
                return
            }
        }

        val intent = Intent(this, LoadActivity::class.java)
        intent.putExtra("book", book)
        intent.putExtra("serial", serial)
        startActivity(intent)
        finish()
    }

    private fun openSeries(book: DownloadDTO?, series: SeriesDTO) {
        // The dialog title uses split_name, falling back to title when split_name is null or
        // empty.
        val st = if (series.split_name.isNullOrEmpty())
            series.title
        else
            series.split_name


        if (series.service_type == 6 || series.service_type == 7 || series.service_type == 10) {
            if (series.isExpire) {
                postHandler.post {
                    SafeAlertDialog(this)
                            .setTitle("<" + st + ">")
                            .setMessage(getString(R.string.expired_book))
                            .setCancelable(false)
                            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialogInterface, i ->
                                BookPlayer.getInstance().deleteSeries(series)
                                finish()
                            }
                            .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
                                finish()
                            }
                            .show()
                }
                return
            }
        }

        // The series' own isExpire flag is checked first. For book types 3 or 11, the book's lend
        // record is then checked, and on expiry the whole series is deleted.
        if (book!!.service_type == 3 || book.service_type == 11) {
            if (isExpired(book.id)) {
                postHandler.post {
                    SafeAlertDialog(this)
                            .setTitle("<" + st + ">")
                            .setMessage(getString(R.string.lending_expired_book))
                            .setCancelable(false)
                            .setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { dialogInterface, i ->
                                BookPlayer.getInstance().deleteSeries(series)
                                finish()
                            }
                            .setNegativeButton(getString(R.string.cancel)) { dialogInterface, i ->
                                finish()
                            }
                            .show()
                }
                return
            }
        }

        val intent = Intent(this, LoadActivity::class.java)
        intent.putExtra("book", book)
        intent.putExtra("series", series)
        startActivity(intent)
        finish()
    }

    /**
     * Cancelling only shuts down the downloader and does not finish the activity here.
     */
    override fun onClickedCancelBtn() {
        bfd.shutdown()
    }

    /**
     * The download is judged complete from the copy stored in myLibraryManager, but the intent's
     * objects are what get passed to the open methods. If no stored copy is downloaded,
     * nextBookOpened stays false and notifyStop finishes the activity.
     */
    private fun startNextBook() {
        val mlm = BookPlayer.getInstance().myLibraryManager!!
        if (serial != null) {
            val sc = mlm.getSerial(serial!!.id)
            if (sc != null && sc.isDownloaded) {
                nextBookOpened = true
                openSerial(book, serial!!)
            }
        } else if (series != null) {
            val seriesDTO = mlm.getSeries(series!!.id)
            if (seriesDTO != null && seriesDTO.isDownloaded) {
                nextBookOpened = true
                openSeries(book, series!!)
            }
        } else if (book != null) {
            val storedBook = mlm.getBook(book!!.id)
            if (storedBook != null && storedBook.isDownloaded) {
                nextBookOpened = true
                openBook(book!!)
            }
        }
    }
}
