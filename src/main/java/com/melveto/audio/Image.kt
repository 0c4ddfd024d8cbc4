package com.melveto.audio

/**
 * An image shown from start (ms) on, named by its href inside the audio book.
 */
class Image {
    var start: Long = 0
    var href: String? = null
}
