/*
 * Downloads book, serial, series and preview files through one BookFileDownloader, then records
 * each file's path and download time through myLibraryManager. Each entry point chooses the
 * downloader call from the DTO's service type. If the downloader returns null, nothing is updated.
 * Otherwise the current time and the absolute path are stored. When the file lands in a folder
 * other than the parent record's file_name, the parent is first updated to that folder. Downloader
 * exceptions, and an interrupt during the lend-info wait, reach the caller.
 */
package com.melveto.hyoyeon.job

import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.OrderInformationException
import com.melveto.hyoyeon.manage.UpdateLendInfo
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.LendDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.ui.BookFileDownloadCallback
import com.melveto.util.CallbackIndicator

import java.io.File
import java.io.IOException
import java.util.Date

class SyncBookFileDownload {
    private var downloader: BookFileDownloader?

    init {
        // The downloader is created once per instance from the preference's download locations.
        // Construction throws if BookPlayer.instance.preference is null.
        downloader =
            BookFileDownloader(
            BookPlayer.instance.preference!!.bookFileDownloadLocation,
            BookPlayer.instance.preference!!.bookFileDownloadLocationI,
            BookPlayer.instance.preference!!.bookFileDownloadLocation,
        )
    }

    /**
     * B2B 기기대여연동
     *
     * @param dto 책장의 대여 정보
     */
    @Throws(
        IOException::class,
        DeviceCountException::class,
        OrderInformationException::class,
        InterruptedException::class,
    )
    /**
     * Only service_type 3 is handled; any other type writes nothing and returns null. The returned
     * series is non-null only when the found book has service_type 11 and a matching series
     * exists, even if the download then returns null.
     */
    fun doB2BProcess(
        dto: DownloadDTO?,
        callback_indicator: CallbackIndicator?,
    ): SeriesDTO? {
        val mlM =
            BookPlayer.instance.myLibraryManager
        var lendDTO: LendDTO?
        var ldDTO: DownloadDTO? = null
        var sDTO: SeriesDTO?

        lendDTO = null
        sDTO = null
        val retDTO: File? =
            if (dto!!.service_type == 3) { // 도서인 경우로 판단
                // The first lookup uses user, book, split and file type, and a hit copies that
                // record's id into dto. A miss falls back to the book number alone and leaves the
                // dto id as it was.
                ldDTO = mlM!!.findBook(dto.user_num, dto.book_num, dto.split_num, dto.file_type)
                if (ldDTO == null) {
                    ldDTO = mlM.findBook(dto.book_num)
                } else {
                    dto.id = ldDTO.id
                }

                if (ldDTO != null) {
                    // Type 11 books take their lend data from the series package, keyed by the
                    // series' download_id and id. Other books use the lend row for the book id.
                    if (ldDTO.service_type == 11) {
                        sDTO = mlM.findSeries(dto.book_num, dto.split_num, dto.file_type)
                        lendDTO =
                            if (sDTO != null) {
                                mlM.findLendPackage(sDTO.download_id, sDTO.id)
                            } else {
                                null
                            }
                    } else {
                        lendDTO = mlM.findLend(ldDTO.id)
                    }

                    // package 에 license 또는 content 가 없는 경우 Lendinfo 가 존재하면 다시 다운로드 받음.
                    if (lendDTO != null) {
                        if (lendDTO.license_path.isNullOrEmpty() || lendDTO.contents_path.isNullOrEmpty()) {
                            // A refresh happens only when a lendinfo path exists and a series was
                            // found. A non-series book with incomplete paths goes on with the
                            // paths it has.
                            if ((lendDTO.lendinfo_path != null) && (sDTO != null)) {
                                val lend_info = UpdateLendInfo(sDTO.download_id, sDTO.id, null)
                                val t = Thread(lend_info, "UpdateLendInfo")
                                t.start()
                                // join blocks until UpdateLendInfo finishes, so the re-read below
                                // sees what that run stored. If the re-read returns null, no file
                                // is downloaded.
                                t.join()
                                lendDTO = mlM.findLendPackage(ldDTO.id, sDTO.id)
                            }
                        }
                    }
                    if (lendDTO != null) {
                        downloader!!.downloadB2bFile(
                            dto.book_num,
                            dto.split_num,
                            dto.isDownloaded,
                            dto.user_num,
                            lendDTO.license_path,
                            lendDTO.contents_path,
                            callback_indicator,
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            } else {
                null
            }
        if (retDTO != null) {
            if (sDTO != null) {
                sDTO.download_time = BookPlayer.dateString(
                    Date(),
                )
                // 업데이트 된 도서인 경우 packge 에 설치된 폴더 주소를 저장함.
                if (retDTO.parent != dto.file_name) {
                    // For example, a file at /lib/7/a.epub has the parent /lib/7. If dto.file_name
                    // is already /lib/7, this block is skipped. The book row for the series'
                    // download_id must exist, or !! throws.
                    val svcDTO = mlM!!.getBook(sDTO.download_id)!!
                    svcDTO.file_name = retDTO.parent
                    svcDTO.download_time = sDTO.download_time
                    // For books whose user_num is "free", the new folder is only set in memory
                    // here. Just the series record below is saved.
                    if ("free" != svcDTO.user_num) mlM.updateDownloadTimeAndFilePath(svcDTO)
                }
                sDTO.file_name = retDTO.absolutePath
                BookPlayer.instance.myLibraryManager!!.updateSeriesDownloadTimeAndFilePath(sDTO)
            } else {
                dto.download_time = BookPlayer.dateString(
                    Date(),
                )
                dto.file_name = retDTO.absolutePath
                BookPlayer.instance.myLibraryManager!!.updateDownloadTimeAndFilePath(dto)
            }
        }
        return sDTO
    }

    /**
     * 일반 도서 동기화
     *
     * @param dto 책장의 대여 정보
     */
    @Throws(
        IOException::class,
        DeviceCountException::class,
        OrderInformationException::class,
        InterruptedException::class,
    )
    fun doProcess(
        dto: DownloadDTO,
        callback: BookFileDownloadCallback?,
        callback_indicator: CallbackIndicator?,
    ) {
        val retDTO: File?
        if (dto.service_type == 4) {
            retDTO =
                if (dto.playType == 2) {
                    // service_type 4 is a preview. playType 2 takes the pre-listen download, and
                    // any other playType takes the preview download, both from dto.preview_url.
                    downloader!!.downloadPreListenFile(
                        dto.book_num,
                        dto.split_num,
                        dto.preview_url,
                        callback_indicator,
                    )
                } else {
                    downloader!!.downloadPreviewFile(dto.book_num, dto.split_num, dto.preview_url, callback_indicator)
                }
        } else if (BookPlayer.isIBook(dto)) {
            retDTO =
                downloader!!.downloadBookFileI(
                    dto,
                    BookPlayer.instance.preference!!.device_key,
                    callback,
                    callback_indicator,
                )
        } else {
            retDTO =
                downloader!!.downloadBookFile(
                    dto,
                    BookPlayer.instance.preference!!.device_key,
                    callback,
                    callback_indicator,
                )
        }

        // A null file leaves the stored time and path unchanged.
        if (retDTO == null) {
            return
        }

        dto.download_time = BookPlayer.dateString(
            Date(),
        )
        dto.file_name = retDTO.absolutePath
        BookPlayer.instance.myLibraryManager!!.updateDownloadTimeAndFilePath(dto)
    }

    /**
     * 시리얼 콘텐츠 한건 동기화
     *
     * @param dto   책장의 대여 정보
     * @param seDTO 시리얼 분책 정보
     */
    @Throws(IOException::class, DeviceCountException::class, OrderInformationException::class)
    fun doProcess(
        dto: DownloadDTO,
        seDTO: SerialSplitDTO,
        callback: BookFileDownloadCallback?,
        callback_indicator: CallbackIndicator?,
    ) {
        // Downloads one serial split. The split record then gets the file path, and the parent dto
        // is rewritten only when the folder differs from its file_name.
        val retDTO =
            downloader!!.downloadSerialFile(
                dto,
                seDTO,
                BookPlayer.instance.preference!!.device_key,
                callback,
                callback_indicator,
            )
        if (retDTO == null) {
            return
        }

        seDTO.download_time = BookPlayer.dateString(
            Date(),
        )

        // 업데이트 된 도서인 경우 packge 에 설치된 폴더 주소를 저장함.
        if (retDTO.parent != dto.file_name) {
            // The parent takes the folder path and the split's timestamp, so both records carry
            // the same time.
            dto.file_name = retDTO.parent
            dto.download_time = seDTO.download_time
            BookPlayer.instance.myLibraryManager!!.updateDownloadTimeAndFilePath(dto)
        }
        seDTO.file_name = retDTO.absolutePath
        BookPlayer.instance.myLibraryManager!!.updateSerialDownloadTimeAndFilePath(seDTO)
    }

    /**
     * 정기간행물 동기화
     *
     * @param dto 책장의 대여 정보
     */
    @Throws(IOException::class, DeviceCountException::class, OrderInformationException::class)
    fun doProcess(
        dto: DownloadDTO,
        sDTO: SeriesDTO,
        callback: BookFileDownloadCallback?,
        callback_indicator: CallbackIndicator?,
    ) {
        var retDTO: File? = null
        // Only series types 1, 5, 6, 7 and 10 download. Any other type leaves retDTO null, and the
        // method returns without writing.
        when (sDTO.service_type) {
            1, 10, 5, 6, 7 -> {
                if (BookPlayer.isIBook(sDTO)) {
                    // 아이북 정기간행물.
                    retDTO =
                        downloader!!.downloadSeriesFileI(
                            sDTO,
                            BookPlayer.instance.preference!!.device_key,
                            callback,
                            callback_indicator,
                        )
                } else {
                    retDTO =
                        downloader!!.downloadSeriesFile(
                            sDTO,
                            BookPlayer.instance.preference!!.device_key,
                            callback,
                            callback_indicator,
                        )
                }
            }
        }

        if (retDTO == null) {
            return
        }

        sDTO.download_time = BookPlayer.dateString(
            Date(),
        )

        // 업데이트 된 도서인 경우 packge 에 설치된 폴더 주소를 저장함.
        if (retDTO!!.parent != dto.file_name) {
            dto.file_name = retDTO!!.parent
            dto.download_time = sDTO.download_time
            BookPlayer.instance.myLibraryManager!!.updateDownloadTimeAndFilePath(dto)
        }

        sDTO.file_name = retDTO!!.absolutePath
        BookPlayer.instance.myLibraryManager!!.updateSeriesDownloadTimeAndFilePath(sDTO)
    }
}
