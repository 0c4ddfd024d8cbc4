/*
 * Plays audio decoded by a native library through a stereo 16-bit AudioTrack at 44100 Hz, using
 * two worker threads that share one lock on this object. A native handle from newHandle is opened
 * with openFile and openAudio. play() then starts a decoding thread that calls decodeAudio and a
 * playback thread that writes buffered frames to the track. PCM frames enter the shared buffers
 * list through insertFrame; the playback thread removes them in order and records each frame's pts
 * as the current position. Every state change notifies all waiters, so both threads re-check
 * isPlaying, isContinue and the buffer level.
 */
package com.melveto.audio

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import com.melveto.mylibrary.FileFormat
import java.io.ByteArrayInputStream
import java.io.IOException
import java.io.InputStream

class AudPlayer : FramePlayer {

    /**
     * Byte size returned by getMinBufferSize; it sizes the track's stream buffer, is handed to
     * newHandle, and is the fill level above which the decoding thread stops decoding.
     */
    private val minimumSampleSize: Int = AudioTrack.getMinBufferSize(
        sampleRate,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT
    )
    private val track: AudioTrack = AudioTrack(
        AudioManager.STREAM_MUSIC,
        sampleRate,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT,
        minimumSampleSize,
        AudioTrack.MODE_STREAM
    )
    /**
     * Zero marks an unusable handle; close() sets it to zero, and most public methods check it
     * before calling native code.
     */
    private var nativeHandle: Long = newHandle(
        sampleRate,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT,
        minimumSampleSize
    )
    /**
     * False pauses playback: the playback thread stops the track and insertFrame discards incoming
     * frames.
     */
    var isPlaying: Boolean = false
    /**
     * Keeps both worker loops running; close() clears it and play() sets it again.
     */
    private var isContinue: Boolean = false
    var duration: Long = 0
        get() {
            //时长
            if (field == 0L) {
                // Caches the native duration on the first non-zero read; a zero result is fetched
                // again on the next access.
                if (nativeHandle != 0L) {
                    field = getDuration(nativeHandle)
                }
            }
            return field
        }
        private set
    /**
     * Last result of decodeAudio; play() resets it to 0 so the decoder leaves its end-of-stream
     * wait.
     */
    private var decodingCode = 0
    /**
     * Pts of the most recently written frame, or the target set by seek or rewind.
     */
    private var curr: Long = 0
    private val buffers = ArrayList<Frame>()
    private var play: Play? = null
    private var playThread: Thread? = null
    private var decoding: Decoding? = null
    private var decodingThread: Thread? = null

    @Throws(IOException::class)
    fun openFile(certFile: String?, audFile: String?, deviceKey: String): Boolean {
        if (nativeHandle == 0L) {
            return false
        }
        // Only format codes 11, 13 and 10 are opened; code 10 also takes the certificate path and
        // the device key with every hyphen removed, and any other code returns false without
        // calling native code.
        return when (FileFormat.getFileFormatByFileName(audFile)) {
            11 -> {
                openFile(nativeHandle, audFile)
            }
            10 -> {
                val deviceKeyRegex = deviceKey.replace("-", "")
                openFile(nativeHandle, certFile, audFile, deviceKeyRegex)
            }
            13 -> {
                openFile(nativeHandle, audFile)
            }
            else -> {
                false
            }
        }
    }

    fun getErrorCode(): Int {
        // Returns 1 without calling native code when the handle is gone.
        return if (nativeHandle == 0L) 1 else getErrorCode(
            nativeHandle
        )
    }

    fun openAudio(): Boolean = if (nativeHandle != 0L) {
        openAudio(nativeHandle)
    } else {
        false
    }

    fun close() {
        synchronized(this) {
            isContinue = false
            isPlaying = false
            (this as Object).notifyAll()
        }
        try {
            // Waits up to two seconds for the decoding thread to leave its loop before the native
            // handle is closed and reset to zero.
            decodingThread?.join(2000)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        closeHandle(nativeHandle)
        track.release()
        nativeHandle = 0
    }

    fun getVib(): Vib {
        return parseVib(nativeHandle)
    }

    fun getImg(): Img? {
        return parseImg(nativeHandle)
    }

    fun getSubtitle(): Subtitle? {
        return parseSubtitle(nativeHandle)
    }

    fun getCoverImage(): InputStream? {
        if (nativeHandle != 0L) {
            val bytes = getCoverImage(nativeHandle)
            if (bytes != null) {
                return ByteArrayInputStream(bytes)
            }
        }
        return null
    }

    fun getImage(href: String): InputStream? {
        if (nativeHandle != 0L) {
            val bytes = getImage(nativeHandle, href)
            if (bytes != null) {
                return ByteArrayInputStream(bytes)
            }
        }
        return null
    }

    @Synchronized
    fun play() {
        // Clearing the result and notifying lets a decoder parked at end of stream resume; threads
        // are created only when absent, since each worker sets its field to null when its loop
        // exits.
        decodingCode = 0
        isContinue = true
        if (!isPlaying) {
            isPlaying = true
        }
        if (null == this.play) {
            this.play = Play()
        }
        if (null == playThread) {
            playThread = Thread(play!!, "AudPlayer Play")
            playThread!!.start()
        }
        if (null == this.decoding) {
            decoding = Decoding()
        }
        if (null == decodingThread) {
            decodingThread = Thread(decoding!!, "AudPlayer Decoding")
            decodingThread!!.start()
        }
        (this as Object).notifyAll()
    }

    @Synchronized
    fun pause() {
        isPlaying = false
        (this as Object).notifyAll()
    }

    @Synchronized
    fun rewind() {
        // Drops buffered frames so audio decoded before the rewind is not played; notifying wakes
        // the decoder to refill from the new position.
        buffers.clear()
        nativeHandle.let { rewind(it) }
        curr = 0
        (this as Object).notifyAll()
    }

    @Synchronized
    fun seek(pos: Long) {
        // Works like rewind, but the position becomes pos, which is passed unchanged to the native
        // seek.
        buffers.clear()
        nativeHandle.let { seek(it, pos) }
        curr = pos
        (this as Object).notifyAll()
    }

    fun playTime(): Long {
        return curr
    }

    fun isFinishedPlaying(): Boolean {
        // True only once the playback thread has written the frame whose pts decoding() set to
        // duration at end of stream; for example, a duration of 180000 gives that last frame pts
        // 180000 too.
        return curr == duration
    }

    /**
     * Runs one playback step: under the lock it waits for a frame while playing, and when paused
     * it stops the track and sleeps until notified. The frame is written outside the lock, so
     * insertFrame and the decoder are not blocked during the streaming write.
     */
    private fun playSound() {
        var frame: Frame? = null
        synchronized(this) {
            while (true) {
                if (!isPlaying) {
                    frame = null
                    break
                }
                // An empty list while playing makes the thread wait and re-check both conditions
                // after any notify.
                if (buffers.isEmpty()) {
                    try {
                        (this as Object).wait()
                        continue
                    } catch (e: InterruptedException) {
                        return
                    }
                }
                frame = buffers.removeAt(0)
                break
            }
            // Pausing stops the track; the playState check below restarts it on the next frame.
            if (!isPlaying) {
                track.stop()
                try {
                    if (isContinue) {
                        (this as Object).wait()
                    }
                } catch (e: InterruptedException) {
                    return
                }
                (this as Object).notifyAll()
                return
            }
            (this as Object).notifyAll()
        }
        if (frame != null) {
            if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
                track.play()
            }
            // The position advances only after the write, so curr trails the decoder by the frames
            // still queued.
            track.write(frame!!.buffers!!, 0, frame!!.buffers!!.size)
            curr = frame!!.pts
        }
    }

    /**
     * Total bytes of queued PCM. For example, with a minimum of 8192 bytes, two queued 4096-byte
     * frames sum to 8192, which does not exceed it, so decoding goes on; a third makes 12288 and
     * parks the decoder.
     */
    private fun sampleSize(): Long {
        var sampleSize = 0
        for (buffer in buffers) {
            sampleSize += buffer.buffers!!.size
        }
        return sampleSize.toLong()
    }

    private fun decoding() {
        // The decoder waits while paused, while more than minimumSampleSize bytes are queued, or
        // after end of stream; close() clearing isContinue ends every wait.
        synchronized(this) {
            // -541478725 is AVERROR_EOF: wait after the end of the stream until play() resets it
            while (isContinue && (!isPlaying || sampleSize() > minimumSampleSize || decodingCode == -541478725)) {
                try {
                    (this as Object).wait()
                } catch (e: InterruptedException) {
                    e.printStackTrace()
                    return
                }
            }
            (this as Object).notifyAll()
        }
        if (isContinue) {
            // decodeAudio runs outside the lock, so the synchronized insertFrame can add frames
            // meanwhile.
            decodingCode = nativeHandle.let { decodeAudio(it) }
            // At end of stream the last queued frame gets pts equal to duration, so
            // isFinishedPlaying() turns true once that frame is played.
            if (decodingCode == -541478725) {
                synchronized(this) {
                    val len = buffers.size
                    if (len > 0) {
                        buffers[len - 1].pts = duration
                    }
                }
            }
        }
    }

    /**
     * Queues one PCM frame with its pts while playing and otherwise discards it; it returns 0 in
     * both cases.
     */
    @Synchronized
    override fun insertFrame(buffer: ByteArray, pts: Long): Int {
        if (isPlaying) {
            buffers.add(Frame().apply {
                this.buffers = buffer
                this.pts = pts
            })
        }
        (this as Object).notifyAll()
        return 0
    }

    private external fun closeHandle(handler: Long)
    private external fun getErrorCode(handler: Long): Int
    private external fun newHandle(
        sampleRate: Int,
        channelNum: Int,
        sampleFormat: Int,
        minSampleSize: Int
    ): Long

    private external fun openAudio(handle: Long): Boolean
    private external fun getDuration(handle: Long): Long
    private external fun decodeAudio(handle: Long): Int
    private external fun rewind(handle: Long)
    private external fun seek(handle: Long, pos: Long): Boolean
    private external fun parseVib(handle: Long): Vib
    private external fun parseSubtitle(handle: Long): Subtitle?
    private external fun parseImg(handle: Long): Img?
    private external fun getCoverImage(handle: Long): ByteArray?
    private external fun getImage(handle: Long, href: String): ByteArray?

    private external fun openFile(handle: Long, certPath: String?): Boolean

    @Throws(IOException::class)
    private external fun openFile(
        handle: Long,
        certPath: String?,
        filePath: String?,
        deviceKey: String?
    ): Boolean

    /**
     * Playback worker: loops playSound() until close() clears isContinue, then clears playThread
     * so play() can start a new one.
     */
    private inner class Play : Runnable {
        override fun run() {
            while (isContinue) {
                playSound()
            }
            playThread = null
        }
    }

    /**
     * Decoding worker: loops decoding() until isContinue is cleared, then clears decodingThread.
     */
    private inner class Decoding : Runnable {
        override fun run() {
            while (isContinue) {
                decoding()
            }
            decodingThread = null
        }
    }

    /**
     * One decoded chunk: raw PCM bytes written to the track and the position that curr takes once
     * they are written.
     */
    private inner class Frame {
        var buffers: ByteArray? = null
        var pts: Long = 0
    }

    override fun clearBuffer() {

    }

    override fun framePlay(progress: Long): Long {
        return 0L
    }

    companion object {

        /**
         * Shared by getMinBufferSize, the AudioTrack and newHandle, so native output matches the
         * track's sample rate.
         */
        const val sampleRate: Int = 44100

        /**
         * Loads the native libraries in this fixed order when the companion is initialized, before
         * any external method here runs.
         */
        init {
            System.loadLibrary("c++_shared")
            System.loadLibrary("avutil-52")
            System.loadLibrary("swresample-0")
            System.loadLibrary("avcodec-55")
            System.loadLibrary("avformat-55")
            System.loadLibrary("swscale-2")
            System.loadLibrary("avfilter-4")
            System.loadLibrary("FrameWork2")
            System.loadLibrary("ffmpeg_wrap")
            System.loadLibrary("Drm2")
            System.loadLibrary("AudPlayer")
        }
    }
}
