/*
 * Works as an interstitial screen that gets the next item (a book, or a book within a serial or
 * series) ready to read and then hands it to a viewer or audio activity. When the window attaches,
 * CheckBookFileTask either opens an item that is already on the device or queues a download with
 * BookFileDownload. When the base class reports that progress has stopped, notifyStop either shows
 * the collected errors or opens the item. The Load task opens the content through LoadActivity on
 * a background thread, and its onPostExecute picks the next activity from the play type and file
 * format. The book, serial and series fields are read from the intent in onCreate and drive every
 * branch, checked in the order serial, series, book.
 */
package com.melveto.ui

import android.content.Intent
import android.database.sqlite.SQLiteException
import android.graphics.Color
import android.os.AsyncTask
import android.os.Bundle
import android.os.Parcelable
import android.view.MotionEvent
import android.view.View
import com.melveto.audio.AudioPlayer
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.MelvetoURLUtil
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.Preference
import com.melveto.epubreader.ContentNotLoadingException
import com.melveto.epubreader.DrmException
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.ExpireException
import com.melveto.hyoyeon.job.BookFileDownload
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.pdfreader.PdfPlayer
import com.melveto.widget.SafeAlertDialog
import java.io.IOException

class ViewNextBookActivity : AbstractProgressReceiveActivity() {
    private var audioPlayer: AudioPlayer? = null
    private lateinit var bfd: BookFileDownload
    private var epubDocument: EpubDocument? = null
    private var pdfPlayer: PdfPlayer? = null
    private lateinit var pref: Preference
    private var series: SeriesDTO? = null
    private var serial: SerialSplitDTO? = null
    private var book: DownloadDTO? = null
    /**
     * Defaults to 10 when the intent has no extra. It is passed unchanged to the epub and PDF
     * loaders and to the book viewer.
     */
    private var loadContentState = 10
    /**
     * Set just before the activity finishes itself, so that dispatchTouchEvent can swallow input
     * while the activity closes.
     */
    private var isFinished = false

    /**
     * Applies the display preferences (background color and manual brightness) before reading the
     * three DTO extras. A missing book always finishes the activity, even when a serial or series
     * extra is present.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        // immersive full-screen flags
        window.decorView.systemUiVisibility = 5894
        if (BookPlayer.hasPie()) {
            window.attributes.layoutInDisplayCutoutMode = 1
        }
        val preference = BookPlayer.getInstance().preference!!
        this.pref = preference
        viewNextLayout.setBackgroundColor(this.pref.backgroundColor)
        // Brightness is only forced when automatic brightness is off. Otherwise the window keeps
        // the system value.
        if (!this.pref.isAutoBrithness) {
            changeScreenBrightness(this.pref.screenBrightness)
        }
        this.bfd = BookFileDownload(this)
        this.isFinished = false
        if (this.intent != null) {
            val intent = this.intent
            this.book = intent.getParcelableExtra("book")
            this.serial = intent.getParcelableExtra("serial")
            this.series = intent.getParcelableExtra("series")
            this.loadContentState = intent.getIntExtra("loadContentState", 10)
        }
        // The activity stops here, but the rest of the lifecycle can still run, so isFinished is
        // set as well.
        if (this.book == null) {
            BookPlayer.showToast(this, "book is null", 0)
            this.isFinished = true
            finish()
        }
    }

    /**
     * Reapplies the immersive flags each time focus returns, because leaving the window, for
     * example for a dialog, can drop them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            window.decorView.systemUiVisibility = 5894
        }
    }

    /**
     * Once isFinished is true every touch is consumed and none reaches the views, so nothing can
     * react while the next activity starts.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        return if (this.isFinished) {
            true
        } else super.dispatchTouchEvent(motionEvent)
    }

    /**
     * The display cutout bound is calculated before the file check starts. The check runs again
     * each time the activity is attached to a window.
     */
    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (BookPlayer.hasPie()) {
            BookPlayer.calcDisplayCutoutBound(this)
        }
        CheckBookFileTask().execute()
    }

    /**
     * Only the first collected exception is checked for a device-count limit. Any other first
     * error causes all messages to be joined and shown as a single download error.
     */
    override fun notifyStop() {
        super.notifyStop()
        if (this.exceptionList.isNotEmpty()) {
            val error = exceptionList[0]
            // The device-count case handles only this first exception; any later entries in the
            // list are dropped when it is cleared.
            if (error is DeviceCountException) {
                val deviceCountException = error
                val message = deviceCountException.message
                moveMyDeviceManagePage(message, deviceCountException.memberNum(), deviceCountException.userId())
            } else {
                var message = error.message
                // Messages are joined with newlines. For example, errors "A" and "B" become
                // "A\nB".
                for (i in 1 until this.exceptionList.size) {
                    message = message + "\n" + this.exceptionList[i].message
                }
                showDownloadErrorMessage(message)
            }
            // The list is cleared so that the same errors are not reported again on a later stop
            // notification.
            this.exceptionList.clear()
        } else if ("free" == this.book!!.user_num as String?) {
            startNextFreeBook()
        } else {
            startNextBook()
        }
    }

    /**
     * Posts to postHandler so the dialog is built from that handler's thread. Each button on
     * either dialog finishes this activity.
     */
    private fun moveMyDeviceManagePage(message: String?, member_num: String?, user_id: String?) {
        postHandler.post(object : Runnable {
            override fun run() {
                // If the stored member number does not match the braced member number from the
                // exception, a mismatch dialog that shows user_id is displayed. Otherwise the
                // device-limit dialog is shown.
                if (pref.memberNum != MelvetoURLUtil.memberNumBrace(member_num!!)) {
                    SafeAlertDialog(this@ViewNextBookActivity)
                        .setTitle("로그인 불일치").setMessage(
                            this@ViewNextBookActivity.getString(
                                R.string.user_id_missmatched_use_correct_login_id,
                                user_id
                            )
                        )
                        .setPositiveButton("확인") { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            finish()
                        }
                        .show()
                } else {
                    SafeAlertDialog(this@ViewNextBookActivity)
                        .setTitle("이용 단말기 대수 초과").setMessage(message)
                        .setPositiveButton("기기관리 이동") { _, _ ->
                            val intent =
                                Intent(this@ViewNextBookActivity, MyDeviceManageActivity::class.java)
                            // Builds the device page URL with the member number appended, then
                            // adds device_key with every hyphen removed. For example, "ab-cd-ef"
                            // becomes "abcdef".
                            val appendMemberNum =
                                MelvetoURLUtil.appendMemberNum("https://www.reader-shop.example/mRoute.asp?page_type=device")
                            val melvetoURLUtil = MelvetoURLUtil
                            val pref = pref as Preference
                            intent.putExtra(
                                "url",
                                melvetoURLUtil.appendParameter(
                                    appendMemberNum,
                                    "device_key",
                                    Regex("-").replace(pref.device_key!!, "")
                                )
                            )
                            this@ViewNextBookActivity.startActivity(intent)
                            this@ViewNextBookActivity.finish()
                        }.setNegativeButton("취소"
                        ) { dialogInterface, _ ->
                            dialogInterface.dismiss()
                            finish()
                        }.show()
                }
            }
        })
    }


    /**
     * Shuts down the download queue before closing, so queued downloads stop together with the
     * screen.
     */
    override fun onClickedCancelBtn() {
        bfd.shutdown()
        isFinished = true
        finish()
    }

    /**
     * Looks up a fresh record by id for whichever DTO comes first among serial, series and book.
     * The item is opened only if that stored record is marked as downloaded.
     */
    private fun startNextBook() {
        val myLibraryManager = BookPlayer.getInstance().myLibraryManager!!
        if (serial != null) {
            val splitDTO = myLibraryManager.getSerial(serial!!.id)
            if (splitDTO != null && splitDTO.isDownloaded) {
                openSerial()
                return
            }
            // A serial that is not downloaded ends the check here. The series and book are never
            // tried.
            return
        }
        if (series != null) {
            val seriesDTO = myLibraryManager.getSeries(series!!.id)
            if (seriesDTO != null && seriesDTO.isDownloaded) {
                openSeries()
                return
            }
            return
        }
        if (book != null) {
            val downloadDTO = myLibraryManager.getBook(book!!.id)
            if (downloadDTO != null && downloadDTO.isDownloaded) {
                openBook()
            }
        }
    }

    /**
     * Unlike startNextBook, this reads isDownloaded from the DTOs passed in the intent without any
     * lookup. A serial or series that is not downloaded falls through to the next check, so with
     * an undownloaded serial and a downloaded book, the book is opened.
     */
    private fun startNextFreeBook() {
        if (serial != null) {
            if (serial!!.isDownloaded) {
                openSerial()
                return
            }
        }
        if (series != null) {
            if (series!!.isDownloaded) {
                openSeries()
                return
            }
        }
        if (book != null && book!!.isDownloaded) {
            openBook()
        }
    }

    /**
     * All three open methods start the same Load task. Load chooses what to open from which DTO
     * field is set, not from which method was called.
     */
    private fun openBook() {
        Load().execute()
    }

    private fun openSerial() {
        Load().execute()
    }



    private fun openSeries() {
        Load().execute()
    }


    /**
     * Maps the format to a viewer: 3 to 7 open Epub30ViewerActivity and 8, 9 or 15 open
     * PdfViewerActivity. Load only calls this with 5 or 8. All three DTOs and loadContentState are
     * forwarded.
     */
    private fun runBookViewActivity(fileFormat: Int) {
        val viewIntent: Intent? = when (fileFormat) {
            3, 4, 5, 6, 7 ->
                Intent(this, Epub30ViewerActivity::class.java)
            8, 9, 15 ->
                Intent(this, PdfViewerActivity::class.java)
            else -> null
        }
        viewIntent!!.putExtra("book", book as Parcelable?)
        viewIntent.putExtra("serial", serial as Parcelable?)
        viewIntent.putExtra("series", series as Parcelable?)
        viewIntent.putExtra("loadContentState", loadContentState)
        startActivity(viewIntent)
        // isFinished is set before finish() so that touches are ignored while the viewer is
        // starting.
        isFinished = true
        finish()
    }

    /**
     * Forwards the three DTOs but not loadContentState, unlike runBookViewActivity.
     */
    private fun runAudioPlayerActivity() {
        val audioIntent = Intent(this, AudioActivity::class.java)
        audioIntent.putExtra("book", book as Parcelable?)
        audioIntent.putExtra("serial", serial as Parcelable?)
        audioIntent.putExtra("series", series as Parcelable?)
        startActivity(audioIntent)
        isFinished = true
        finish()
    }

    /**
     * Brightness values of 0.1 or more go directly to the window. Lower values keep the window at
     * 0.1 and add a black overlay that gets more opaque as the requested value drops.
     */
    private fun changeScreenBrightness(brightness: Float) {
        val window = this.window
        val attributes = window.attributes
        if (brightness < 0.1f) {
            // below the minimum window brightness, darken with an overlay instead
            background.setVisibility(View.VISIBLE)
            // The alpha is (13 - brightness*100) * 16. For example, 0.05 gives (13 - 5) * 16 =
            // 128, 0.09 gives 64, and 0.0 gives 208.
            background.setBackgroundColor(Color.argb((13 - (brightness * 100.0f).toInt()) * 16, 0, 0, 0))
            attributes.screenBrightness = 0.1f
        } else {
            attributes.screenBrightness = brightness
            background.setBackgroundColor(4)
        }
        window.attributes = attributes
    }

    /**
     * Decides in the background whether the item can be opened at once or must be downloaded
     * first. Returning null means the step was started without error. A returned Throwable is
     * passed to errorStop.
     */
    private inner class CheckBookFileTask : AsyncTask<Void?, Void?, Throwable?>() {
        override fun doInBackground(vararg params: Void?): Throwable? {
            // Errors from an earlier run are cleared so that notifyStop reports only errors from
            // this attempt.
            exceptionList.clear()
            if (serial != null) {
                // A downloaded serial is opened directly only if its expiry date has not changed.
                // Otherwise it is downloaded again.
                if (serial!!.isDownloaded && !serial!!.isChangedExpireDate!!) {
                    openSerial()
                    return null
                }
                // For a "free" book the book and the serial are queued together. Otherwise only
                // the serial is queued.
                if (book != null && "free" == book!!.user_num as String?) {
                    bfd.addDownloadBookSerial(book!!, serial!!)
                    return null
                }
                bfd.addDownloadSerial(serial!!)
            } else if (series != null) {
                // An expired series with service type 6, 7 or 10 is deleted from the library, and
                // an expired-book IOException is returned. No download is attempted.
                if ((series!!.service_type == 6 || series!!.service_type == 7 || series!!.service_type == 10) && series!!.isExpire) {
                    BookPlayer.getInstance().myLibraryManager!!.deleteSeries(series!!.id)
                    return IOException(getString(R.string.expired_book))
                }
                if (series!!.isDownloaded && !series!!.isChangedExpireDate!!) {
                    openSeries()
                    return null
                }
                if (book != null && "free" == book!!.user_num as String?) {
                    bfd.addDownloadBookSeries(book!!, series!!)
                    return null
                }
                bfd.addDownloadSeries(series!!)
            } else {
                if (book == null) {
                    return IllegalArgumentException("book is null")
                }
                val downloadTime: CharSequence? = book!!.download_time
                // For a plain book, a non-empty download_time counts as being downloaded. With an
                // unchanged expiry date the book opens without a download.
                if (!downloadTime.isNullOrEmpty() && !book!!.isChangedExpireDate) {
                    openBook()
                    return null
                }
                bfd.addDownloadBook(book!!)
            }
            return null
        }

        /**
         * Success needs nothing here; only a returned Throwable leads to errorStop.
         */
        override fun onPostExecute(result: Throwable?) {
            if (result != null) {
                errorStop(result.message)
            }
        }
    }

    /**
     * Opens the content on a background thread through the LoadActivity helpers and stores the
     * returned player or document in the matching field. Any Throwable raised is returned instead
     * of being thrown.
     */
    private inner class Load : AsyncTask<Void?, Void?, Throwable?>() {
        override fun doInBackground(vararg params: Void?): Throwable? {
            return try {
                // Starts from the instances currently held by BookPlayer, so each loader receives
                // and returns the existing object.
                pdfPlayer = BookPlayer.getInstance().pdfPlayer
                audioPlayer = BookPlayer.getInstance().audioPlayer
                epubDocument = BookPlayer.getInstance().epubDocument
                if (serial != null) {
                    // Play type 2 loads audio and 3 loads a zip. Any other play type falls back to
                    // the file format derived from the file name.
                    when (serial!!.playType) {
                        2 -> {
                            audioPlayer = LoadActivity.openAudioSerial(
                                audioPlayer,
                                book,
                                serial!!
                            )
                        }
                        3 -> {
                            LoadActivity.openSerialZip(
                                this@ViewNextBookActivity,
                                book,
                                serial!!,
                                postHandler
                            )
                        }
                        else -> {
                            when (FileFormat.getFileFormatByFileName(serial!!.file_name)) {
                                3, 4, 5, 6, 7 -> {
                                    epubDocument =
                                        LoadActivity.openSerial(
                                            this@ViewNextBookActivity,
                                            epubDocument,
                                            loadContentState,
                                            book,
                                            serial!!
                                        )
                                    return null
                                }
                                // This empty branch is the only one that does not return, so only
                                // formats 8, 9 and 15 reach the PDF open below the when.
                                8, 9, 15 -> {
                                }
                                10, 11 -> {
                                    audioPlayer =
                                        LoadActivity.openAudioSerial(
                                            audioPlayer,
                                            book,
                                            serial!!
                                        )
                                    return null
                                }
                                12 -> {
                                    LoadActivity.openSerialZip(
                                        this@ViewNextBookActivity,
                                        book,
                                        serial!!,
                                        postHandler
                                    )
                                    return null
                                }
                                else -> {
                                    // An unknown format is returned as an IOException, which then
                                    // goes to errorStop in onPostExecute.
                                    return IOException("올바르지 않은 파일 타입 입니다.")
                                }
                            }
                            // Reached only for formats 8, 9 and 15.
                            pdfPlayer = LoadActivity.openSerial(
                                this@ViewNextBookActivity,
                                pdfPlayer,
                                loadContentState,
                                book,
                                serial!!
                            )
                        }
                    }
                } else if (series != null) {
                    when (series!!.playType) {
                        2 -> {
                            audioPlayer = LoadActivity.openAudioSeries(
                                audioPlayer,
                                book,
                                series!!
                            )
                        }
                        3 -> {
                            LoadActivity.openSeriesZip(
                                this@ViewNextBookActivity,
                                series!!,
                                postHandler
                            )
                        }
                        else -> {
                            when (FileFormat.getFileFormatByFileName(series!!.file_name)) {
                                3, 4, 5, 6, 7 -> {
                                    epubDocument =
                                        LoadActivity.openSeries(
                                            this@ViewNextBookActivity,
                                            epubDocument,
                                            loadContentState,
                                            series!!,
                                            book
                                        )
                                    return null
                                }
                                8, 9, 15 -> {
                                }
                                10, 11 -> {
                                    audioPlayer =
                                        LoadActivity.openAudioSeries(
                                            audioPlayer,
                                            book,
                                            series!!
                                        )
                                    return null
                                }
                                12 -> {
                                    LoadActivity.openSeriesZip(
                                        this@ViewNextBookActivity,
                                        series!!,
                                        postHandler
                                    )
                                    return null
                                }
                                else -> {
                                    return IOException("올바르지 않은 파일 타입 입니다.")
                                }
                            }
                            pdfPlayer = LoadActivity.openSeries(
                                this@ViewNextBookActivity,
                                pdfPlayer,
                                loadContentState,
                                series!!,
                                book
                            )
                        }
                    }
                } else if (book == null) {
                    // Normally never reached, because onCreate finishes when book is null. It is
                    // returned as an error rather than thrown.
                    return NullPointerException("Book")
                } else {
                    when (book!!.playType) {
                        2 -> {
                            audioPlayer = LoadActivity.openAudio(
                                audioPlayer,
                                book!!
                            )
                        }
                        3 -> {
                            LoadActivity.openZip(
                                this@ViewNextBookActivity,
                                book!!,
                                postHandler
                            )
                        }
                        else -> {
                            when (FileFormat.getFileFormatByFileName(book!!.file_name)) {
                                // For plain books only, format 14 also opens as an epub document,
                                // while serials and series send 14 to the invalid-type error.
                                3, 4, 5, 6, 7, 14 -> {
                                    epubDocument =
                                        LoadActivity.openBook(
                                            this@ViewNextBookActivity,
                                            epubDocument,
                                            book!!
                                        )
                                    return null
                                }
                                8, 9, 15 -> {
                                }
                                10, 11 -> {
                                    audioPlayer =
                                        LoadActivity.openAudio(
                                            audioPlayer,
                                            book!!
                                        )
                                    return null
                                }
                                12 -> {
                                    LoadActivity.openZip(
                                        this@ViewNextBookActivity,
                                        book!!,
                                        postHandler
                                    )
                                    return null
                                }
                                else -> {
                                    return IOException("올바르지 않은 파일 타입 입니다.")
                                }
                            }
                            pdfPlayer = LoadActivity.openBook(
                                this@ViewNextBookActivity,
                                pdfPlayer,
                                book!!
                            )
                        }
                    }
                }
                null
            } catch (e: SQLiteException) {
                e.printStackTrace()
                e
            } catch (e: Throwable) {
                e
            }
        }

        /**
         * Runs on the main thread after loading. On failure, the opened book and audio are closed
         * before errorStop is called. On success, the same play-type and format rules as Load
         * choose the next activity.
         */
        override fun onPostExecute(result: Throwable?) {
            if (result != null) {
                BookPlayer.getInstance().closeOpenedBook()
                BookPlayer.getInstance().closeOpenedAudio()
                // Expiry, DRM, content-loading and SQLite errors pass only their message to
                // errorStop.
                if (result is ExpireException) {
                    errorStop(result.message)
                    return
                }
                if (result is DrmException || result is ContentNotLoadingException) {
                    errorStop(result.message)
                    return
                }
                if (result is SQLiteException) {
                    errorStop(result.message)
                    return
                }
                // Any other Throwable is passed to errorStop as the exception itself, not only its
                // message.
                errorStop(result)
                return
            }
            // The routing mirrors Load. Formats 3 to 7 go to the epub viewer, 8, 9 and 15 to the
            // PDF viewer, and 10 or 11 to the audio activity.
            if (serial != null) {
                if (serial!!.playType == 2) {
                    runAudioPlayerActivity()
                    return
                } else if (serial!!.playType != 3) {
                    when (FileFormat.getFileFormatByFileName(serial!!.file_name)) {
                        3, 4, 5, 6, 7 -> {
                            runBookViewActivity(5)
                            return
                        }
                        8, 9, 15 -> {
                            runBookViewActivity(8)
                            return
                        }
                        10, 11 -> {
                            runAudioPlayerActivity()
                            return
                        }
                        else -> {
                            // Other formats, including 12, launch no activity, and this screen
                            // stays open.
                            return
                        }
                    }
                } else {
                    // Play type 3 (zip) launches no activity from this method.
                    return
                }
            } else if (series != null) {
                if (series!!.playType == 2) {
                    runAudioPlayerActivity()
                    return
                } else if (series!!.playType != 3) {
                    when (FileFormat.getFileFormatByFileName(series!!.file_name)) {
                        3, 4, 5, 6, 7 -> {
                            runBookViewActivity(5)
                            return
                        }
                        8, 9, 15 -> {
                            runBookViewActivity(8)
                            return
                        }
                        10, 11 -> {
                            runAudioPlayerActivity()
                            return
                        }
                        else -> {
                            return
                        }
                    }
                } else {
                    return
                }
            } else if (book!!.playType == 2) {
                runAudioPlayerActivity()
                return
            } else if (book!!.playType != 3) {
                when (FileFormat.getFileFormatByFileName(book!!.file_name)) {
                    3, 4, 5, 6, 7, 14 -> {
                        runBookViewActivity(5)
                        return
                    }
                    8, 9, 15 -> {
                        runBookViewActivity(8)
                        return
                    }
                    10, 11 -> {
                        runAudioPlayerActivity()
                        return
                    }
                    else -> {
                        return
                    }
                }
            } else {
                return
            }

        }
    }
}
