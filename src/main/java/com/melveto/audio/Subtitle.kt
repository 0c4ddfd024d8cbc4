package com.melveto.audio

/**
 * The subtitles of an audio book, sorted by start.
 */
class Subtitle {
    val list: ArrayList<SubtitleItem> = ArrayList()
}
