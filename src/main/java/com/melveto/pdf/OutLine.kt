package com.melveto.pdf

/**
 * The outline (bookmarks) of a PDF, flattened in order.
 */
class OutLine {
    val datas: ArrayList<OutLineItem> = ArrayList()
}
