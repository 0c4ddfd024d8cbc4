package com.melveto.sunny

/**
 * A reading position: the content (or track) name and the position inside it.
 */
class Content {
    var name: String? = null
    var position: Long = 0
}
