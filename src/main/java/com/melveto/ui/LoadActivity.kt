/*
 * Loads the book, serial volume, series entry or image-pack archive passed in the launching
 * Intent, then hands off to a viewer activity or shows an error. LoadActivity reads the DTOs in
 * onCreate and starts the background Load task once the window is attached. Load picks the open
 * routine by file format: serial takes priority over series, and series over book. Each open
 * routine reuses or replaces the reader that BookPlayer.instance holds, restores the last read
 * position and stores the new reader back on BookPlayer.instance. onPostExecute then either starts
 * the matching viewer with the same extras or closes everything and shows a dialog. ZIP archives
 * are instead extracted and media-scanned, and MediaScan finishes the activity when scanning ends.
 */
package com.melveto.ui

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.database.sqlite.SQLiteException
import android.graphics.Rect
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.MediaStore
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.melveto.audio.AudioPlayer
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityLoadBinding
import com.melveto.epubreader.ContentNotLoadingException
import com.melveto.epubreader.DrmException
import com.melveto.epubreader.EpubDocument
import com.melveto.epubreader.EpubSetting
import com.melveto.epubreader.ExpireException
import com.melveto.mylibrary.FileFormat
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.pdfreader.PdfPlayer
import com.melveto.sunny.Content
import com.melveto.widget.SafeAlertDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Short-lived, full-screen loading screen: it holds the launch extras and the readers fetched from
 * BookPlayer, and always ends by finishing itself, either after starting a viewer, after a
 * confirmed error dialog, or from MediaScan.
 */
class LoadActivity : AppCompatActivity() {

    /**
     * Created in onCreate on the UI thread, so anything posted to it (error dialogs, the
     * image-pack dialog) runs on that thread even when posted from the background task or scanner
     * callbacks.
     */
    private lateinit var postHandler: Handler

    private lateinit var binding: ActivityLoadBinding
    private lateinit var pref: Preference

    /**
     * Local copies of the readers held by BookPlayer.instance; doInBackground refreshes them first
     * and then replaces whichever one the chosen open routine returns.
     */
    private var audioPlayer: AudioPlayer? = null
    private var pdfPlayer: PdfPlayer? = null
    private var epubDocument: EpubDocument? = null

    /**
     * Launch extras, any of which may be null; doInBackground checks serial first, then series,
     * then book.
     */
    private var book: DownloadDTO? = null
    private var series: SeriesDTO? = null
    private var serial: SerialSplitDTO? = null
    /**
     * Stays -1 when the Intent has no such extra; it is forwarded to the book viewers and passed
     * to openSerial and openSeries, where the value 10 selects the fixed start-of-file path.
     */
    private var loadContentState: Int = -1

    /**
     * Sets up a full-screen, immersive layout, reads the launch extras and applies the saved
     * background color and orientation; loading itself waits until onAttachedToWindow.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityLoadBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Lays the content out behind the status and navigation bars and hides both; the sticky
        // immersive flag makes the bars hide again after a swipe reveals them.
        window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        // Short-edges cutout mode lets the layout extend into a display cutout; the attribute is
        // only set when BookPlayer.hasPie reports support.
        if (BookPlayer.hasPie()) {
            window.attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // No-argument Handler binds to the looper of the calling thread, which is the UI thread
        // here.
        postHandler = Handler()

        // Each extra is read independently, so a missing one simply leaves its field null (or -1
        // for the state).
        if (intent != null) {
            val intent = intent

            book = intent.getParcelableExtra("book")

            serial = intent.getParcelableExtra("serial")

            series = intent.getParcelableExtra("series")

            loadContentState = intent.getIntExtra("loadContentState", -1)
        }

        // Throws if BookPlayer has no preference loaded; nothing below guards against that.
        pref = BookPlayer.instance.preference!!

        binding.loadLayout.setBackgroundColor(pref.backgroundColor)

        // Orientation follows the saved rotate setting and fixed orientation before any reader is
        // measured.
        BookPlayer.initOrientation(this, pref.isEnableRotate, pref.fixedOrientation)
    }

    /**
     * The window is attached at this point, so the cutout bound can be computed before the load
     * task measures view rectangles.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        if (book != null) {
            if (BookPlayer.hasPie()) {
                BookPlayer.calcDisplayCutoutBound(this)
            }
            Load().execute()
        } else {
            // With no book extra there is nothing to resolve, so the activity closes without
            // showing any message.
            finish()
        }
    }

    /**
     * Shows the full stack trace of an unexpected failure in a non-cancelable dialog whose confirm
     * button closes the activity; safe to call from the background thread because the dialog is
     * built inside postHandler.post.
     */
    private fun errorAndContinue(t: Throwable) {
        val outputStream = ByteArrayOutputStream(200)
        val ps = PrintStream(outputStream)
        // The trace is written into an in-memory buffer sized at 200 bytes initially; the buffer
        // grows as needed for longer traces.
        t.printStackTrace(ps)
        postHandler.post {
            val alert = SafeAlertDialog(this)
            alert.setTitle(getString(R.string.app_error_raise))
            try {
                // If the UTF-8 conversion fails, the dialog is shown with a title only.
                alert.setMessage(outputStream.toString("utf-8"))
            } catch (e: UnsupportedEncodingException) {
            }

            // Not cancelable, so the only way out is the confirm button, which finishes the
            // activity.
            alert.setCancelable(false)
            alert.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> finish() }
            alert.show()
        }
    }

    /**
     * Same dialog as the Throwable variant but shows only the given message; a null message leaves
     * the body empty.
     */
    private fun errorAndContinue(msg: String?) {
        postHandler.post {
            val alert = SafeAlertDialog(this)
            alert.setTitle(getString(R.string.app_error_raise))
            alert.setMessage(msg)

            alert.setCancelable(false)
            alert.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> finish() }
            alert.show()
        }
    }

    /**
     * Maps a format code to the viewer activity, copies all four launch values into its Intent,
     * starts it and finishes this screen. onPostExecute only passes 5 (EPUB family) or 8 (PDF
     * family); any code outside the listed cases yields null, and the !! below then throws.
     */
    private fun runBookViewActivity(format: Int) {
        val intent = when (format) {
            14, // EPUB3.0
            3, // EPUB2.0
            4, // KEPUB
            5, // OEBPS
            6, // MOBI
            7, // AZW
            -> Intent(this, Epub30ViewerActivity::class.java)
            8, // PDF
            9, // KPDF
            15, // DRM_PDF
            -> Intent(this, PdfViewerActivity::class.java)
            else -> null
        }

        // The Parcelable casts pick the putExtra overload for Parcelable, so null DTOs are still
        // written as explicit extras.
        intent!!.putExtra("book", book as Parcelable?)
        intent.putExtra("serial", serial as Parcelable?)
        intent.putExtra("series", series as Parcelable?)
        intent.putExtra("loadContentState", loadContentState)

        startActivity(intent)
        // Finishing right after startActivity removes the loader from the back stack, so Back from
        // the viewer skips it.
        finish()
    }

    /**
     * Audio counterpart of runBookViewActivity; it forwards the DTOs but not loadContentState.
     */
    private fun runAudioPlayerActivity() {
        val intent = Intent(this, AudioActivity::class.java)
        intent.putExtra("book", book as Parcelable?)
        intent.putExtra("serial", serial as Parcelable?)
        intent.putExtra("series", series as Parcelable?)
        startActivity(intent)
        finish()
    }

    /**
     * Performs the open on a worker thread and returns any failure as a value, so onPostExecute on
     * the UI thread decides between navigation and an error dialog.
     */
    private inner class Load : AsyncTask<Void, Void, Throwable>() {
        override fun doInBackground(vararg params: Void): Throwable? {
            try {
                // Starts from the readers BookPlayer already holds, which lets the open routines
                // return the same instance when the requested file is already loaded.
                pdfPlayer = BookPlayer.instance.pdfPlayer
                audioPlayer = BookPlayer.instance.audioPlayer
                epubDocument = BookPlayer.instance.epubDocument

                // Serial wins over series, and series over book: when both serial and series are
                // present, only serial is opened. The format is derived from the file name, not
                // from the DTO's file_type.
                if (serial != null) {
                    when (FileFormat.getFileFormatByFileName(serial!!.file_name)) {
                        15, // DRM_PDF
                        8, // PDF
                        9, // KPDF
                        -> pdfPlayer = openSerial(this@LoadActivity, pdfPlayer, loadContentState, book, serial!!)
                        3, // EPUB2.0
                        4, // KEPUB
                        5, // OEBPS
                        6, // MOBI
                        7, // AZW
                        -> epubDocument = openSerial(this@LoadActivity, epubDocument, loadContentState, book, serial!!)
                        10, // MP3
                        11, // AAC
                        -> audioPlayer = openAudioSerial(audioPlayer, book, serial!!)
                        // ZIP opens no reader; it records the read, extracts the archive and
                        // starts a media scan that later finishes this activity.
                        12, // ZIP
                        -> openSerialZip(this@LoadActivity, book, serial!!, postHandler)
                        else // 알수없음
                        -> return IOException("올바르지 않은 파일 타입 입니다.")
                    }
                } else if (series != null) {
                    when (FileFormat.getFileFormatByFileName(series!!.file_name)) {
                        15, // DRM_PDF
                        8, // PDF
                        9, // KPDF
                        -> pdfPlayer = openSeries(this@LoadActivity, pdfPlayer, loadContentState, series!!, book)
                        3, // EPUB2.0
                        4, // KEPUB
                        5, // OEBPS
                        6, // MOBI
                        7, // AZW
                        -> epubDocument = openSeries(this@LoadActivity, epubDocument, loadContentState, series!!, book)
                        10, // MP3
                        11, // AAC
                        -> audioPlayer = openAudioSeries(audioPlayer, book, series!!)
                        12, // ZIP
                        -> openSeriesZip(this@LoadActivity, series!!, postHandler)
                        else // 알수없음
                        -> return IOException("올바르지 않은 파일 타입 입니다.")
                    }
                } else {
                    // Returned rather than thrown, so it reaches onPostExecute and produces the
                    // stack-trace dialog like any other failure.
                    if (book == null) return NullPointerException("Book")

                    when (FileFormat.getFileFormatByFileName(book!!.file_name)) {
                        14, // EPUB3.0
                        3, // EPUB2.0
                        4, // KEPUB
                        5, // OEBPS
                        6, // MOBI
                        7, // AZW
                        -> epubDocument = openBook(this@LoadActivity, epubDocument, book!!)
                        15, // DRM_PDF
                        -> pdfPlayer = openBook(this@LoadActivity, pdfPlayer, book!!)
                        8, // PDF
                        9, // KPDF
                        -> pdfPlayer = openBook(this@LoadActivity, pdfPlayer, book!!)
                        10, // MP3
                        11, // AAC
                        -> audioPlayer = openAudio(audioPlayer, book!!)
                        12, // ZIP
                        -> openZip(this@LoadActivity, book!!, postHandler)
                        else // 알수없음
                        -> return IOException("올바르지 않은 파일 타입 입니다.")
                    }
                }

                // Null tells onPostExecute that loading succeeded.
                return null
            } catch (e: SQLiteException) {
                e.printStackTrace()

                // SQLite errors get their trace printed to the log as well, then take the same
                // return path as other failures.
                return e
            } catch (t: Throwable) {
                // Catching Throwable means even the NullPointerExceptions raised by !! on missing
                // preference, manager or DTO fields reach the error dialog instead of crashing the
                // worker thread.
                return t
            }
        }


        /**
         * Runs on the UI thread with the result of doInBackground. On success it re-derives the
         * format from the same file name and launches the viewer; on failure it releases both
         * readers and shows an error.
         */
        override fun onPostExecute(t: Throwable?) {
            if (t == null) {
                // Only EPUB family, PDF family and audio formats launch anything here; other
                // codes, including ZIP (12), fall through without finishing, leaving MediaScan or
                // the user to close the screen.
                if (serial != null) {
                    when (FileFormat.getFileFormatByFileName(serial!!.file_name)) {
                        3, // EPUB2.0
                        4, // KEPUB
                        5, // OEBPS
                        6, // MOBI
                        7, // AZW
                        -> runBookViewActivity(5)
                        8, // PDF
                        9, // KPDF
                        15, // DRM_PDF
                        -> runBookViewActivity(8)
                        10, // MP3
                        11, // AAC
                        -> runAudioPlayerActivity()
                    }
                } else if (series != null) {
                    when (FileFormat.getFileFormatByFileName(series!!.file_name)) {
                        3, // EPUB2.0
                        4, // KEPUB
                        5, // OEBPS
                        6, // MOBI
                        7, // AZW
                        -> runBookViewActivity(5)
                        8, // PDF
                        9, // KPDF
                        15, // DRM_PDF
                        -> runBookViewActivity(8)
                        10, // MP3
                        11, // AAC
                        -> runAudioPlayerActivity()
                    }
                } else {
                    // Only the plain-book branch lists 14 (EPUB3.0); for serial and series,
                    // doInBackground never opens format 14 either and returns an error for it
                    // instead.
                    when (FileFormat.getFileFormatByFileName(book!!.file_name)) {
                        3, // EPUB2.0
                        4, // KEPUB
                        5, // OEBPS
                        6, // MOBI
                        7, // AZW
                        14, // EPUB3.0
                        -> runBookViewActivity(5)
                        8, // PDF
                        9, // KPDF
                        15, // DRM_PDF
                        -> runBookViewActivity(8)
                        10, // MP3
                        11, // AAC
                        -> runAudioPlayerActivity()
                    }
                }
            } else {
                // Both readers are closed on failure, so a half-opened book or audio file does not
                // linger in BookPlayer.
                BookPlayer.instance.closeOpenedBook()
                BookPlayer.instance.closeOpenedAudio()
                // Expiry, DRM, content-loading and SQLite failures show only their message; every
                // other Throwable shows its full stack trace.
                if (t is ExpireException) {
                    errorAndContinue(t.message)
                } else if (t is DrmException || t is ContentNotLoadingException) {
                    errorAndContinue(t.message)
                } else if (t is SQLiteException) {
                    errorAndContinue(t.message)
                } else {
                    errorAndContinue(t)
                }
            }
        }
    }

    /**
     * Open routines shared through the companion; each follows the same order: reuse check, close
     * the previous reader, build and register the new one, look up read info, then open.
     */
    companion object {

        /**
         * @param ctx Activity
         * @param book EPUB2.0, KEPUB, OEBPS, MOBI, AZW, 파일들.
         */
        @Throws(IOException::class)
        fun openBook(ctx: AppCompatActivity, _epubDocument: EpubDocument?, book: DownloadDTO): EpubDocument {

            // Reuse requires a non-null download_time and a file name equal to the document's data
            // path; for example, reopening the same downloaded path returns the existing document
            // untouched, while a null download_time always forces a fresh open.
            if (_epubDocument != null) {
                if (book.download_time != null && book.file_name == _epubDocument.getDataPath()) {
                    return _epubDocument
                }
            }

            // The previous book reader is closed before the new one is registered, so BookPlayer
            // never holds two open books.
            BookPlayer.instance.closeOpenedBook()

            // Font, theme, page mode and view size are all fixed at construction time from the
            // current preferences.
            val epubDocument = makeEpubDocument(ctx)

            val book_num = book.book_num
            val split_num = book.split_num
            val file_type = book.file_type
            val series_num = book.series_num
            val expire_code = book.expire_code
            val file_code = book.file_code

            // Series number, expire code and file code come straight from the book DTO, which is
            // where the I-rental path keys its read info.
            epubDocument.setBookNumInfo(book_num, split_num, file_type, series_num, expire_code, file_code)

            epubDocument.title = book.title
            epubDocument.isbn = book.isbn
            epubDocument.price = book.fixed_price

            // Registered before openBook runs, so if openBook throws, onPostExecute's
            // closeOpenedBook can still find and close it.
            BookPlayer.instance.epubDocument = epubDocument

            var readInfo: ReadInfoDTO? = null

            // I대여 작품인경우 마지막 읽은 정보를 불러와야 함으로 로직 처리.
            if (BookPlayer.isIBook(book)) {
                readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfoI(expire_code, file_code, file_type)
            } else {
                readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
            }

            // Without a saved record the book opens with no content name, position 0 and the final
            // flag true; with one it opens at the saved content and mark position with the flag
            // false.
            if (readInfo == null) {
                epubDocument.openBook(ctx, book.file_name, BookPlayer.instance.preference!!.device_key!!, null, 0, true)
            } else {
                epubDocument.openBook(ctx, book.file_name, BookPlayer.instance.preference!!.device_key!!, readInfo.content, readInfo.mark_position, false)
            }

            return epubDocument
        }

        /**
         * 분권 파일을 열고, 마지막 읽은 정보가 있으면 그 위치부터 연다.
         */
        @Throws(IOException::class)
        fun openSerial(ctx: AppCompatActivity, _epubDocument: EpubDocument?, loadContentState: Int, book: DownloadDTO?, serial: SerialSplitDTO): EpubDocument {

            // Same reuse rule as openBook, applied to the serial's download time and file name.
            if (_epubDocument != null) {
                if (serial.download_time != null && serial.file_name == _epubDocument.getDataPath()) {
                    return _epubDocument
                }
            }

            BookPlayer.instance.closeOpenedBook()

            val epubDocument = makeEpubDocument(ctx)

            // Throws when book is null, so a serial launch always needs its parent book extra.
            val book_num = book!!.book_num
            val split_num = serial.split_num
            val file_type = serial.file_type
            // Display title joins the parent title and the volume name with a space, for example
            // "Title" and "Vol 2" become "Title Vol 2".
            val file_title = book.title + " " + serial.name

            // Serial volumes carry no series number, expire code or file code.
            epubDocument.setBookNumInfo(book_num, split_num, file_type, null, null, null)

            epubDocument.title = file_title

            epubDocument.isbn = serial.isbn
            epubDocument.price = serial.fixed_price

            BookPlayer.instance.epubDocument = epubDocument

            if (loadContentState == 10) { // 강제로 처음부터 읽는경우.
                // Unlike the no-record case below, this path passes false as the final flag even
                // though it also starts at position 0.
                epubDocument.openBook(ctx, serial.file_name, BookPlayer.instance.preference!!.device_key!!, null, 0, false)
            } else {
                // Serials always use the plain lookup by book number, split number and file type;
                // there is no I-rental branch here.
                val readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
                if (readInfo == null) {
                    epubDocument.openBook(ctx, serial.file_name, BookPlayer.instance.preference!!.device_key!!, null, 0, true)
                } else {
                    epubDocument.openBook(ctx, serial.file_name, BookPlayer.instance.preference!!.device_key!!, readInfo.content, readInfo.mark_position, false)
                }
            }

            return epubDocument
        }

        /**
         * 역회차가 붙은 단권 파일 열기
         *
         * @param ctx   Activity
         * @param book  파일정보
         * @param series 역회차파일
         * @return series 파일을 가리키는 EpubDocument 를 리턴한다.
         */
        @Throws(IOException::class)
        fun openSeries(ctx: AppCompatActivity, _epubDocument: EpubDocument?, loadContentState: Int, series: SeriesDTO, book: DownloadDTO?): EpubDocument {

            // Reuses the given document when the series entry's file is already loaded; otherwise
            // it builds a new one keyed by the series entry's own identifiers.
            if (_epubDocument != null) {
                if (series.download_time != null && series.file_name == _epubDocument.getDataPath()) {
                    return _epubDocument
                }
            }

            BookPlayer.instance.closeOpenedBook()

            val epubDocument = makeEpubDocument(ctx)

            val book_num = series.book_num
            val split_num = series.split_num
            val file_type = series.file_type
            // Only the series number comes from the parent book; book number, split number, file
            // type, expire and file codes all come from the series entry.
            val series_num = book!!.series_num
            val expire_code = series.expire_code
            val file_code = series.file_code

            epubDocument.setBookNumInfo(book_num, split_num, file_type, series_num, expire_code, file_code)

            // For a set (isSet_yn == 1), a non-empty split_name becomes the title; in every other
            // case the series title is used.
            if (book.isSet_yn == 1) {
                if (series.split_name.isNullOrEmpty()) {
                    epubDocument.title = series.title
                } else {
                    epubDocument.title = series.split_name
                }
            } else {
                epubDocument.title = series.title
            }

            epubDocument.isbn = series.isbn
            epubDocument.price = series.fixed_price

            BookPlayer.instance.epubDocument = epubDocument

            if (loadContentState == 10) { // 강제로 처음부터 읽는경우.
                // The saved read info is not looked up at all on this path.
                epubDocument.openBook(ctx, series.file_name, BookPlayer.instance.preference!!.device_key!!, null, 0, false)
            } else {
                var readInfo: ReadInfoDTO? = null

                // I대여 작품인경우 마지막 읽은 정보를 불러와야 함으로 로직 처리.
                if (BookPlayer.isIBook(book)) {
                    readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfoI(expire_code, file_code, file_type)
                } else {
                    readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
                }

                if (readInfo == null) {
                    epubDocument.openBook(ctx, series.file_name, BookPlayer.instance.preference!!.device_key!!, null, 0, true)
                } else {
                    epubDocument.openBook(ctx, series.file_name, BookPlayer.instance.preference!!.device_key!!, readInfo.content, readInfo.mark_position, false)
                }
            }

            return epubDocument
        }

        /**
         * @param ctx Activity
         * @param book PDF, KPDF 파일들.
         */
        @Throws(IOException::class)
        fun openBook(ctx: AppCompatActivity, _pdfPlayer: PdfPlayer?, book: DownloadDTO): PdfPlayer {

            // On reuse the player is marked as matching the previous file before being returned,
            // so the viewer can tell it did not reload.
            if (_pdfPlayer != null) {
                if (book.download_time != null && _pdfPlayer.dataPath == book.file_name) {
                    _pdfPlayer.setEqualPrevFile(true)
                    return _pdfPlayer
                }
            }

            BookPlayer.instance.closeOpenedBook()

            val book_num = book.book_num
            val split_num = book.split_num
            val file_type = book.file_type
            val series_num = book.series_num
            val expire_code = book.expire_code
            val file_code = book.file_code

            // The PDF player receives the file path and identifiers in its constructor, unlike
            // EpubDocument, which gets them through setBookNumInfo.
            val pdfPlayer = PdfPlayer(book.file_name, book_num, split_num, file_type, series_num, expire_code, file_code)

            pdfPlayer.title = book.title
            pdfPlayer.isbn = book.isbn
            pdfPlayer.price = book.fixed_price

            // The view rect must be set before openBook is called below.
            makePdfViewRect(pdfPlayer, ctx)

            BookPlayer.instance.pdfPlayer = pdfPlayer

            var readInfo: ReadInfoDTO? = null

            // I대여 작품인경우 마지막 읽은 정보를 불러와야 함으로 로직 처리.
            if (BookPlayer.isIBook(book)) {
                readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfoI(expire_code, file_code, file_type)
            } else {
                readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
            }

            // PDF players restore only the mark position; the saved content name used by EPUB is
            // not passed.
            if(readInfo == null) {
                pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!, 0,true)
            }else {
                pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!, readInfo.mark_position,false)
            }

            return pdfPlayer
        }

        /**
         * PDF 분권 파일일 경우 이어보기처리
         *
         * @param ctx   Activity
         * @param book  파일정보
         * @param serial 분권파일정보.
         * @return serial 파일을 가리키는 PdfPlayer 를 리턴한다.
         */
        @Throws(IOException::class)
        fun openSerial(ctx: AppCompatActivity, _pdfPlayer: PdfPlayer?, loadContentState: Int, book: DownloadDTO?, serial: SerialSplitDTO): PdfPlayer {

            // Same reuse and setEqualPrevFile rule as the book variant, matched on the serial file
            // name.
            if (_pdfPlayer != null) {
                if (serial.download_time != null && _pdfPlayer.dataPath == serial.file_name) {
                    _pdfPlayer.setEqualPrevFile(true)
                    return _pdfPlayer
                }
            }

            BookPlayer.instance.closeOpenedBook()

            val book_num = book!!.book_num
            val split_num = serial.split_num
            val file_type = serial.file_type
            val title = book.title + " " + serial.name

            // Serial PDFs carry null series number, expire code and file code, matching the EPUB
            // serial path.
            val pdfPlayer = PdfPlayer(serial.file_name, book_num, split_num, file_type, null, null, null)

            pdfPlayer.title = title
            pdfPlayer.isbn = serial.isbn
            pdfPlayer.price = serial.fixed_price

            makePdfViewRect(pdfPlayer, ctx)

            BookPlayer.instance.pdfPlayer = pdfPlayer

            if (loadContentState == 10) { // 강제로 처음부터 읽는경우.
                // Opens at position 0 with the flag false, while a missing record below opens at 0
                // with the flag true.
                pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!, 0, false)
            } else {
                val readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
                if(readInfo == null) {
                    pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!, 0,true)
                }else {
                    pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!, readInfo.mark_position,false)
                }
            }

            return pdfPlayer
        }

        /**
         * 역회차가 붙은 단권 파일 열기
         *
         * @param ctx   Activity
         * @param book  파일정보
         * @param series 역회차파일
         * @return series 파일을 가리키는 PdfPlayer 를 리턴한다.
         */
        @Throws(IOException::class)
        fun openSeries(ctx: AppCompatActivity, _pdfPlayer: PdfPlayer?, loadContentState: Int, series: SeriesDTO, book: DownloadDTO?): PdfPlayer {

            // Series PDF variant: same reuse check against the series file name.
            if (_pdfPlayer != null) {
                if (series.download_time != null && _pdfPlayer.dataPath == series.file_name) {
                    _pdfPlayer.setEqualPrevFile(true)
                    return _pdfPlayer
                }
            }

            BookPlayer.instance.closeOpenedBook()

            val book_num = series.book_num
            val split_num = series.split_num
            val file_type = series.file_type
            val series_num = book!!.series_num
            // Here expire and file codes come from the parent book, so the I-rental lookup below
            // is keyed by the book's codes, not the series entry's.
            val expire_code = book.expire_code
            val file_code = book.file_code

            val pdfPlayer = PdfPlayer(series.file_name, book_num, split_num, file_type, series_num, expire_code, file_code)

            // Same title rule as the EPUB series path: a set with a non-empty split_name uses
            // split_name, otherwise the series title.
            if (book.isSet_yn == 1) {
                if (series.split_name.isNullOrEmpty()) {
                    pdfPlayer.title = series.title
                } else {
                    pdfPlayer.title = series.split_name
                }
            } else {
                pdfPlayer.title = series.title
            }

            pdfPlayer.isbn = series.isbn
            pdfPlayer.price = series.fixed_price

            makePdfViewRect(pdfPlayer, ctx)

            BookPlayer.instance.pdfPlayer = pdfPlayer

            if (loadContentState == 10) { // 강제로 처음부터 읽는경우.
                pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!,0,false)
            } else {
                var readInfo: ReadInfoDTO? = null

                // I대여 작품인경우 마지막 읽은 정보를 불러와야 함으로 로직 처리.
                if (BookPlayer.isIBook(book)) {
                    readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfoI(expire_code, file_code, file_type)
                } else {
                    readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
                }

                if(readInfo == null) {
                    pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!,0,true)
                }else {
                    pdfPlayer.openBook(BookPlayer.instance.preference!!.device_key!!,readInfo.mark_position,false)
                }
            }

            return pdfPlayer
        }

        /**
         * makeViewRect is called with false before SCREEN_SIZE is read, and the PDF view rect then
         * covers the whole SCREEN_SIZE from the origin.
         */
        private fun makePdfViewRect(pdfPlayer: PdfPlayer, ctx: AppCompatActivity) {
            BookPlayer.instance.makeViewRect(ctx, false)
            pdfPlayer.viewRect = Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y)
        }

        /**
         * Fills metrics from the activity's default display; EpubSetting is built from these.
         */
        fun makeDisplayMetrics(ctx: AppCompatActivity): DisplayMetrics {
            val dm = DisplayMetrics()
            ctx.windowManager.defaultDisplay.getMetrics(dm)
            return dm
        }

        /**
         * Translates the saved viewer preferences into an EpubSetting, sizes it to the reading
         * area and returns a document with its font already loaded. The !! reads mean a missing
         * font name, size, line height or font file path throws.
         */
        private fun makeEpubDocument(ctx: AppCompatActivity): EpubDocument {

            val preference = BookPlayer.instance.preference!!

            val dm = makeDisplayMetrics(ctx)

            val setting = EpubSetting(dm)

            // Style
            setting.familyName = preference.fontName!!

            // The localized "original font" choice is not a loadable family, so it is swapped for
            // a fixed font family before loadFont runs.
            if (setting.familyName == ctx.getString(R.string.original_font)) {
                setting.familyName = "KoPubDotumMedium"
            }

            // fontSize and lineHeight are copied as stored; no range check is applied here.
            setting.fontSize = preference.fontSize!!

            // Line height is taken from the preference's minimum line height value.
            setting.lineHeight = preference.minLineHeight!!
            setting.useCssFontFamily = preference.isUseCssFontFamily
            setting.useCssFontStyle = !preference.isMustUseOnlyThisFont

            // Theme
            when (preference.viewerTheme) {
                // Themes 2 and 8 also force the text color onto all text; an unknown theme keeps
                // EpubSetting's default color.
                1 -> setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor1)
                2 -> {
                    setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor2)
                    setting.useOnlyThisColor = true
                }
                3 -> setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor3)
                4 -> setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor4)
                5 -> setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor5)
                6 -> setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor6)
                7 -> setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor7)
                8 -> {
                    setting.textColor = ContextCompat.getColor(ctx, R.color.viewerTextColor8)
                    setting.useOnlyThisColor = true
                }
                else -> {
                }
            }

            // The page mode may be overridden below once the device and orientation are known.
            setting.pageView = preference.epubPageView

            // myRect is the text area; deviceRect spans the full screen, and both are passed to
            // setViewRect.
            val myRect = BookPlayer.instance.makeViewRect(ctx, true)
            val deviceRect = Rect(0, 0, BookPlayer.SCREEN_SIZE.x, BookPlayer.SCREEN_SIZE.y)
            var rect = myRect

            // 태블릿 가로모드에서 양쪽보기가 허용되지 않으면 한쪽보기로 변경.
            if (setting.isTwoPageView) {
                // Two-page view survives only on a tablet, with the tablet two-page option enabled
                // and in landscape; failing any one of these sets pageView to 0.
                if (!BookPlayer.isTablet || preference.isTwoPageViewOnTabletMode == false || BookPlayer.getOrientation(ctx) != Configuration.ORIENTATION_LANDSCAPE) {
                    setting.pageView = 0
                }
            } else if (setting.isScrollView) { // 스크롤 보기의 좌우 여백설정 수정.
                // Scroll view keeps the horizontal margins but stretches the area from the top
                // edge to the full screen height.
                rect = Rect(rect.left, 0, rect.right, BookPlayer.SCREEN_SIZE.y)
            }

            // Any non-zero preference is collapsed to 1, so stored values 0 and 1 map to
            // themselves while, for example, 2 also becomes 1.
            setting.textAlign = if(preference.textAlign == 0) {
                preference.textAlign
            } else {
                1
            }

            // Width and height come from the possibly adjusted rect, so scroll view gets the
            // full-height value.
            setting.width = rect.width()
            setting.height = rect.height()
            setting.centerMargin = preference.centerMargin
            // Scroll margin is set to the full screen height.
            setting.scrollMargin = BookPlayer.SCREEN_SIZE.y

            // apply sets the view rects and loads the font before the document is returned to the
            // caller.
            return EpubDocument(setting, ctx.resources.assets).apply {
                setViewRect(deviceRect, rect)

                // Throws if BookPlayer has no file path for the chosen family.
                loadFont(setting.familyName, BookPlayer.instance.getFontFilePath(setting.familyName)!!)
            }
        }

        /**
         * Audio version of the book open path: reuses the player when download_time is set and the
         * path matches, otherwise closes the previous audio, builds and registers a new player and
         * opens it at the saved mark position or 0.
         */
        fun openAudio(_audioPlayer: AudioPlayer?, book: DownloadDTO): AudioPlayer {

            if (_audioPlayer != null) {
                if (book.download_time != null && _audioPlayer.dataPath == book.file_name) {
                    return _audioPlayer
                }
            }

            BookPlayer.instance.closeOpenedAudio()

            val book_num = book.book_num
            val split_num = book.split_num
            val file_type = book.file_type
            val series_num = book.series_num

            // Book number, split number and file type are required here; a null throws, and Load
            // reports it through the error dialog.
            val audioPlayer = AudioPlayer(book.file_name, book_num!!, split_num!!, file_type!!, series_num)
            audioPlayer.enableVibration(BookPlayer.instance.preference!!.isEnableVibration)
            audioPlayer.title = book.title
            audioPlayer.author = book.author

            BookPlayer.instance.audioPlayer = audioPlayer

            // Audio never uses the I-rental lookup; only the mark position is restored.
            val readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
            if (readInfo == null) {
                audioPlayer.open(BookPlayer.instance.preference!!.device_key!!, 0)
            } else {
                audioPlayer.open(BookPlayer.instance.preference!!.device_key!!, readInfo.mark_position)
            }

            return audioPlayer
        }

        /**
         * Series audio variant: identifiers come from the series entry, and series number and
         * author from the parent book, which must be non-null.
         */
        fun openAudioSeries(_audioPlayer: AudioPlayer?, book: DownloadDTO?, series: SeriesDTO): AudioPlayer {

            if (_audioPlayer != null) {
                if (series.download_time != null && _audioPlayer.dataPath == series.file_name) {
                    return _audioPlayer
                }
            }

            BookPlayer.instance.closeOpenedAudio()

            val book_num = series.book_num
            val split_num = series.split_num
            val file_type = series.file_type
            val series_num = book!!.series_num

            val audioPlayer = AudioPlayer(series.file_name, book_num!!, split_num!!, file_type!!, series_num)
            audioPlayer.enableVibration(BookPlayer.instance.preference!!.isEnableVibration)
            // The title is the split_name even when it is empty or null; the book/set title rule
            // used by the readers is not applied.
            audioPlayer.title = series.split_name
            audioPlayer.author = book.author

            BookPlayer.instance.audioPlayer = audioPlayer

            val readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
            if (readInfo == null) {
                audioPlayer.open(BookPlayer.instance.preference!!.device_key!!, 0)
            } else {

                // This Content object is built but not passed to open; only mark_position reaches
                // the player.
                val content = Content().apply {
                    name = readInfo.content
                    position = readInfo.mark_position
                }

                audioPlayer.open(BookPlayer.instance.preference!!.device_key!!,readInfo.mark_position)
            }

            return audioPlayer
        }

        /**
         * Serial audio variant: book number and author from the parent book, the rest from the
         * serial, and no series number.
         */
        fun openAudioSerial(_audioPlayer: AudioPlayer?, book: DownloadDTO?, serial: SerialSplitDTO): AudioPlayer {

            if (_audioPlayer != null) {
                if (serial.download_time != null && _audioPlayer.dataPath == serial.file_name) {
                    return _audioPlayer
                }
            }

            BookPlayer.instance.closeOpenedAudio()

            val book_num = book!!.book_num
            val split_num = serial.split_num
            val file_type = serial.file_type

            // As in openAudio, a null book number, split number or file type throws before any
            // player is registered.
            val audioPlayer = AudioPlayer(serial.file_name, book_num!!, split_num!!, file_type!!, null)
            audioPlayer.enableVibration(BookPlayer.instance.preference!!.isEnableVibration)
            audioPlayer.title = serial.name
            audioPlayer.author = book.author

            BookPlayer.instance.audioPlayer = audioPlayer

            val readInfo = BookPlayer.instance.myLibraryManager!!.getLastReadInfo(book_num, split_num, file_type)
            if (readInfo == null) {
                audioPlayer.open(BookPlayer.instance.preference!!.device_key!!, 0)
            } else {
                audioPlayer.open(BookPlayer.instance.preference!!.device_key!!,  readInfo.mark_position)
            }

            return audioPlayer
        }

        /**
         * Marks the archive as read and persists that, then extracts it; book readers and audio
         * players are not touched.
         */
        fun openZip(ctx: AppCompatActivity, book: DownloadDTO, postHandler: Handler) {
            BookPlayer.instance.run {
                val handler = myLibraryManager!!

                // Last read time is the current moment and progress is always "100", written
                // before extraction, so it is stored even if extraction later fails.
                book.last_read_time = BookPlayer.dateString(Date())
                book.read_progress = "100"
                handler.updateDownloadLastReadTimeAndReadProgress(book)

                // book_num names the output subfolder, so two archives with the same book number
                // extract into the same folder.
                extractZip(ctx, book.book_num, book.file_name, postHandler)
            }
        }

        /**
         * Same flow as openZip, but the series record is updated and the series' own book number
         * names the folder.
         */
        fun openSeriesZip(ctx: AppCompatActivity, series: SeriesDTO, postHandler: Handler) {
            BookPlayer.instance.run {
                val handler = myLibraryManager!!

                series.last_read_time = BookPlayer.dateString(Date())
                series.read_progress = "100"
                handler.updateSeriesLastReadTimeAndReadProgress(series)

                extractZip(ctx, series.book_num, series.file_name, postHandler)
            }
        }

        /**
         * Same flow for a serial; the folder is named after the parent book number, so a book's
         * serial packs share one folder.
         */
        fun openSerialZip(ctx: AppCompatActivity, book: DownloadDTO?, serial: SerialSplitDTO, postHandler: Handler) {
            BookPlayer.instance.run {
                val handler = myLibraryManager!!

                serial.last_read_time = BookPlayer.dateString(Date())
                serial.read_progress = "100"
                handler.updateSerialLastReadTimeAndReadProgress(serial)

                extractZip(ctx, book!!.book_num, serial.file_name, postHandler)
            }
        }

        /**
         * Creates the output folder, copies every archive entry into it, then starts a MediaScan
         * over the written files; the scan, not this method, finishes the activity.
         */
        private fun extractZip(ctx: AppCompatActivity, book_num: String?, file: String?, postHandler: Handler) {
            val con = ctx

            val scanList = ArrayList<String>()

            // Images are extracted to Downloads/melveto/<book_num> in public storage. mkdir
            // creates one level only, so the Downloads folder itself must already exist.
            val download = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)

            val extractFolder = File(download, "melveto")

            if (!extractFolder.exists()) {
                // mkdir results are ignored; if a folder cannot be created, the FileOutputStream
                // below fails and the IOException reaches Load.
                extractFolder.mkdir()
            }

            // Throws on a null book number before any file is opened.
            val f = File(extractFolder, book_num!!)
            if (!f.exists()) {
                f.mkdir()
            }

            // The stored file_name is used directly as a filesystem path to the archive.
            val captureFile = File(file!!)

            writeZipEntry(f, captureFile, scanList)

            // Constructing MediaScan starts the scanning on its own; nothing holds a reference to
            // it here.
            MediaScan(con, scanList, f, postHandler)
        }

        /**
         * Streams each archive entry into destFolder and records every written file's absolute
         * path in scanList. Entries whose resolved path falls outside destFolder stop extraction
         * and show a toast; files written before that stay on disk and in scanList.
         */
        private fun writeZipEntry(destFolder: File, zipFile: File, scanList: ArrayList<String>) {

            val fis = FileInputStream(zipFile)
            val zis = ZipInputStream(fis)

            try {
                while (true) {
                    // nextEntry returns null after the last entry, which ends the loop through the
                    // return; the finally block still closes the stream.
                    val ze: ZipEntry = zis.nextEntry ?: return

                    // 압축 항목이 대상 폴더 밖을 가리키면 중단한다.
                    if (!ze.isDirectory) {

                        // Entry names are resolved relative to destFolder, so a name such as
                        // "img/01.jpg" lands in a subfolder that an earlier directory entry must
                        // have created.
                        val newFile = File(destFolder, ze.name)

                        val dirPath = destFolder.path
                        // Canonicalizing resolves ".." segments, so a name like "../x.jpg"
                        // resolves to a path beside destFolder rather than inside it and fails the
                        // prefix test below.
                        val canonicalPath = newFile.getCanonicalPath()

                        if (!canonicalPath.startsWith(dirPath)) {
                            // The toast is posted to the main looper because this runs on the
                            // worker thread; returning normally means Load still reports success.
                            Handler(Looper.getMainLooper()).postDelayed({ BookPlayer.showToast(BookPlayer.instance as Context, BookPlayer.instance.getString(R.string.error_zip_security), Toast.LENGTH_SHORT) }, 0)
                            return
                        } else {
                            val fout = FileOutputStream(newFile)
                            try {
                                var c: Int
                                // Copies in chunks of up to 1024 bytes; for a 2500-byte entry that
                                // is typically 1024, 1024 and 452.
                                val buff = ByteArray(1024)

                                while (true) {
                                    // On a ZipInputStream, read returns -1 at the end of the
                                    // current entry, not the whole archive, so the outer loop then
                                    // moves on to the next entry.
                                    c = zis.read(buff)

                                    if (c != -1) {
                                        fout.write(buff, 0, c)
                                    } else {
                                        break
                                    }
                                }
                                fout.flush()
                            } finally {
                                fout.close()
                            }

                            // Only regular files are queued for scanning; directories never enter
                            // scanList.
                            scanList.add(newFile.absolutePath)
                        }
                    } else {
                        val newFile = File(destFolder, ze.name)

                        val dirPath = destFolder.path
                        val canonicalPath = newFile.getCanonicalPath()

                        // Directory entries get the same path check as files before anything is
                        // created.
                        if (!canonicalPath.startsWith(dirPath)) {
                            Handler(Looper.getMainLooper()).postDelayed({ BookPlayer.showToast(BookPlayer.instance as Context, BookPlayer.instance.getString(R.string.error_zip_security), Toast.LENGTH_SHORT) }, 0)
                            return
                        } else {
                            if (!newFile.exists()) {
                                // Only a single level is created; parent folders must already
                                // exist from earlier entries.
                                newFile.mkdir()
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                throw e
            } finally {
                // Closing the zip stream also closes the underlying FileInputStream, on success,
                // early return or exception.
                zis.close()
            }
        }

        /**
         * Scans the extracted files one at a time: the connect callback starts the first scan,
         * each completion starts the next, and an empty list ends the chain. It consumes scanList
         * as it goes and finishes ctx at the end.
         */
        private class MediaScan(private val ctx: AppCompatActivity, private val scanList: ArrayList<String>, private val extractFolder: File, private val postHandler: Handler) : MediaScannerConnection.MediaScannerConnectionClient {
            /**
             * The connection is created during construction with this object as client, so
             * callbacks can start as soon as connect is called in init.
             */
            private val mMs: MediaScannerConnection = MediaScannerConnection(ctx, this)

            init {
                // Connecting from init is what starts the whole scan chain.
                mMs.connect()
            }

            override fun onMediaScannerConnected() {
                if (scanList.size > 0) {
                    // Removing from the front keeps files scanned in the order they were
                    // extracted.
                    val t = scanList.removeAt(0) as String
                    scanFile(t)
                } else {
                    // With nothing extracted, the connection closes and the activity finishes
                    // without showing the saved-pack dialog.
                    disconnect()
                    ctx.finish()
                }
            }

            /**
             * A null MIME type lets the scanner infer the type from the file path.
             */
            fun scanFile(t: String) {
                mMs.scanFile(t, null)
            }

            fun disconnect() {
                mMs.disconnect()
            }

            /**
             * Each completion pulls the next path; after the last one the connection is released
             * and a confirmation dialog is posted to the UI thread.
             */
            override fun onScanCompleted(path: String, uri: Uri) {
                if (scanList.size > 0) {
                    val t = scanList.removeAt(0) as String
                    scanFile(t)
                } else {
                    disconnect()

                    // Scanner callbacks may arrive off the UI thread, so the dialog is built
                    // inside postHandler.post.
                    postHandler.post {
                        val alert = SafeAlertDialog(ctx)
                        alert.setCancelable(false)
                        alert.setTitle("이미지팩 저장")
                        alert.setMessage("이미지 팩이 갤러리에 저장 되었습니다.")

                        alert.setPositiveButton(ctx.getString(com.radaee.viewlib.R.string.confirm)) { _, _ ->
                            val builder = MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()

                            // Gallery bucket ids are derived from the lowercased folder path, so
                            // lowercasing with the default locale is needed before hashing.
                            val toSearch = extractFolder.absolutePath.lowercase(Locale.getDefault()) as String

                            // String.hashCode of that path becomes the bucketId query value, so
                            // the same folder always yields the same id.
                            val hash = toSearch.hashCode()

                            // The bucketId query parameter is added to the external images content
                            // URI before the view Intent is built.
                            builder.appendQueryParameter("bucketId", hash.toString())
                            val uri = builder.build()

                            // The ACTION_VIEW Intent carries no explicit component; whichever app
                            // handles this URI opens it.
                            val intent = Intent(Intent.ACTION_VIEW, uri)

                            ctx.startActivity(intent)
                            // The activity finishes only after the user confirms; until then the
                            // non-cancelable dialog stays on screen.
                            ctx.finish()
                        }
                        alert.show()
                    }
                }
            }
        }
    }
}
