package com.melveto.pdfreader

import android.os.Bundle
import com.melveto.epubreader.SearchResultCallback

/**
 * The PDF viewer that PdfPlayer hands view changes and searches to.
 */
interface PdfChangedListener {
    fun changeViewerMode()
    fun changePageDirection(pageDirection: Int)
    /** page is 0-based. */
    fun movePage(page: Int)
    fun moveSearchResult(page: Int, rectList: ArrayList<FloatArray>?, bundle: Bundle?)
    fun reDrawBookmark()
    /** Runs the search and reports hits through callback.onSearchResult(page, quote, rects, order). */
    fun onSearchStart(query: String?, callback: SearchResultCallback?)
}
