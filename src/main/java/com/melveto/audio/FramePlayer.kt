package com.melveto.audio

/**
 * Takes the frames an audio decoder produces: insertFrame is called by the native decoder for
 * each decoded PCM frame with its end time (ms).
 */
interface FramePlayer {
    fun insertFrame(buffer: ByteArray, pts: Long): Int
    fun clearBuffer()
    fun framePlay(progress: Long): Long
}
