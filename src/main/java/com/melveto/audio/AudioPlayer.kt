/*
 * Wraps an AudPlayer reader for one protected audio file, handling certification, playback
 * control, a bound notification service and timed vibration. Construction looks for a certificate
 * file next to the data file. open() then certifies with a device key and opens the audio before
 * any seek. play() starts a timer thread that every 100 ms reports progress to the callback
 * indicator and passes the current time to a vibration thread, which runs the device vibrator for
 * the Vibration segment covering that time. pause, rewind and close stop the timer, and close also
 * releases the reader, the service binding and the vibration thread.
 */
package com.melveto.audio

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Vibrator
import com.melveto.epubreader.DrmException
import com.melveto.epubreader.ExpireException
import com.melveto.mylibrary.FileFormat
import com.melveto.sunny.Content
import com.melveto.ui.NotificationPlayerService
import com.melveto.util.CallbackIndicator
import java.io.File
import java.io.IOException
import java.io.InputStream

class AudioPlayer(
    var dataPath: String?,
    var bookNum: String,
    var splitNum: String,
    var fileType: String,
    var seriesNum: String?,
) {
    /**
     * Derived once from the constructor path, so later changes to dataPath do not update it.
     */
    var fileFormat: Int = FileFormat.getFileFormatByFileName(dataPath)
    var isCertified: Boolean = false
    var isOpend: Boolean = false
    var title: String? = null
    var author: String? = null
    /**
     * Set only by findFormat after the audio opens, and null when the reader supplies none.
     */
    var vib: Vib? = null

    private var audioReader: AudPlayer? = null
    private val content = Content()
    private var certPath: String? = null
    /**
     * Segments taken from vib and scanned in order by vib(curr); stays null until the audio opens
     * with vibration data.
     */
    private var list: ArrayList<Vibration>? = null
    /**
     * End time in ms of the last segment that vibrated, or the last seek position; segments ending
     * at or before it are skipped, so each segment fires once.
     */
    private var endVib: Long = 0
    private var enableVibration = true
    var context: Context? = null
    private var indicator: CallbackIndicator? = null
    private var isBeforeState = false // 통화 수신 시점의 재생 상태
    /**
     * playerBound becomes true only in onServiceConnected, while bindRequested is set as soon as
     * bindService is called, so unbinding also works before the connection arrives.
     */
    private var playerBound = false
    private var bindRequested = false

    private var notificationPlayerService: NotificationPlayerService? = null
    private val timerThread = TimerThread()
    private val vibThread = VibThread()

    init {
        findCertFile()
    }

    /**
     * The binder is cast to the service's PlayerBinder to reach the service instance.
     */
    private val bindServiceConn = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            val binder = service as NotificationPlayerService.PlayerBinder
            notificationPlayerService = binder.service
            playerBound = true
        }

        override fun onServiceDisconnected(arg0: ComponentName) {
            notificationPlayerService = null
            playerBound = false
        }
    }

    /**
     * Drops the last five characters of dataPath and tries the ".hsc" sibling, then ".hul". If
     * neither exists, certPath stays null, which makes isFullSet false for format 10. A null
     * dataPath, or one shorter than five characters, throws here during construction.
     */
    private fun findCertFile() {
        certPath = dataPath!!.substring(0, dataPath!!.length - 5) + ".hsc"
        if (!File(certPath!!).exists()) {
            certPath = dataPath!!.substring(0, dataPath!!.length - 5) + ".hul"
            if (!File(certPath!!).exists()) {
                certPath = null
            }
        }
    }

    /**
     * Equal only when the other player has a reader, a non-null path, the same path and the same
     * reader object, so two unopened players are never equal.
     */
    override fun equals(other: Any?): Boolean {
        if (other is AudioPlayer) {
            val p = other
            if (p.dataPath != null && p.audioReader != null) {
                if (p.dataPath == dataPath && p.audioReader == audioReader) return true
            }
        }
        return false
    }

    /**
     * Format 10 needs a certificate file and format 11 needs none. Any other format is never full
     * set, which makes certify fail.
     */
    val isFullSet: Boolean
        get() {
            if (fileFormat == 10) return certPath != null
            return if (fileFormat == 11) true else false
        }

    /**
     * Certifies and opens only on the first call; later calls go straight to seeking. A pos of 0
     * leaves the position where the reader put it.
     */
    @Throws(IOException::class, DrmException::class)
    fun open(deviceKey: String, pos: Long) {
        if (!isOpend) {
            if (!isCertified) certify(deviceKey)
            if (!isCertified) {
                // Error code 21 is raised as an ExpireException; every other failure becomes a
                // DrmException that carries the code.
                if (errorCode == 21) throw ExpireException("이용기간이 만료된 오디오입니다.(오류코드:" + 21 + ")")
                throw DrmException("오디오실행에 실패하였습니다. 오디오파일 삭제후 다시 다운로드 받아주세요.(오류코드:" + errorCode + ")\n계속 오디오실행에 실패시 오류코드를 1:1게시판 또는 고객센터로 알려 주세요.")
            }
            if (!findFormat()) throw DrmException("오디오 포맷 실패 하였습니다.")
        }
        if (pos != 0L) seek(pos)
    }

    // Deciphering
    private fun certify(deviceKey: String): Boolean {
        // Any earlier reader is closed before a new one is made, so repeated attempts do not leave
        // readers open. Without a usable certificate it returns false and creates no reader.
        if (isOpend) return true
        if (!isFullSet) return false
        audioReader?.close()
        audioReader = AudPlayer()
        isCertified = audioReader!!.openFile(certPath, dataPath, deviceKey)
        return isCertified
    }

    /**
     * Must run after certify. On success it also captures the vibration data, so vib() has
     * segments to scan.
     */
    private fun findFormat(): Boolean {
        if (isOpend) return true
        if (!isCertified) return false
        if (audioReader != null) isOpend = audioReader!!.openAudio()
        if (isOpend) {
            vib = audioReader!!.getVib()
            if (vib != null) list = vib!!.list
        }
        return isOpend
    }

    /**
     * A nonzero code from the reader wins. Otherwise it falls back to 1 when isFullSet holds and 2
     * when it does not, which separates a missing certificate or unsupported format from other
     * failures.
     */
    val errorCode: Int
        get() {
            if (audioReader != null) {
                if (audioReader!!.getErrorCode() != 0) return audioReader!!.getErrorCode()
            }
            return if (isFullSet) 1 else 2
        }

    val duration: Long
        get() {
            return if (audioReader != null) audioReader!!.duration else 0
        }

    val currPos: Long
        get() {
            return if (audioReader != null) audioReader!!.playTime() else 0
        }

    val coverImage: InputStream?
        get() {
            return if (audioReader != null) audioReader!!.getCoverImage() else null
        }

    val img: Img?
        get() {
            return if (audioReader != null) audioReader!!.getImg() else null
        }

    val subtitle: Subtitle?
        get() {
            return if (audioReader != null) audioReader!!.getSubtitle() else null
        }

    fun getImage(href: String?): InputStream? {
        return if (audioReader != null) audioReader!!.getImage(href!!) else null
    }

    /**
     * Returns the same Content object on every call, updated in place. For example, bookNum "12"
     * and splitNum "3" give the name "123".
     */
    val currentContent: Content?
        get() {
            if (audioReader != null) {
                content.name = bookNum + splitNum
                content.position = currPos
                return content
            }
            return null
        }

    var callbackIndicator: CallbackIndicator?
        get() = indicator
        set(indicator) {
            this.indicator = indicator
        }

    /**
     * Also starts or stops the vibration thread, which the timer feeds only while this flag is
     * true.
     */
    fun enableVibration(b: Boolean) {
        enableVibration = b
        if (enableVibration) {
            vibThread.threadStart()
        } else {
            vibThread.threadStop()
        }
    }

    val isPlaying: Boolean
        get() {
            return if (audioReader != null) audioReader!!.isPlaying else false
        }

    val isFinishedPlaying: Boolean
        get() {
            return if (audioReader != null) audioReader!!.isFinishedPlaying() else false
        }

    /**
     * Saves whether audio was playing, so phoneCallEnd resumes only in that case; with no reader,
     * nothing resumes.
     */
    fun phoneCallReceive() {
        if (audioReader != null) {
            isBeforeState = audioReader!!.isPlaying
            audioReader!!.pause()
            if (playerBound) notificationPlayerService!!.updateNotificationPlayer()
        } else {
            isBeforeState = false
        }
    }

    fun phoneCallEnd() {
        if (audioReader != null && isBeforeState) {
            audioReader!!.play()
            bindNotificationPlayer()
        }
    }

    /**
     * The timer starts even without a reader, but then it reports nothing.
     */
    fun play() {
        if (audioReader != null) {
            audioReader!!.play()
            bindNotificationPlayer()
        }
        timerThread.threadStart()
    }

    fun pause() {
        if (audioReader != null) {
            audioReader!!.pause()
            if (playerBound) notificationPlayerService!!.updateNotificationPlayer()
        }
        timerThread.threadStop()
    }

    fun rewind() {
        if (audioReader != null) {
            audioReader!!.rewind()
            if (playerBound) notificationPlayerService!!.updateNotificationPlayer()
        }
        timerThread.threadStop()
    }

    /**
     * Resetting endVib to the new position suppresses segments that end at or before it, so
     * jumping forward does not replay past vibrations, while segments after an earlier position
     * can fire again after seeking backward.
     */
    fun seek(pos: Long) {
        if (audioReader != null) {
            audioReader!!.seek(pos)
        }
        endVib = pos
    }

    /**
     * The timer is joined first, so it has stopped reading the reader before the reader is closed.
     */
    fun close() {
        timerThread.threadStop()
        if (audioReader != null) {
            audioReader!!.close()
            unbindNotificationPlayer()
        }
        vibThread.threadStop()
    }

    /**
     * context must be set before play or phoneCallEnd, or this throws. It binds through the
     * application context, so the binding is not tied to an activity. Later calls only refresh the
     * notification.
     */
    private fun bindNotificationPlayer() {
        if (!playerBound) {
            context!!.applicationContext.bindService(
                Intent(
                    context!!.applicationContext,
                    NotificationPlayerService::class.java
                ).putExtra("isAudioBook", true),
                bindServiceConn, Context.BIND_AUTO_CREATE
            )
            bindRequested = true
        } else {
            notificationPlayerService!!.updateNotificationPlayer()
        }
    }

    private fun unbindNotificationPlayer() {
        if (playerBound || bindRequested) {
            context!!.applicationContext.unbindService(bindServiceConn)
            playerBound = false
            bindRequested = false
        }
    }

    /**
     * Fires at most one segment per call: the first in list order that contains curr and ends
     * after endVib. For example, a segment of 1000–1500 ms with curr 1200 and endVib 0 vibrates
     * for 500 ms and sets endVib to 1500, so the next tick at 1300 skips it.
     */
    private fun vib(curr: Long) {
        if (vib == null || list == null) return
        for (v in list!!) {
            if (endVib < v.end && v.start <= curr && curr <= v.end) {
                vibrator(v.end - v.start)
                endVib = v.end
                break
            }
        }
    }

    // 일정시간동안 진동
    private fun vibrator(interval: Long) {
        // Vibrates for the segment's length in ms, and does nothing without a context.
        if (context != null) {
            val vibe = context!!.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            vibe.vibrate(interval)
        }
    }

    /**
     * Polls every 100 ms while running. threadStart does nothing while a thread exists, so only
     * one worker runs at a time. The Runnable handed to Thread is this same object, reached
     * through the outer field.
     */
    private inner class TimerThread : Runnable {
        private var thread: Thread? = null
        private var isContinue = false

        fun threadStart() {
            if (thread == null) {
                isContinue = true
                thread = Thread(this@AudioPlayer.timerThread, "SoyouTimerThread")
                thread!!.start()
            }
        }

        /**
         * Clears the flag and joins, so after it returns no more indicator or vibration updates
         * arrive. The 100 ms sleep bounds how long the loop takes to notice the cleared flag.
         */
        @Synchronized
        fun threadStop() {
            isContinue = false
            if (thread != null) {
                try {
                    thread!!.join()
                } catch (e: InterruptedException) {
                }
            }
            thread = null
            (this as java.lang.Object).notifyAll()
        }

        override fun run() {
            while (isContinue) {
                try {
                    Thread.sleep(100)
                    if (isContinue) {
                        if (indicator != null && audioReader != null) indicator!!.setIndicator(
                            audioReader!!.duration, audioReader!!.playTime()
                        )
                        // Only a nonzero time triggers a vibration check, because VibThread treats
                        // 0 as no new time.
                        if (enableVibration && audioReader != null) vibThread.setCurrent(audioReader!!.playTime())
                    }
                } catch (e: InterruptedException) {
                    isContinue = false
                }
            }
        }
    }

    /**
     * Waits on its own monitor until setCurrent delivers a time or threadStop wakes it, so
     * vibration checks run off the timer thread.
     */
    private inner class VibThread : Runnable {
        private var thread: Thread? = null
        private var isContinue = false
        private var curr: Long = 0

        fun threadStart() {
            if (thread == null) {
                isContinue = true
                thread = Thread(this@AudioPlayer.vibThread, "SoyouVibThread")
                thread!!.start()
            }
        }

        @Synchronized
        fun threadStop() {
            // Does not join; notifyAll wakes the waiting loop, which then sees the cleared flag
            // and ends.
            isContinue = false
            thread = null
            (this as java.lang.Object).notifyAll()
        }

        @Synchronized
        fun setCurrent(curr: Long) {
            this.curr = curr
            (this as java.lang.Object).notifyAll()
        }

        override fun run() {
            while (isContinue) {
                val curr = this.curr
                // A time of 0 means none arrived, so it is skipped. curr is reset after each check
                // so the same time is not checked again.
                if (curr != 0L) vib(curr)
                this.curr = 0
                synchronized(this) {
                    try {
                        if (isContinue) (this as java.lang.Object).wait()
                    } catch (e: InterruptedException) {
                        isContinue = false
                    }
                }
            }
        }
    }
}
