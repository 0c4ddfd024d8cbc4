package com.melveto.epubreader

import android.graphics.Color
import android.util.DisplayMetrics

/**
 * Layout settings of an EpubDocument. The native engine gets this object at newHandle and reads
 * it whenever it lays out content, so changes made here (setViewRect, change*) apply at the next
 * layout.
 */
class EpubSetting(dm: DisplayMetrics) {
    var familyName: String = "KoPubDotumMedium"
    var fontSize: String = "100%"
    var lineHeight: String = "1.8em"
    var useCssFontFamily: Boolean = false
    var useCssFontStyle: Boolean = true
    var textColor: Int = Color.BLACK
    var useOnlyThisColor: Boolean = false
    /** [ONE_PAGE_VIEW], [TWO_PAGE_VIEW] or [SCROLL_VIEW]. */
    var pageView: Int = ONE_PAGE_VIEW
    /** 0 or 1, passed as is to the engine. */
    var textAlign: Int = 0
    var width: Int = dm.widthPixels
    var height: Int = dm.heightPixels
    var centerMargin: Int = 0
    var scrollMargin: Int = 0
    var density: Float = dm.density

    val isOnePageView: Boolean
        get() = pageView == ONE_PAGE_VIEW
    val isTwoPageView: Boolean
        get() = pageView == TWO_PAGE_VIEW
    val isScrollView: Boolean
        get() = pageView == SCROLL_VIEW

    /** Height of one view, which is also one page in scroll view. */
    fun viewHeight(): Int {
        return height
    }

    companion object {
        const val ONE_PAGE_VIEW = 0
        const val TWO_PAGE_VIEW = 1
        const val SCROLL_VIEW = 2
    }
}
