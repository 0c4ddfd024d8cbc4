package com.melveto.epubreader

/**
 * Receives layout and page events of an EpubDocument (the viewer registers itself).
 */
interface EpubChangedListener {
    fun changeTotalHeight(height: Int)
    fun setScrollPoint(point: Int)
    /** leftOrRightFlag: 0 the left (or only) page, 1 the right page of a spread. */
    fun changedPage(location: String?, page: Int, height: Int, leftOrRightFlag: Int)
    fun changeAddInfoView(b: Boolean)
    fun needsInvalidate()
    fun reDrawBookmark()
    fun occurredException(t: Throwable)
}
