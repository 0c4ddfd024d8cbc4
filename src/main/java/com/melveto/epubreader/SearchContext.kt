package com.melveto.epubreader

/**
 * Options of an EPUB search: characters kept before and after each match in its quotation,
 * whether the engine keeps the hits for drawing, and the colour it marks them with.
 */
class SearchContext {
    var qutationBeforeCharCount: Int = 0
    var qutationAfterCharCount: Int = 0
    var isSaveSearchData: Boolean = false
    var searchColor: Int = 0
}
