package com.melveto.audio

/**
 * One subtitle line, shown from start to end (ms, both included).
 */
class SubtitleItem {
    var start: Long = 0
    var end: Long = 0
    var subtitle: String? = null
}
