package com.melveto.epubreader

/**
 * Search hits from the EPUB engine or the PDF viewer. A callback returning false stops the
 * search.
 */
interface SearchResultCallback {
    /** page -1 announces that a file has indexCount pages; any other page is a hit in fileName. */
    fun receiveResult(fileName: String?, indexCount: Int, page: Int, objectCount: Long, qutation: String?): Boolean

    /** A PDF hit on the 0-based pageNum; order is the match's 1-based place in the quotation. */
    fun onSearchResult(pageNum: Int, qutation: String?, rectList: ArrayList<FloatArray>?, order: Int): Boolean

    /** An EPUB hit in content extractString, starting at object objectStart. */
    fun onSearchResult(extractString: String?, objectStart: Long, qutation: String?): Boolean

    fun onFinishedSearch()
}
