package com.melveto.ui

import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO

/**
 * Called once the server has certified a file for download, with expire_date filled in from its
 * answer.
 */
interface BookFileDownloadCallback {
    fun onReceivedDownloadInfo(dto: DownloadDTO)

    fun onReceivedDownloadInfo(seriesDTO: SeriesDTO)

    fun onReceivedDownloadInfo(seDTO: SerialSplitDTO)
}
