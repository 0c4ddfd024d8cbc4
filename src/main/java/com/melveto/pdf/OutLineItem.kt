package com.melveto.pdf

/**
 * One outline entry: depth (0 = top level), title and 0-based target page.
 */
class OutLineItem {
    var depth: Int = 0
    var title: String? = null
    var page: Int = 0
}
