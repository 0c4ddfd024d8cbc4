package com.melveto.epubreader

import com.melveto.mylibrary.dto.ReadInfoDTO

/**
 * Told when the whole book's pages are counted, and when the page numbers of one content's
 * highlights and memos are known.
 */
interface ScrapInfoCallback {
    fun onFinishedCalcTotalPage()
    fun onFinishedCalcScrapPage(content: String?, scrapList: ArrayList<ReadInfoDTO>?)
}
