package com.melveto.audio

/**
 * The timed images of an audio book, sorted by start.
 */
class Img {
    val list: ArrayList<Image> = ArrayList()
}
