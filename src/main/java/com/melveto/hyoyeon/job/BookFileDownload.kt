/*
 * Queues download jobs for whole books, serial splits and series volumes, and works through them
 * in order on an AbstractWorker thread. The add methods append jobs under the object lock and call
 * start(); run() reads the job at jobIndex under that lock, resolves the book and the title, then
 * picks a downloader call from the job type and the service_type code. After a file arrives, run()
 * writes the download time and path back through MyLibraryManager. Progress, start, end and errors
 * go to the optional ProgressReceive. The downloader reports back through setIndicator and
 * onReceivedDownloadInfo.
 */
package com.melveto.hyoyeon.job

import android.util.Log

import com.melveto.bookplayer.BookPlayer
import com.melveto.hyoyeon.manage.UpdateLendInfo
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.thread.AbstractWorker
import com.melveto.ui.BookFileDownloadCallback
import com.melveto.ui.ProgressReceive
import com.melveto.ui.control.ListItemParcelable
import com.melveto.util.CallbackIndicator

import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Acts as its own downloader callback and indicator, so every downloader call passes this, and
 * progress and expiry updates come back into this instance.
 */
class BookFileDownload(private val receive: ProgressReceive?) : AbstractWorker("BookFileDownload"),
    BookFileDownloadCallback, CallbackIndicator {
    private val mylibraryManager: MyLibraryManager
    private var downloader: BookFileDownloader
    /**
     * Jobs are never removed while a run is in progress; jobIndex only moves forward past finished
     * ones, and the list is cleared when the run ends.
     */
    private val jobs: ArrayList<DownloadJob>
    private var jobIndex: Int
    /**
     * dto, seDTO, seriesDTO and title are state for the current job. The first when in run() sets
     * them and the second reads them. Each job overwrites only the fields its type uses.
     */
    private var dto: DownloadDTO? = null
    private var seDTO: SerialSplitDTO? = null
    private var seriesDTO: SeriesDTO? = null
    private var title: String? = null

    init {
        jobs = ArrayList()
        jobIndex = 0
        mylibraryManager =
            BookPlayer.instance.myLibraryManager!!
        // Folder settings come from the preferences at construction time; the three setters below
        // can replace them, but only while no run is active.
        downloader = BookFileDownloader(BookPlayer.instance.preference!!.bookFileDownloadLocation,
            BookPlayer.instance.preference!!.bookFileDownloadLocationI,
            BookPlayer.instance.preference!!.bookFileDownloadLocation)
    }

    fun setSerialFileFolder(serialFileFolder: String?) {
        if (isRunning) {
            throw IllegalStateException("Running 일 경우 변경 할 수 없습니다.")
        }
        // The !! makes a null argument throw a NullPointerException here, after the running check.
        downloader.serialFileFolder = serialFileFolder!!
    }

    fun setBookfileFolder(bookfileFolder: String?) {
        if (isRunning) {
            throw IllegalStateException("Running 일 경우 변경 할 수 없습니다.")
        }
        downloader.bookfileFolder = bookfileFolder!!
    }

    fun setBookfileFolderI(bookfileFolderI: String?) {
        if (isRunning) {
            throw IllegalStateException("Running 일 경우 변경 할 수 없습니다.")
        }
        downloader.bookfileFolderI = bookfileFolderI!!
    }

    fun waitThreadEnd() {
        try {
            // join() blocks until run() returns, so interrupt() is reached only after the thread
            // has ended; an InterruptedException during the wait is swallowed and the field is
            // still cleared.
            thread?.apply {    // 스레드 종료
                join()
                interrupt()
            }
        } catch (e: InterruptedException) {
        }
        thread = null
    }

    @Synchronized
    fun addDownloadBook(dto: DownloadDTO): Boolean {
        // Duplicates are detected through DownloadJob.equals. Adding a book already in the list,
        // even one whose job has already finished, returns false and does not call start().
        val job = DownloadJob(dto)
        if (!jobs.contains(job)) {
            jobs.add(job)
            start()
            return true
        }
        return false
    }

    @Synchronized
    fun addDownloadGeneric(list: ArrayList<ListItemParcelable>): Boolean {
        val size = list.size
        var job: DownloadJob?
        for (i in 0 until size) {
            val item = list[i]
            job = null
            if (item is DownloadDTO) {
                job = DownloadJob(item)
            } else if (item is SerialSplitDTO) {
                job = DownloadJob(item)
            } else if (item is SeriesDTO) {
                job = DownloadJob(item)
            } else {
                Log.e("addDownloadGeneric", "This is an unknown download type.")
            }
            if (job != null) {
                if (!jobs.contains(job)) {
                    jobs.add(job)
                }
            }
        }
        if (jobs.isNotEmpty()) {
            start()
            return true
        }
        return false
    }

    @Synchronized
    fun addDownloadSerial(dto: SerialSplitDTO): Boolean {
        val job = DownloadJob(dto)
        if (!jobs.contains(job)) {
            jobs.add(job)
            start()
            return true
        }
        return false
    }

    @Synchronized
    fun addDownloadBookSerial(book: DownloadDTO, serial: SerialSplitDTO): Boolean {
        val job = DownloadJob(book, serial)
        if (!jobs.contains(job)) {
            jobs.add(job)
            start()
            return true
        }
        return false
    }

    @Synchronized
    fun addDownloadSerial(list: ArrayList<SerialSplitDTO>): Boolean {
        val size = list.size
        for (i in 0 until size) {
            val dto = list[i]
            val job = DownloadJob(dto)
            if (!jobs.contains(job)) {
                jobs.add(job)
            }
        }
        if (jobs.isNotEmpty()) {
            start()
            return true
        }
        return false
    }

    @Synchronized
    fun addDownloadSeries(dto: SeriesDTO): Boolean {
        val job = DownloadJob(dto)
        if (!jobs.contains(job)) {
            jobs.add(job)
            start()
            return true
        }
        return false
    }

    @Synchronized
    fun addDownloadBookSeries(book: DownloadDTO, dto: SeriesDTO): Boolean {
        val job = DownloadJob(book, dto)
        if (!jobs.contains(job)) {
            jobs.add(job)
            start()
            return true
        }
        return false
    }

    override fun run() {
        var file: File?
        var job: DownloadJob?
        var drained = false

        this.isRunning = true
        receive?.notifyStart()

        // The loop ends either when isContinue is cleared (an error with no recovery, or a stop
        // from outside) or when the index runs past the last job.
        while (isContinue && !drained) {
            job = null

            // Only the job lookup is done under the lock; the download itself runs unlocked, so
            // add methods can append jobs while a file is being fetched, and this loop will reach
            // them.
            synchronized(this) {
                if (jobs.isNotEmpty() && jobIndex < jobs.size) {
                    job = jobs[jobIndex]
                }
            }

            if (job != null) {
                when (job!!.type) {
                    DownloadJob.Companion.BOOK -> {
                        dto = job!!.book
                        title = dto!!.title
                    }
                    DownloadJob.Companion.SERIAL -> {
                        seDTO = job!!.serial
                        // SERIAL jobs carry only the split, so the parent book is loaded by
                        // download_id. Example: book title "A" and split name "3" give the title
                        // "A 3".
                        dto = mylibraryManager.getBook(seDTO!!.download_id)
                        title = dto!!.title + " " + seDTO!!.name
                    }
                    DownloadJob.Companion.FREE_SERIAL -> {
                        seDTO = job!!.serial
                        dto = job!!.book
                        title = dto!!.title + " " + seDTO!!.name
                        // Once book and serial are set, the job is rewritten to SERIAL so the
                        // second when takes the normal serial path. From then on equals compares
                        // it by serial like any other serial job.
                        job!!.type = DownloadJob.Companion.SERIAL
                    }
                    DownloadJob.Companion.SERIES -> {
                        seriesDTO = job!!.series
                        dto = mylibraryManager.getBook(seriesDTO!!.download_id)
                        // The split name is appended only when present. Example: title "B" with
                        // split_name "2" gives "B - 2"; a null or empty split_name leaves just
                        // "B".
                        val splitName = if (!seriesDTO!!.split_name.isNullOrEmpty()) " - ${seriesDTO!!.split_name}" else ""
                        title = seriesDTO!!.title + splitName
                    }
                    DownloadJob.Companion.FREE_SERIES -> {
                        seriesDTO = job!!.series
                        dto = job!!.book
                        val splitName = if (!seriesDTO!!.split_name.isNullOrEmpty()) " - ${seriesDTO!!.split_name}" else ""
                        title = seriesDTO!!.title + splitName
                        job!!.type = DownloadJob.Companion.SERIES
                    }
                }

                receive?.notifyBegin(title)

                try {
                    file = null
                    when (job!!.type) {
                        DownloadJob.Companion.BOOK -> {
                            // service_type selects the download method: codes 1, 10, 5, 6 and 7
                            // use the device-keyed book download, 3 uses a lend package, and 4
                            // uses the preview URL. Any other code leaves file null, and nothing
                            // is recorded.
                            when (dto!!.service_type) {
                                1, 10 -> {
                                    file = if (BookPlayer.isIBook(dto!!)) {
                                        downloader.downloadBookFileI(dto!!, BookPlayer.instance.preference!!.device_key, this, this)
                                    }
                                    else {
                                        downloader.downloadBookFile(dto!!, BookPlayer.instance.preference!!.device_key, this, this)
                                    }
                                }
                                3 -> {
                                    // The lend info is refreshed when the package lacks a license
                                    // or contents path, or when the book names a lendinfo_path
                                    // that differs from the package's. Example: the package has
                                    // both paths but lendinfo_path "y" while the book has "x", so
                                    // it refreshes; if the book's path were empty, no refresh
                                    // would happen.
                                    var lendDTO: LendDTO? = mylibraryManager.findLendPackage(dto!!.id, 0)
                                    // 라이선스/콘텐츠 경로가 없거나 대여 정보 경로가 바뀐 경우 대여 정보 갱신
                                    if (lendDTO != null &&
                                            !(!lendDTO!!.license_path.isNullOrEmpty() && !lendDTO!!.contents_path.isNullOrEmpty() && (dto!!.lendinfo_path.isNullOrEmpty() || lendDTO!!.lendinfo_path == dto!!.lendinfo_path))) {
                                        if (lendDTO!!.lendinfo_path != null) {
                                            val updateLendInfo =
                                                UpdateLendInfo(dto!!.id, 0L, dto!!.lendinfo_path)
                                            val lendInfoThread = Thread(updateLendInfo, "UpdateLendInfo")
                                            lendInfoThread.start()
                                            // The join blocks this worker until the refresh thread
                                            // finishes, so the package re-read on the next line
                                            // sees the updated record.
                                            lendInfoThread.join()
                                            lendDTO = mylibraryManager.findLendPackage(dto!!.id, 0L)
                                            // An exception captured by the refresh thread is
                                            // rethrown here so the catch below reports it. A
                                            // refresh that left either path null becomes an
                                            // IOException carrying the server response.
                                            if (updateLendInfo.excepiton != null) {
                                                throw updateLendInfo.excepiton!!
                                            } else if (lendDTO!!.lendinfo_path == null || lendDTO!!.contents_path == null) {
                                                throw IOException(updateLendInfo.response)
                                            }
                                        }
                                    }
                                    file = downloader.downloadB2bFile(dto!!.book_num,
                                        dto!!.split_num,
                                        dto!!.isDownloaded,
                                        dto!!.user_num,
                                        lendDTO!!.license_path,
                                        lendDTO!!.contents_path,
                                        this)
                                }
                                4 -> file = downloader.downloadPreviewFile(dto!!.book_num, dto!!.split_num, dto!!.preview_url, this)
                                5, 6, 7 -> {
                                    file = if (BookPlayer.isIBook(dto!!)) {
                                        downloader.downloadBookFileI(dto!!, BookPlayer.instance.preference!!.device_key, this, this)
                                    }
                                    else {
                                        downloader.downloadBookFile(dto!!, BookPlayer.instance.preference!!.device_key, this, this)
                                    }
                                }
                            }

                            if (file != null) {
                                // The time and path are stored only on the first download; a book
                                // already marked downloaded keeps its recorded file.
                                if (!dto!!.isDownloaded) {
                                    dto!!.download_time = BookPlayer.dateString(Date())
                                    dto!!.file_name = file!!.absolutePath
                                    mylibraryManager.updateDownloadTimeAndFilePath(dto!!)
                                }
                            }
                        }
                        DownloadJob.Companion.SERIAL -> {
                            file = downloader.downloadSerialFile(dto!!, seDTO!!, BookPlayer.instance.preference!!.device_key, this, this)
                            if (file != null) {
                                if (!seDTO!!.isDownloaded) {
                                    seDTO!!.download_time = BookPlayer.dateString(Date())
                                    // The book's file_name is set to the folder that holds the
                                    // split file. Example: a split saved as /d/b/7.dat makes the
                                    // book path /d/b. The book row is written only when that
                                    // folder changed.
                                    if (file!!.parent != dto!!.file_name) {
                                        dto!!.file_name = file!!.parent
                                        dto!!.download_time = seDTO!!.download_time
                                        // Records for user_num "free" get updated fields in memory
                                        // but are not written to the library store.
                                        if ("free" != dto!!.user_num) {
                                            mylibraryManager.updateDownloadTimeAndFilePath(dto!!)
                                        }
                                    }
                                    seDTO!!.file_name = file!!.absolutePath
                                    if ("free" != dto!!.user_num) {
                                        mylibraryManager.updateSerialDownloadTimeAndFilePath(seDTO!!)
                                    }
                                }
                            }
                        }
                        DownloadJob.Companion.SERIES -> {
                            when (seriesDTO!!.service_type) {
                                // Unlike the BOOK branch, there is no preview code here; a series
                                // with service code 4 or any unlisted code downloads nothing.
                                1, 10, 5, 6, 7 -> {
                                    file = if (BookPlayer.isIBook(seriesDTO!!)) {
                                        downloader.downloadSeriesFileI(seriesDTO!!, BookPlayer.instance.preference!!.device_key, this, this)
                                    }
                                    else {
                                        downloader.downloadSeriesFile(seriesDTO!!, BookPlayer.instance.preference!!.device_key, this, this)
                                    }
                                }
                                3 -> {
                                    // The same refresh rule as the BOOK lend branch, keyed by the
                                    // book id and the series id. The refresh request uses the
                                    // series' own lendinfo_path, while the trigger compares
                                    // against the book's.
                                    var lendDTO: LendDTO? = mylibraryManager.findLendPackage(dto!!.id, seriesDTO!!.id)
                                    // 라이선스/콘텐츠 경로가 없거나 대여 정보 경로가 바뀐 경우 대여 정보 갱신
                                    if (lendDTO != null &&
                                            !(!lendDTO.license_path.isNullOrEmpty() && !lendDTO.contents_path.isNullOrEmpty() && (dto!!.lendinfo_path.isNullOrEmpty() || lendDTO.lendinfo_path == dto!!.lendinfo_path))) {
                                        if (lendDTO.lendinfo_path != null) {
                                            val updateLendInfo =
                                                UpdateLendInfo(dto!!.id,
                                                    seriesDTO!!.id,
                                                    seriesDTO!!.lendinfo_path)
                                            val lendInfoThread = Thread(updateLendInfo, "UpdateLendInfo")
                                            lendInfoThread.start()
                                            lendInfoThread.join()
                                            lendDTO = mylibraryManager.findLendPackage(dto!!.id, seriesDTO!!.id)
                                            if (updateLendInfo.excepiton != null) {
                                                throw updateLendInfo.excepiton!!
                                            } else if (lendDTO!!.lendinfo_path == null || lendDTO.contents_path == null) {
                                                throw IOException(updateLendInfo.response)
                                            }
                                        }
                                    }
                                    file = downloader.downloadB2bFile(seriesDTO!!.book_num,
                                        seriesDTO!!.split_num,
                                        seriesDTO!!.isDownloaded,
                                        dto!!.user_num,
                                        lendDTO!!.license_path,
                                        lendDTO.contents_path,
                                        this)
                                }
                            }

                            if (file != null) {
                                if (!seriesDTO!!.isDownloaded) {
                                    seriesDTO!!.download_time = BookPlayer.dateString(Date())
                                    // As in the SERIAL branch, the book's file_name follows the
                                    // parent folder of the series file, and "free" users skip both
                                    // store writes.
                                    if (file!!.parent != dto!!.file_name) {
                                        dto!!.file_name = file!!.parent
                                        dto!!.download_time = seriesDTO!!.download_time
                                        if ("free" != dto!!.user_num) {
                                            mylibraryManager.updateDownloadTimeAndFilePath(dto!!)
                                        }
                                    }
                                    seriesDTO!!.file_name = file!!.absolutePath
                                    if ("free" != dto!!.user_num) {
                                        mylibraryManager.updateSeriesDownloadTimeAndFilePath(seriesDTO!!)
                                    }
                                }
                            }
                        }
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    if (receive?.raiseException(t) != true) {
                        synchronized(this) {
                            this.isContinue = false
                        }
                    }
                }

                receive?.notifyEnd()
                // The index advances whether the job succeeded or failed, so a failed job is not
                // retried in this run.
                jobIndex++
            }
            else {
                synchronized(this) {
                    // This is rechecked under the lock because a job may have been added since the
                    // unlocked lookup; only a truly exhausted list ends the run as drained.
                    if (jobs.isEmpty() || jobIndex >= jobs.size) {
                        this.isContinue = false
                        jobs.clear()
                        jobIndex = 0
                        this.isRunning = false
                        drained = true
                    }
                }
            }
        }
        // Reached when isContinue was cleared before the list was exhausted; the remaining queued
        // jobs are dropped, not kept for a later start.
        if (!drained) {
            synchronized(this) {
                jobs.clear()
                jobIndex = 0
                this.isRunning = false
            }
        }
        receive?.notifyStop()
    }

    /**
     * Forwards progress to the receiver and returns false once the run has been stopped or has
     * ended; the value tells the downloader whether this worker still wants to continue.
     */
    override fun setIndicator(max: Long, curr: Long) : Boolean {
        receive?.progress(max, curr)
        return this.isContinue && this.isRunning
    }

    /**
     * Expiry dates arriving from the server are stored only when non-empty, so a blank value never
     * overwrites a stored date.
     */
    override fun onReceivedDownloadInfo(dto: DownloadDTO) {
        if (!dto.expire_date.isNullOrEmpty()) {
            mylibraryManager.updateExpireDate(dto)
        }
    }

    /**
     * Besides the series row, the first book of the series gets its expiry set from the nearest
     * one across its volumes.
     */
    override fun onReceivedDownloadInfo(seriesDTO: SeriesDTO) {
        if (!seriesDTO.expire_date.isNullOrEmpty()) {
            mylibraryManager.updateExpireDate(seriesDTO)
            mylibraryManager.updateSeriesFirstBookExpireDateToNearest(seriesDTO.download_id)
        }
    }

    override fun onReceivedDownloadInfo(seDTO: SerialSplitDTO) {
        if (!seDTO.expire_date.isNullOrEmpty()) {
            mylibraryManager.updateExpireDate(seDTO)
            mylibraryManager.updateSerialFirstBookExpireDateToNearest(seDTO.download_id)
        }
    }

    /**
     * One queued unit of work. type tells which fields are set: BOOK uses book, SERIAL uses
     * serial, SERIES uses series, and both FREE types also carry the book.
     */
    private class DownloadJob {
        var book: DownloadDTO? = null
        var serial: SerialSplitDTO? = null
        var series: SeriesDTO? = null

        var type: Int = 0

        constructor(dto: DownloadDTO) {
            book = dto
            type = BOOK
        }

        constructor(serial: SerialSplitDTO) {
            this.serial = serial
            type = SERIAL
        }

        constructor(book: DownloadDTO, serial: SerialSplitDTO) {
            this.book = book
            this.serial = serial
            type = FREE_SERIAL
        }

        constructor(series: SeriesDTO) {
            this.series = series
            type = SERIES
        }

        constructor(book: DownloadDTO, series: SeriesDTO) {
            this.book = book
            this.series = series
            type = FREE_SERIES
        }

        /**
         * Equality looks only at the field that matches this job's type. FREE_SERIAL and
         * FREE_SERIES fall through to false, so until run() rewrites their type they equal no job.
         */
        override fun equals(other: Any?): Boolean {
            if (other !is DownloadJob) return false
            when(type) {
                BOOK->return book!! == other.book
                SERIAL->return serial!! == other.serial
                SERIES->return series!! == other.series
            }
            return false
        }

        /**
         * It returns the same cases as equals. Serial and series hashes come from concatenated
         * text; for example download_id 12 and id 3 hash the string "123". FREE types hash to 0.
         */
        override fun hashCode(): Int {
            when(type) {
                BOOK->return book!!.id.toInt()
                SERIAL->return (""+serial!!.download_id + serial!!.id).hashCode()
                SERIES->return (""+series!!.download_id + series!!.id).hashCode()
            }
            return 0
        }

        override fun toString(): String {
            return "" + book!!.id
        }

        companion object {
            /**
             * Both FREE codes exist only until run() picks the job up; it rewrites them to SERIAL
             * and SERIES.
             */
            const val BOOK = 1
            const val SERIAL = 2
            const val FREE_SERIAL = 4
            const val SERIES = 3
            const val FREE_SERIES = 5
        }
    }
}
