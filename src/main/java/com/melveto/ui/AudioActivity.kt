/*
 * Runs the audiobook player screen around the shared AudioPlayer kept in BookPlayer.instance. The
 * player reports position through setIndicator, which drives the seek bar, the timed images and
 * the subtitles. Buttons, hardware keys, headset plug events and notification broadcasts all
 * funnel into play, pause, seek and track changes. Moving to a neighbouring series or serial track
 * looks it up in MyLibraryManager, downloads it through BookFileDownload if needed, then opens it
 * on an AsyncTask; isPending locks most controls until that path ends. Position and progress are
 * saved on stop, on shutdown and before every track change.
 */
package com.melveto.ui

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteException
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.media.AudioManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.melveto.audio.AudioPlayer
import com.melveto.audio.Image
import com.melveto.audio.Img
import com.melveto.audio.Subtitle
import com.melveto.audio.SubtitleItem
import com.melveto.audio.Vibration
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.bookplayer.DeviceCountException
import com.melveto.bookplayer.Preference
import com.melveto.bookplayer.databinding.ActivityAudioBinding
import com.melveto.epubreader.ContentNotLoadingException
import com.melveto.epubreader.DrmException
import com.melveto.epubreader.ExpireException
import com.melveto.hyoyeon.job.BookFileDownload
import com.melveto.mylibrary.MyLibraryManager
import com.melveto.mylibrary.SplitNum
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.ReadInfoDTO
import com.melveto.mylibrary.dto.SerialSplitDTO
import com.melveto.mylibrary.dto.SeriesDTO
import com.melveto.sunny.Content
import com.melveto.util.CallbackIndicator
import com.melveto.widget.SafeAlertDialog
import com.melveto.widget.WidgetProvider
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.PrintStream
import java.io.UnsupportedEncodingException
import java.sql.SQLException
import java.util.Date
import kotlin.math.roundToInt

class AudioActivity : AppCompatActivity(), CallbackIndicator {

    private lateinit var mylibraryManager: MyLibraryManager
    /**
     * Downloader for neighbouring tracks that are not yet on the device; it reports back through
     * DownloadProgress, which opens the queued track once the file is present.
     */
    private var bfd: BookFileDownload? = null
    private var audioPlayer: AudioPlayer? = null
    private var notificationPlayerReceiver: NotificationPlayerReceiver? = null

    private var headSetReceiver: HeadSetBroadCastReceiver? = null
    /**
     * On unplug (state 0), remembers whether playback was requested and pauses. On plug (state 1),
     * resumes only if it was playing at unplug. A plug event with no earlier unplug never starts
     * playback. The state Android hands over at registration is no change and is passed over.
     */
    private inner class HeadSetBroadCastReceiver : BroadcastReceiver() {
        /**
         * Whether playback was requested at the last unplug; it stays false until an unplug has
         * been seen.
         */
        private var isBeforeState = false
        override fun onReceive(context: Context, intent: Intent) {
            if (isInitialStickyBroadcast) return
            if (intent.getAction() == Intent.ACTION_HEADSET_PLUG) {
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        isBeforeState = playBtnClicked
                        pause()
                    } else if (intent.getIntExtra("state", 0) == 1) {
                        if (isBeforeState)
                            play()
                    }
                }
            }
        }
    }

    private lateinit var pref: Preference

    /**
     * True when the player should move on to the next track at the end of the current one; loaded
     * from pref.playOnce, where 1 means true.
     */
    private var playAll = false
    private var enableVibration = false

    private var book: DownloadDTO? = null
    private var serial: SerialSplitDTO? = null
    private var series: SeriesDTO? = null

    /**
     * Created in onCreate, so posted work runs on the main thread; player and download callbacks
     * use it to touch views.
     */
    private lateinit var postHandler: Handler


    private var title: String? = null
    private var duration: Long = 0
    private var subtitle: Subtitle? = null

    /**
     * Set on the first window focus change; until then drawImage only records the href and does
     * not draw.
     */
    private var initImageDone: Boolean = false
    /**
     * Scale that fits the current bitmap into imageZone, recomputed by initImage for every drawn
     * image.
     */
    private var firstScale = 1.0f
    private var matrix: Matrix? = null
    private var isViewCoverImage: Boolean = false
    private var img: Img? = null
    /**
     * Href of the timed image now shown; null means the cover image is shown.
     */
    private var image: String? = null

    /**
     * True only when the opened content has both a subtitle track and vibration data; gates the
     * subtitle and vibration buttons.
     */
    private var isRealGenre: Boolean = false
    private var isShowSubtitle: Boolean = false

    /**
     * Set by shutdown so onDestroy does not run shutdown a second time.
     */
    private var isGeneralFinish: Boolean = false

    /**
     * True for 1000 after a press of the previous button; a second press in that window goes to
     * the previous track.
     */
    private var prevBtnPressedOnce: Boolean = false
    private var isVolumeMenu: Boolean = false
    private var isMoveVolume: Boolean = false
    private var am: AudioManager? = null
    /**
     * Last nonzero volume level remembered by the mute button, restored by the volume-on button.
     */
    private var volume: Int = 0
    /**
     * Time of the last volume interaction, or 0 when no VolumeLayoutChange timer is running.
     */
    private var lastVolumeTouched: Long = 0
    /**
     * Playback state the user asked for, as opposed to the player's own state; setIndicator only
     * updates the UI while this is true.
     */
    private var playBtnClicked: Boolean = false


    /**
     * Index in img.list where the forward scan in img() starts; it only moves forward, so any
     * backward jump must reset it to 0.
     */
    private var endImg: Int = 0
    /**
     * Same kind of scan cursor as endImg, but for subtitle().
     */
    private var endSubtitle: Int = 0
    private var subtitleStr: String? = null

    /**
     * True while a neighbouring track is being downloaded or opened; play, pause, seek, shutdown
     * and drawing ignore requests while it is set.
     */
    private var isPending: Boolean = false
    /**
     * Series track waiting for its download to finish; DownloadProgress.notifyStop opens it when
     * it reports as downloaded.
     */
    private var willBeOpeningSeries: SeriesDTO? = null
    private var willBeOpeningSerial: SerialSplitDTO? = null


    private lateinit var binding: ActivityAudioBinding

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityAudioBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Must come before initVolumeControl and findUIControl, which use am with a non-null
        // assertion.
        am = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // Both receivers are registered before initAudio, so they stay registered even when
        // opening fails and errorStop runs.
        headSetReceiver = HeadSetBroadCastReceiver()
        val intentFilter = IntentFilter(Intent.ACTION_HEADSET_PLUG)
        // The export flag argument is only passed when BookPlayer reports Android 13 or later.
        if (BookPlayer.hasAndroid13()) {
            registerReceiver(headSetReceiver, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            registerReceiver(headSetReceiver, intentFilter)
        }

        notificationPlayerReceiver = NotificationPlayerReceiver()
        registerTTSNotiPlayer()

        mylibraryManager = BookPlayer.instance.myLibraryManager!!
        pref = BookPlayer.instance.preference!!
        postHandler = Handler()
        bfd = BookFileDownload(DownloadProgress())

        loadPreference()
        initVolumeControl()
        try {
            // Reads the DTOs from the intent and attaches to the already opened player; if this
            // throws, the error dialog is shown and the rest of setup is skipped.
            initAudio(intent)
            uploadViewHistory()
        } catch (e: Throwable) {
            e.printStackTrace()
            errorStop(e)
            return
        }

        // matrix is created before findUIControl and initLayout, because drawing the cover through
        // initImage needs it.
        matrix = Matrix()
        findUIControl()
        initLayout()

        // Starts the requested state from what the player is already doing, so a screen reopened
        // during playback keeps updating.
        playBtnClicked = audioPlayer!!.isPlaying

    }

    override fun onStop() {
        // Saves the position and refreshes the widget each time the screen leaves view; failures
        // are only logged so onStop still reaches super.
        try {
            saveLastRead()
            WidgetProvider.refreshWidgetList(this@AudioActivity)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onStop()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // By the first focus change the layout has been measured, so initImage can read the real
        // width and height of imageZone.
        if (!this.initImageDone) {
            this.initImageDone = true
            drawCoverImage()
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (am == null)
            return false

        // Back goes through shutdown, which saves and closes the player; returning true keeps the
        // default back handling from running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            shutdown()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume keys change the music stream by one step, then the bar is synced and the
            // volume panel is shown with its hide timer.
            am!!.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0)
            volume = am!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            binding.audioVolume.volumeBar.setProgress(volume)
            volumeKeyClickProcess()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            am!!.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0)
            volume = am!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            binding.audioVolume.volumeBar.setProgress(volume)
            volumeKeyClickProcess()
            return true
        }

        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (am == null)
            return false

        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // ADJUST_SAME leaves the level unchanged; the key up only re-syncs and keeps the
            // volume panel's timer alive.
            am!!.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0)
            binding.audioVolume.volumeBar.setProgress(am!!.getStreamVolume(AudioManager.STREAM_MUSIC))
            volumeKeyClickProcess()
            return true
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            am!!.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, 0)
            volumeKeyClickProcess()
            return true
        }

        return false
    }

    public override fun onDestroy() {
        super.onDestroy()

        // If the screen is destroyed without going through shutdown, shutdown still runs to save
        // and close; the notification receiver is unregistered here in every case.
        if (!isGeneralFinish) {
            shutdown()
        }

        unregisterReceiver(notificationPlayerReceiver)

    }

    private fun uploadViewHistory() {
        // View history is only sent for a book whose service_type is not one of the listed values;
        // serial is passed as it stands, and may be null.
        if (book != null && (book!!.service_type != 3 && book!!.service_type != 4
                        && book!!.service_type != 5 && book!!.service_type != 11)) {
            BookPlayer.sendViewHistory(book, serial)
        }
    }

    private fun loadPreference() {
        // Cached copies of the stored options; the toggle handlers write changes back through
        // pref.save().
        playAll = pref.playOnce == 1
        enableVibration = pref.isEnableVibration
        isViewCoverImage = pref.isAudioViewCoverImage
    }

    @Throws(IOException::class)
    private fun initAudio(intent: Intent?) {
        if (intent != null) {
            book = intent.getParcelableExtra("book")
            serial = intent.getParcelableExtra("serial")
            series = intent.getParcelableExtra("series")
        }

        audioPlayer = BookPlayer.instance.audioPlayer
        if (audioPlayer == null) {
            throw IOException(getString(R.string.not_enough_memory))
        }

        initImgSubtitle()
    }

    private fun initVolumeControl() {
        setVolumeControlStream(AudioManager.STREAM_MUSIC)
        volume = am!!.getStreamVolume(AudioManager.STREAM_MUSIC)
    }

    /**
     * Resets the scan cursors and the shown image, then copies title, duration, images and
     * subtitles from the current player; LoadSerial and LoadSeries depend on it clearing isPending
     * before they call play.
     */
    private fun initImgSubtitle() {
        endImg = 0
        endSubtitle = 0
        isPending = false

        image = null

        title = audioPlayer!!.title
        duration = audioPlayer!!.duration
        img = audioPlayer!!.img
        subtitle = audioPlayer!!.subtitle

        // Both the subtitle track and vibration data must be present; one without the other counts
        // as false.
        isRealGenre = if (subtitle != null && audioPlayer!!.vib != null) true else false
    }

    private fun findUIControl() {
        binding.audioTop.backBtn.setOnClickListener {
            shutdown()
        }


        binding.audioSeekbar.durationBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            private var start: Long = 0
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                var pos = seekBar.getProgress().toLong()
                // Dropping the thumb at or past the end would seek to the very end; pos is pulled
                // back by 1000, for example a 60000 duration seeks to 59000.
                if (audioPlayer != null && pos >= audioPlayer!!.duration)
                    pos = audioPlayer!!.duration - 1000
                onSeek(pos)
                // Playback resumes only if it was requested before the drag, since
                // onStartTrackingTouch paused the player.
                if (playBtnClicked) {
                    play()
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                // Records where the drag began and resets the cursors, because the drag may move
                // backward past them.
                start = seekBar.getProgress().toLong()
                endImg = 0
                endSubtitle = 0
                audioPlayer?.pause()
            }

            // Fires both for user drags and for progress set by setIndicator, so images and
            // subtitles follow either source.
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                val curr = progress.toLong()
                setPlayTime(curr)
                // Moving backward below the start point makes the forward-only scans start again
                // from the list head.
                if (start > curr) {
                    start = curr
                    endImg = 0
                    endSubtitle = 0
                }
                img(curr)
                subtitle(curr)
            }
        })

        binding.audioPlaybar.prevTrackBtn.setOnClickListener {
            prevPoint()
        }

        binding.audioPlaybar.playBtn.setOnClickListener {
            onPlayBtnClicked()
        }

        binding.audioPlaybar.nextTrackBtn.setOnClickListener {
            nextTrack()
        }

        binding.imageView1.setOnClickListener {
            onCoverImageClicked()
        }

        binding.audioMenu.volumeBtn.setOnClickListener {
            onVolumeBtnClicked()
        }

        binding.audioMenu.playOnceBtn.setOnClickListener {
            onPlayAllBtnClicked()
        }

        binding.audioMenu.reviewBtn.setOnClickListener {
            onReviewBtnClicked()
        }

        binding.audioMenu.subtitleBtn.setOnClickListener {
            onSubtitleBtnClicked()
        }

        binding.audioMenu.vibrateBtn.setOnClickListener {
            onVibrateBtnClicked()
        }

        binding.audioVolume.volumeOn.setOnClickListener {
            onVolumeOnBtnClicked()
        }

        binding.audioVolume.volumeOff.setOnClickListener {
            onVolumeOffBtnClicked()
        }

        binding.audioVolume.volumeBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onStopTrackingTouch(seekBar: SeekBar) {
                isMoveVolume = false
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
                isMoveVolume = true
                // A value of 0 means no hide timer is running, so one is started; otherwise only
                // the timestamp moves forward.
                if (lastVolumeTouched == 0L) {
                    lastVolumeTouched = System.currentTimeMillis()
                    VolumeLayoutChange().execute()
                } else {
                    lastVolumeTouched = System.currentTimeMillis()
                }
            }

            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Only drags change the stream volume; progress set in code by the key handlers
                // arrives while isMoveVolume is false and is ignored.
                if (isMoveVolume) {
                    if (am != null)
                        am!!.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0)
                    lastVolumeTouched = System.currentTimeMillis()
                }
            }
        })

        // The bar maps one to one to the music stream's volume index, from 0 to the device
        // maximum.
        binding.audioVolume.volumeBar.max = am!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        binding.audioVolume.volumeBar.progress = volume



        binding.download.cancelBtn.setOnClickListener {
            onClickedDownloadCancelBtn()
        }


    }

    private fun initLayout() {
        if (audioPlayer != null) {
            // Hands the player this activity as context and callback target, so setIndicator
            // starts receiving position reports.
            audioPlayer!!.context = this
            audioPlayer!!.callbackIndicator = this

            binding.audioSeekbar.durationTime.text = Vibration.makeMinuteTime(duration)
            // The bar's max and progress use the player's duration and position directly,
            // converted to Int.
            binding.audioSeekbar.durationBar.max = duration.toInt()
            setPlayTime(audioPlayer!!.currPos)
            binding.audioSeekbar.durationBar.progress = audioPlayer!!.currPos.toInt()
        }

        binding.audioTop.bookTitle.text = title

        checkCoverImageLayout()
        checkPlayBtn()
        checkPlayAllBtn()
        checkSubtitleBtn()
        checkSubtitleLayout()
        checkVibrateBtn()
    }

    private fun errorStop(t: Throwable) {
        // Only SQLException is caught here, unlike the broader catch in shutdown and onStop.
        try {
            saveLastRead()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        BookPlayer.instance.closeOpenedBook()

        // The full stack trace is written into an in-memory buffer; the 200 is only its starting
        // capacity.
        val bout = ByteArrayOutputStream(200)
        t.printStackTrace(PrintStream(bout))

        // The dialog is posted rather than shown at once, so onCreate can return first; its only
        // button runs errorClose.
        postHandler.post {
            val dialog = SafeAlertDialog(this@AudioActivity)
            dialog.setTitle(getString(R.string.app_error_raise))
            try {
                dialog.setMessage(bout.toString("utf-8"))
            } catch (e1: UnsupportedEncodingException) {
            }

            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> errorClose() }
            dialog.show()
        }
    }

    private fun errorClose() {
        // Clearing the callback stops the player from reporting to this finishing activity before
        // the audio is closed.
        if (audioPlayer != null)
            audioPlayer!!.callbackIndicator = null
        BookPlayer.instance.saveLastRead(book, serial, series)
        BookPlayer.instance.closeOpenedAudio()
        finish()
    }

    private fun errorAndContinue(t: Throwable) {
        // Unlocks the controls before the dialog appears; the dialog's button still goes through
        // errorClose and finishes the activity.
        isPending = false

        val bout = ByteArrayOutputStream(200)
        t.printStackTrace(PrintStream(bout))

        postHandler.post {
            val dialog = SafeAlertDialog(this@AudioActivity)
            dialog.setTitle(R.string.app_error_raise)
            try {
                dialog.setMessage(bout.toString("utf-8"))
            } catch (e: UnsupportedEncodingException) {
            }

            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> errorClose() }
            dialog.show()
        }
    }

    /**
     * Variant for exceptions whose message alone is shown, as LoadSerial, LoadSeries and
     * notifyStop use it.
     */
    private fun errorAndContinue(msg: String?) {
        isPending = false
        postHandler.post {
            val dialog = SafeAlertDialog(this@AudioActivity)
            dialog.setTitle(R.string.app_error_raise)
            dialog.setMessage(msg)

            dialog.setCancelable(false)
            dialog.setPositiveButton(getString(com.radaee.viewlib.R.string.confirm)) { _, _ -> errorClose() }
            dialog.show()
        }
    }

    private fun shutdown() {
        // While a track is loading or downloading, back and the close button are ignored.
        if (isPending)
            return

        // The headset receiver is unregistered only here, and the field is set to null so a second
        // call skips it.
        if (headSetReceiver != null) {
            unregisterReceiver(headSetReceiver)
            headSetReceiver = null
        }

        try {
            saveLastRead()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Closing through BookPlayer and dropping the local reference means later callbacks see no
        // player and return early.
        BookPlayer.instance.closeOpenedAudio()
        audioPlayer = null
        isGeneralFinish = true
        finish()
    }

    private fun closeActivity() {
        if (isPending)
            return

        if (audioPlayer != null)
            audioPlayer!!.callbackIndicator = null
        BookPlayer.instance.saveLastRead(book, serial, series)
        finish()
    }

    @Throws(SQLException::class)
    private fun saveLastRead() {
        // Nothing is saved when there is no player or the player reports no current content.
        if (audioPlayer == null)
            return

        var content: Content?
        content = audioPlayer!!.currentContent
        if (content != null) {
            saveLastRead(content)
            return
        }
    }

    @Throws(SQLException::class)
    private fun saveLastRead(content: Content) {
        // Updates the single read-info row for this book number, split and file type, or creates
        // it, then marks it not uploaded and not deleted before asking BookPlayer to upload it.
        var ri: ReadInfoDTO?
        val now = Date()

        val bookNum = audioPlayer!!.bookNum
        val splitNum = audioPlayer!!.splitNum
        val type = audioPlayer!!.fileType

        ri = mylibraryManager.getLastReadInfo(bookNum, splitNum, type)
        val timestr = BookPlayer.dateString(now)
        if (ri == null) {
            ri = ReadInfoDTO()
            ri.book_num = bookNum
            ri.split_num = splitNum
            ri.file_type = type
            ri.content = content.name
            ri.mark_position = audioPlayer!!.currPos
            ri.mark_time = timestr
            ri.uploaded = false
            ri.isDeleted = false
            mylibraryManager.insertLastReadInfo(ri)
        } else {
            ri.content = content.name
            ri.mark_position = audioPlayer!!.currPos
            ri.mark_time = timestr
            ri.uploaded = false
            ri.isDeleted = false
            mylibraryManager.updateLastRead(ri)
        }

        BookPlayer.uploadReadInfo(book, ri.id)

        // The same timestamp is written to the library DTOs together with the percentage from
        // findBookmarkProgress.
        saveCurrentBookLastReadTime(timestr, findBookmarkProgress())

    }

    /**
     * Percentage of the duration reached, rounded to a whole number and kept as a float string;
     * for example position 30000 of 120000 gives ratio 0.25 and returns "25.0".
     */
    private fun findBookmarkProgress(): String {
        val ratio = audioPlayer!!.currPos.toFloat() / duration;
        return "" + (ratio * 100f).roundToInt().toFloat()
    }

    private fun saveCurrentBookLastReadTime(time: String, read_progress: String) {

        // serial wins over series when both are set; book.read_progress is only written when
        // neither is set, but book.last_read_time is always written.
        if (book != null) {
            book!!.last_read_time = time
            if (serial != null) {
                serial!!.last_read_time = time
                serial!!.read_progress = read_progress
                mylibraryManager.updateSerialLastReadTimeAndReadProgress(serial!!)
                mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book!!)
            } else if (series != null) {
                series!!.last_read_time = time
                series!!.read_progress = read_progress
                mylibraryManager.updateSeriesLastReadTimeAndReadProgress(series!!)
                mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book!!)
            } else {
                book!!.read_progress = read_progress
                mylibraryManager.updateDownloadLastReadTimeAndReadProgress(book!!)
            }
        }

    }

    private fun setPlayTime(lTime: Long) {
        binding.audioSeekbar.playTime.text = Vibration.makeMinuteTime(lTime)
    }

    /**
     * Fits the bitmap inside imageZone keeping its aspect ratio, then centres it; for a zone of
     * 1080 by 1500 and an image of 500 by 1000, scale is min(2.16, 1.5) = 1.5, giving 750 by 1500,
     * so x = 165 and y = 0.
     */
    private fun initImage(bd: BitmapDrawable) {
        val w = binding.imageZone.width
        val h = binding.imageZone.height

        var w2 = bd.intrinsicWidth
        var h2 = bd.intrinsicHeight

        firstScale = Math.min(w / w2.toFloat(), h / h2.toFloat())
        var x: Int
        var y: Int

        var lp: RelativeLayout.LayoutParams? = RelativeLayout.LayoutParams(w, h)
        binding.imageView1.setLayoutParams(lp)

        x = (w - firstScale * w2).toInt() / 2
        y = (h - firstScale * h2).toInt() / 2
        // Offsets are clamped at 0, so the image's top-left corner is never placed outside the
        // view.
        if (x < 0)
            x = 0
        if (y < 0)
            y = 0

        matrix!!.setScale(firstScale, firstScale, 0f, 0f)
        matrix!!.postTranslate(x.toFloat(), y.toFloat())

        binding.imageView1.setImageMatrix(matrix)
    }

    /**
     * Picks the last image whose start is at or before curr, scanning forward from endImg; for
     * starts 0, 5000 and 9000 with curr 7000 it stops at index 1 and leaves endImg there.
     */
    private fun img(curr: Long) {
        var href: String? = null
        if (img != null) {
            val list = img!!.list
            val ssize = list.size

            var i = endImg
            var s: Image? = null
            while (i < ssize) {
                s = list[i]
                if (s.start > curr)
                    break
                href = s.href
                endImg = i
                i++
            }
        }

        // No image has started yet while a timed image is still shown, so the view goes back to
        // the cover image.
        if (endImg == 0 && href == null && image != null) {
            drawImage(null)
            return
        }

        // Skips redrawing when the chosen image is already on screen, since every position report
        // calls this.
        if (href == null || href == image) return
        drawImage(href)
    }

    private fun drawImage(href: String?) {
        image = href

        // Before the first focus change only the href is stored; onWindowFocusChanged then draws
        // it.
        if (initImageDone) {
            drawCoverImage()
        }
    }

    private fun drawCoverImage() {
        if (isPending)
            return

        // With cover viewing off, the app logo is shown centred instead of any book image.
        if (!isViewCoverImage) {
            binding.imageView1.scaleType = ImageView.ScaleType.CENTER
            binding.imageView1.setImageResource(R.drawable.audio_melveto_logo)
            return
        }

        if (audioPlayer == null)
            return

        try {
            val i: InputStream?
            if (image != null)
                // A timed image is read from the player by href; otherwise the book's cover stream
                // is used.
                i = audioPlayer!!.getImage(image!!)
            else
                i = audioPlayer!!.coverImage
            if (i != null) {
                binding.imageView1.scaleType = ImageView.ScaleType.MATRIX

                val bd: BitmapDrawable
                val screenDensity = BookPlayer.density
                // The decode target grows with screen density: up to 1.5 uses 360 by 640, up to
                // 2.0 uses 720 by 1280, and higher uses 1080 by 1920.
                if (screenDensity <= 1.5f) {
                    bd = BitmapDrawable(getResources(), decodeBitmap(i, 360, 640))
                } else if (screenDensity <= 2.0f) {
                    bd = BitmapDrawable(getResources(), decodeBitmap(i, 720, 1280))
                } else {
                    bd = BitmapDrawable(getResources(), decodeBitmap(i, 1080, 1920))
                }

                initImage(bd)
                binding.imageView1.setImageDrawable(bd)
                i.close()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Looks for the subtitle item whose span contains curr, starting at endSubtitle; with items 0
     * to 3000 and 4000 to 6000, curr 3500 finds none, so the text is cleared and the scan restarts
     * from index 0 on the next call.
     */
    private fun subtitle(curr: Long) {
        if (subtitle != null) {
            val list = subtitle!!.list
            val ssize = list.size

            var i = endSubtitle
            var s: SubtitleItem? = null
            var newSubtitle: String? = null
            while (i < ssize) {
                s = list[i]
                if (s.start <= curr && curr <= s.end) {
                    endSubtitle = i
                    newSubtitle = s.subtitle
                    break
                }
                i++
            }
            if (i >= ssize) {
                endSubtitle = 0
                subtitleStr = null
                binding.subtitleTv.text = ""
                return
            }

            // The text view is only rewritten when the subtitle changes.
            if (subtitleStr != null && subtitleStr == newSubtitle) return

            subtitleStr = newSubtitle
            binding.subtitleTv.text = subtitleStr
        }
    }

    private fun checkCoverImageLayout() {
        if (isViewCoverImage) {
            binding.touchViewText.visibility = View.INVISIBLE
            binding.touchViewText.text = getString(R.string.touchNoImage)
        } else {
            binding.touchViewText.text = getString(R.string.touchImage)
            binding.touchViewText.visibility = View.VISIBLE
        }
    }

    private fun play() {
        if (isPending)
            return

        playBtnClicked = true
        if (audioPlayer != null) {
            // A finished player is rewound first, so play starts again from the beginning instead
            // of staying at the end.
            if (audioPlayer!!.isFinishedPlaying) {
                audioPlayer!!.rewind()
            }
            audioPlayer!!.play()
        }

        checkPlayBtn()
    }

    private fun pause() {
        if (isPending)
            return

        // Clearing playBtnClicked also makes setIndicator stop updating the UI.
        playBtnClicked = false
        if (audioPlayer != null)
            audioPlayer!!.pause()

        checkPlayBtn()
    }

    private fun checkPlayBtn() {
        if (isPending) return
        // The button image is left alone while subtitles are shown, because the play bar is hidden
        // then.
        if (!isShowSubtitle && audioPlayer != null) {
            if (audioPlayer!!.isPlaying)
                binding.audioPlaybar.playBtn.setImageResource(R.drawable.audio_pause)
            else
                binding.audioPlaybar.playBtn.setImageResource(R.drawable.audio_play)
        }
    }

    /**
     * The menu row and the volume row share one place on screen; exactly one of them is visible.
     */
    private fun checkVolumeZone() {
        if (isVolumeMenu) {
            binding.audioMenu.menuLayout.setVisibility(View.GONE)
            binding.audioVolume.volumeLayout.setVisibility(View.VISIBLE)
        } else {
            binding.audioMenu.menuLayout.setVisibility(View.VISIBLE)
            binding.audioVolume.volumeLayout.setVisibility(View.GONE)
        }
    }

    private fun volumeKeyClickProcess() {
        if (lastVolumeTouched == 0L) {
            lastVolumeTouched = System.currentTimeMillis()
            VolumeLayoutChange().execute()
        } else {
            lastVolumeTouched = System.currentTimeMillis()
        }

        if (!isVolumeMenu) {
            isVolumeMenu = true
            checkVolumeZone()
        }
    }

    /**
     * Subtitle mode shows the subtitle text in place of the seek bar, the divider and the play
     * bar.
     */
    private fun checkSubtitleLayout() {
        if (isShowSubtitle) {
            binding.subtitleTv.visibility = View.VISIBLE
            binding.audioSeekbar.seekBarLayout.visibility = View.GONE
            binding.deviderLayout.visibility = View.GONE
            binding.audioPlaybar.playBarLayout.visibility = View.GONE
        } else {
            binding.subtitleTv.visibility = View.GONE
            binding.audioSeekbar.seekBarLayout.visibility = View.VISIBLE
            binding.deviderLayout.visibility = View.VISIBLE
            binding.audioPlaybar.playBarLayout.visibility = View.VISIBLE
        }
    }

    private fun checkSubtitleBtn() {
        if (isRealGenre) {
            binding.audioMenu.subtitleBtnTv.setTextColor(Color.BLACK)
            if (isShowSubtitle) {
                binding.audioMenu.subtitleBtn.setImageResource(R.drawable.audio_cc_on)
            } else {
                binding.audioMenu.subtitleBtn.setImageResource(R.drawable.audio_cc)
            }
        } else {
            binding.audioMenu.subtitleBtn.setImageResource(R.drawable.audio_cc_disable)
            binding.audioMenu.subtitleBtnTv.setTextColor(Color.LTGRAY)
        }
    }

    private fun checkVibrateBtn() {
        if (isRealGenre) {
            binding.audioMenu.vibrateTv.setTextColor(Color.BLACK)
            if (enableVibration) {
                binding.audioMenu.vibrateBtn.setImageResource(R.drawable.audio_vibrate_on)
                binding.audioMenu.vibrateTv.text = getString(R.string.vibration_on)
            } else {
                binding.audioMenu.vibrateBtn.setImageResource(R.drawable.audio_vibrate_off)
                binding.audioMenu.vibrateTv.text = getString(R.string.vibration_off)
            }
        } else {
            binding.audioMenu.vibrateBtn.setImageResource(R.drawable.audio_vibrate_disable)
            binding.audioMenu.vibrateTv.text = getString(R.string.vibration_off)
            binding.audioMenu.vibrateTv.setTextColor(Color.LTGRAY)
        }
    }

    private fun checkPlayAllBtn() {
        if (playAll) {
            binding.audioMenu.playOnceBtn.setImageResource(R.drawable.audio_play_all)
            binding.audioMenu.playOnceTv.text = getString(R.string.allplay_once)
        } else {
            binding.audioMenu.playOnceBtn.setImageResource(R.drawable.audio_play_1)
            binding.audioMenu.playOnceTv.text = getString(R.string.thisplay_once)
        }
    }

    /**
     * First press rewinds to the start; a second press within 1000 goes to the previous track
     * instead.
     */
    private fun prevPoint() {
        if (prevBtnPressedOnce) {
            prevTrack()
            return
        }

        prevBtnPressedOnce = true
        // The flag is set before the pending check, so a second press still counts even while
        // loading.
        Handler().postDelayed({ prevBtnPressedOnce = false }, 1000L)

        if (isPending)
            return

        if (audioPlayer != null) audioPlayer!!.rewind()
        // Cursors go to 0 before img(0) and subtitle(0), because the forward scans cannot move
        // back on their own.
        endImg = 0
        endSubtitle = 0
        binding.audioSeekbar.durationBar.progress = 0
        img(0)
        subtitle(0)

        if (playBtnClicked)
            play()
    }

    private fun prevTrack() {
        if (isPending)
            return

        // The current position is saved before leaving the track, and playback is paused before
        // any lookup.
        try {
            saveLastRead()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        willBeOpeningSeries = null
        pause()
        try {
            if (series != null) {
                val prevSeries = findPrevSeriesTrack()
                if (prevSeries == null) {
                    BookPlayer.showToast(this@AudioActivity, getString(R.string.no_more_audio), Toast.LENGTH_SHORT)
                    return
                }
                // A track that is not on the device is queued for download and remembered;
                // DownloadProgress.notifyStop opens it later, and isPending stays set until then.
                if (!prevSeries.isDownloaded) {
                    isPending = true
                    willBeOpeningSeries = prevSeries
                    bfd!!.addDownloadSeries(prevSeries)
                    return
                }

                isPending = true
                LoadSeries().execute(prevSeries)
            } else if (serial != null) {
                val prevSerial = findPrevSerialTrack()
                if (prevSerial == null) {
                    BookPlayer.showToast(this@AudioActivity, getString(R.string.no_more_audio), Toast.LENGTH_SHORT)
                    return
                }
                if (!prevSerial.isDownloaded) {
                    isPending = true
                    willBeOpeningSerial = prevSerial
                    bfd!!.addDownloadSerial(prevSerial)
                    return
                }

                isPending = true
                LoadSerial().execute(prevSerial)
            } else {
                BookPlayer.showToast(this@AudioActivity, getString(R.string.no_more_audio), Toast.LENGTH_SHORT)
                return
            }
        } catch (e: Throwable) {
            errorAndContinue(e)
        }

    }

    private fun nextTrack() {
        if (isPending)
            return

        try {
            saveLastRead()
        } catch (e: SQLException) {
            e.printStackTrace()
        }

        willBeOpeningSeries = null
        willBeOpeningSerial = null
        pause()
        try {
            if (series != null) {
                val nextSeries = findNextSeriesTrack()
                if (nextSeries == null) {
                    // With no next track, the requested state is cleared so setIndicator stops
                    // calling back into the end-of-track logic.
                    playBtnClicked = false
                    BookPlayer.showToast(this@AudioActivity, getString(R.string.no_more_audio), Toast.LENGTH_SHORT)
                    return
                }
                if (!nextSeries.isDownloaded) {
                    isPending = true
                    willBeOpeningSeries = nextSeries
                    // download_time is cleared on the queued series before it is handed to the
                    // downloader.
                    nextSeries.download_time = null
                    bfd!!.addDownloadSeries(nextSeries)
                    return
                }

                isPending = true
                LoadSeries().execute(nextSeries)
            } else if (serial != null) {
                val nextSerial = findNextSerialTrack()
                if (nextSerial == null) {
                    playBtnClicked = false
                    BookPlayer.showToast(this@AudioActivity, getString(R.string.no_more_audio), Toast.LENGTH_SHORT)
                    return
                }
                if (!nextSerial.isDownloaded) {
                    isPending = true
                    willBeOpeningSerial = nextSerial
                    bfd!!.addDownloadSerial(nextSerial)
                    return
                }

                isPending = true
                LoadSerial().execute(nextSerial)
            } else {
                playBtnClicked = false
                BookPlayer.showToast(this@AudioActivity, getString(R.string.no_more_audio), Toast.LENGTH_SHORT)
                return
            }
        } catch (e: Throwable) {
            errorAndContinue(e)
        }

    }

    @Throws(SQLiteException::class)
    private fun findPrevSeriesTrack(): SeriesDTO? {
        var ret = series
        if (ret != null) {
            val book = mylibraryManager.getBook(ret.download_id)
            val service_type = book!!.service_type
            // service_type decides the lookup: 8 asks the manager for the previous split, while 9
            // and 11 go one down in series_count; any other type has no previous track.
            if (service_type == 8) {
                return mylibraryManager.findSeriesPrevSplit(ret.download_id, ret.book_num, ret.split_num, ret.file_type,
                        ret.series_count)
            } else if (service_type == 9 || service_type == 11) {
                val prev = ret.series_count - 1
                // For example series_count 0 gives -1 and returns null, while series_count 3 looks
                // up the split number from SplitNum.splitNum(2).
                if (prev < 0)
                    return null
                val splitNum = SplitNum.splitNum(prev)
                ret = mylibraryManager.findSeries(ret.download_id, ret.book_num, splitNum, "D")
                return ret
            }
        }
        return null
    }

    @Throws(SQLiteException::class)
    private fun findNextSeriesTrack(): SeriesDTO? {
        var ret = series
        if (ret != null) {
            val book = mylibraryManager.getBook(ret.download_id)
            val service_type = book!!.service_type
            if (service_type == 8) {
                return mylibraryManager.findSeriesNextSplit(ret.download_id, ret.book_num, ret.split_num, ret.file_type,
                        ret.series_count)
            } else if (service_type == 9 || service_type == 11) {
                // No upper bound is checked here; findSeries returning null marks the end of the
                // series.
                val next = ret.series_count + 1
                val splitNum = SplitNum.splitNum(next)
                ret = mylibraryManager.findSeries(ret.download_id, ret.book_num, splitNum, "D")
                return ret
            }
        }
        return null
    }

    @Throws(SQLiteException::class)
    private fun findPrevSerialTrack(): SerialSplitDTO? {
        var ret: SerialSplitDTO?
        if (serial != null) {
            // Neighbours are found by serialcount minus one within the same download and file
            // type; null means there is no such track.
            ret = mylibraryManager.findSerialBySerialCount(serial!!.download_id, serial!!.serialcount - 1,
                    serial!!.file_type!!)
            return ret
        }
        return null
    }

    @Throws(SQLiteException::class)
    private fun findNextSerialTrack(): SerialSplitDTO? {
        var ret: SerialSplitDTO?
        if (serial != null) {
            // Same lookup with serialcount plus one.
            ret = mylibraryManager.findSerialBySerialCount(serial!!.download_id, serial!!.serialcount + 1,
                    serial!!.file_type!!)
            return ret
        }
        return null
    }

    @Throws(SQLiteException::class, DrmException::class, IOException::class, ContentNotLoadingException::class)
    private fun openAudioSeries(opening: SeriesDTO) {
        // Runs on the AsyncTask background thread: the old track is saved and closed before the
        // new player is built.
        BookPlayer.instance.saveLastRead(book, serial, series)
        BookPlayer.instance.closeOpenedAudio()

        val bookNum = opening.book_num
        val split_num = opening.split_num
        val file_type = opening.file_type
        val series_num = book!!.series_num
        val file_name = opening.file_name
        val player = AudioPlayer(file_name, bookNum!!, split_num!!, file_type!!, series_num)
        audioPlayer = player

        player.enableVibration(pref.isEnableVibration)
        player.title = opening.split_name

        val author = book!!.author
        player.author = author

        // Opens with the stored device key at position 0, so the new track always starts from the
        // beginning.
        player.open(pref.device_key!!, 0)

        // The new player is published to BookPlayer and series is replaced, so later prev and next
        // lookups start from this track.
        BookPlayer.instance.audioPlayer = player
        series = opening
    }

    @Throws(SQLiteException::class, DrmException::class, IOException::class, ContentNotLoadingException::class)
    private fun openAudioSerial(opening: SerialSplitDTO) {
        BookPlayer.instance.saveLastRead(book, serial, series)
        BookPlayer.instance.closeOpenedAudio()

        val book_num = book!!.book_num
        val split_num = opening.split_num
        val file_type = opening.file_type
        val file_name = opening.file_name

        // Serial tracks use the book's book_num and pass null for the series number, unlike
        // openAudioSeries.
        val player = AudioPlayer(file_name, book_num!!, split_num!!, file_type!!, null)
        audioPlayer = player

        player.enableVibration(pref.isEnableVibration)
        player.title = opening.name

        val author = book!!.author
        player.author = author

        player.open(pref.device_key!!, 0)

        BookPlayer.instance.audioPlayer = player
        serial = opening
    }

    private inner class LoadSerial : AsyncTask<SerialSplitDTO, Void, Throwable>() {
        /**
         * Exceptions are returned as the result instead of being thrown, so onPostExecute can
         * report them on the main thread.
         */
        override fun doInBackground(vararg params: SerialSplitDTO): Throwable? {
            try {
                val splitSerial = params[0]
                openAudioSerial(splitSerial)
                return null
            } catch (e: Exception) {
                return e
            }

        }

        override fun onPostExecute(result: Throwable?) {
            // On success initImgSubtitle clears isPending and reloads the metadata, then
            // initLayout rebinds the player before play; if play came first, it would return early
            // while isPending was still set.
            if (result == null) {
                willBeOpeningSerial = null
                initImgSubtitle()
                initLayout()
                play()
            } else if (result is ExpireException) {
                val expire = result as ExpireException?
                errorAndContinue(expire!!.message)
            } else if (result is DrmException) {
                errorAndContinue((result as DrmException?)!!.message)
            } else if (result is SQLiteException || result is ContentNotLoadingException) {
                errorAndContinue((result as Exception).message)
            } else {
                errorAndContinue(result)
            }
        }
    }

    private inner class LoadSeries : AsyncTask<SeriesDTO, Void, Throwable>() {
        override fun doInBackground(vararg params: SeriesDTO): Throwable? {
            try {
                val series = params[0]
                openAudioSeries(series)
                return null
            } catch (e: Exception) {
                return e
            }

        }

        override fun onPostExecute(result: Throwable?) {
            if (result == null) {
                willBeOpeningSeries = null
                initImgSubtitle()
                initLayout()
                play()
            } else if (result is ExpireException) {
                val expire = result as ExpireException?
                errorAndContinue(expire!!.message)
            } else if (result is DrmException) {
                errorAndContinue((result as DrmException?)!!.message)
            } else if (result is SQLiteException || result is ContentNotLoadingException) {
                errorAndContinue((result as Exception).message)
            } else {
                errorAndContinue(result)
            }
        }
    }

    /**
     * Called by the player with its position; UI work is posted to the main thread and only done
     * while playback is requested, and the method returns true in every case.
     */
    override fun setIndicator(max: Long, curr: Long): Boolean {
        if (playBtnClicked) {
            postHandler.post {
                binding.audioSeekbar.durationBar.progress = curr.toInt()
                img(curr)
                subtitle(curr)
                // At the end of the track, play-all moves on to the next track; otherwise playback
                // pauses.
                if (max == curr || (audioPlayer != null && audioPlayer!!.isFinishedPlaying)) {
                    if (playAll)
                        nextTrack()
                    else
                        pause()
                }
            }
        }
        return true
    }

    private fun onSeek(_pos: Long) {
        if (isPending)
            return

        audioPlayer?.seek(_pos)
    }

    private fun checkReadPhoneStatePermission() {
        // Playback starts directly when the permission is held or BookPlayer's flag says it was
        // already asked in this process.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_DENIED
                && !BookPlayer.askReadPhoneStatePermission) {
            // When Android suggests a rationale the permission is requested again, and the result
            // comes back through onRequestPermissionsResult into this method.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_PHONE_STATE), BookPlayer.PERMISSION_REQUEST_PHONE_STATE)
            } else {
                val alertDialog: SafeAlertDialog = SafeAlertDialog(this@AudioActivity)
                alertDialog.setMessage(getString(R.string.require_read_phone_state_permission))
                alertDialog.setCancelable(false)
                alertDialog.setNegativeButton(getString(R.string.just_listen)) { _, _ ->
                    BookPlayer.askReadPhoneStatePermission = true
                    play() // 재생
                }
                alertDialog.setPositiveButton(getString(R.string.re_setting_permission)) { _, _ -> moveApplicationSetting() }
                alertDialog.show()
            }
        } else {
            // 권한이 있거나 이미 물어본 경우 음성 재생
            play()
        }
    }

    /**
     * Opens this app's system settings page; request code 7 is matched in onActivityResult to run
     * the check again.
     */
    private fun moveApplicationSetting() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        intent.data = Uri.parse("package:$packageName")

        // 중지에서 다시 돌아오면 권한업무 바로 처리
        startActivityForResult(intent, 7)
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == BookPlayer.PERMISSION_REQUEST_PHONE_STATE)
            checkReadPhoneStatePermission()
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7)
            checkReadPhoneStatePermission() // 권한 업무 처리
    }

    private fun onPlayBtnClicked() {
        // Pausing takes effect at once, but starting always passes through the phone-state
        // permission check.
        if (playBtnClicked)
            pause()
        else {
            checkReadPhoneStatePermission()
        }
    }

    private fun onSubtitleBtnClicked() {
        // Subtitle mode can only be toggled when the content has both subtitles and vibration
        // data.
        if (isRealGenre) {
            isShowSubtitle = !isShowSubtitle

            checkSubtitleLayout()
            checkSubtitleBtn()
        } else {
            BookPlayer.showToast(this@AudioActivity, getString(R.string.dont_support_feature), Toast.LENGTH_SHORT)
        }
    }

    private fun onCoverImageClicked() {
        if (isPending)
            return

        // The choice is saved to preferences and the image is redrawn right away.
        isViewCoverImage = !isViewCoverImage

        pref.isAudioViewCoverImage = isViewCoverImage
        pref.save()

        checkCoverImageLayout()
        drawCoverImage()
    }

    private fun onVolumeBtnClicked() {
        // Opens the volume row and starts a hide timer with a fresh timestamp.
        isVolumeMenu = true
        lastVolumeTouched = System.currentTimeMillis()
        VolumeLayoutChange().execute()
        checkVolumeZone()
    }

    private fun onPlayAllBtnClicked() {
        playAll = !playAll
        // Stored as 1 for play-all and 0 otherwise, matching how loadPreference reads it.
        pref.playOnce = if (playAll) 1 else 0
        pref.save()

        checkPlayAllBtn()
    }

    private fun onReviewBtnClicked() {
        val review = Intent(this, ReviewActivity::class.java)

        // The extra key depends on the player: series_num when it has a series number, serial_num
        // for book numbers with those two prefixes, and book_num otherwise; with no player no
        // extra is added.
        if (audioPlayer != null)
            if (audioPlayer!!.seriesNum.isNullOrEmpty()) {
                if (audioPlayer!!.bookNum.startsWith("se") || audioPlayer!!.bookNum.startsWith("sf"))
                    review.putExtra("serial_num", audioPlayer!!.bookNum)
                else
                    review.putExtra("book_num", audioPlayer!!.bookNum)
            } else
                review.putExtra("series_num", audioPlayer!!.seriesNum)

        startActivity(review)
    }

    private fun onVibrateBtnClicked() {
        if (isRealGenre) {
            // Saved to preferences and pushed to the live player so it takes effect during
            // playback.
            enableVibration = !enableVibration
            pref.isEnableVibration = enableVibration
            pref.save()

            if (audioPlayer != null)
                audioPlayer!!.enableVibration(enableVibration)
            checkVibrateBtn()
        } else {
            BookPlayer.showToast(this@AudioActivity, getString(R.string.dont_support_feature), Toast.LENGTH_SHORT)
        }
    }

    private fun onVolumeOnBtnClicked() {
        // Restores the level saved by the mute button, or the starting level if mute was never
        // used.
        am!!.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
        binding.audioVolume.volumeBar.progress = volume
        if (lastVolumeTouched == 0L) {
            lastVolumeTouched = System.currentTimeMillis()
            VolumeLayoutChange().execute()
        } else {
            lastVolumeTouched = System.currentTimeMillis()
        }
    }

    private fun onVolumeOffBtnClicked() {
        // The current level is only remembered when it is nonzero; for example at level 7, volume
        // becomes 7 and the stream goes to 0, so volume-on later restores 7.
        if (am!!.getStreamVolume(AudioManager.STREAM_MUSIC) != 0) {
            volume = am!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            am!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
            binding.audioVolume.volumeBar.progress = 0
        }
        if (lastVolumeTouched == 0L) {
            lastVolumeTouched = System.currentTimeMillis()
            VolumeLayoutChange().execute()
        } else {
            lastVolumeTouched = System.currentTimeMillis()
        }
    }

    private fun onClickedDownloadCancelBtn() {
        bfd!!.shutdown()
    }

    /**
     * Title of the file being downloaded, kept so later progress and end callbacks can show it.
     */
    private var downloadTitle: String? = null

    /**
     * Receives download events from BookFileDownload and posts every view update through
     * postHandler; errors are gathered until notifyStop reports them.
     */
    private inner class DownloadProgress : ProgressReceive {
        private val exceptionList: MutableList<Throwable>

        init {
            exceptionList = ArrayList()
        }

        override fun notifyStart() {
            postHandler.post {
                binding.download.downloadLayout.setVisibility(View.VISIBLE)
                binding.download.downloadText.text = getString(R.string.download_bookfile_progress)
                binding.download.titleText.text = ""
                binding.download.progressBar.max = 100
            }
        }

        override fun notifyBegin(title: String) {
            downloadTitle = title
            postHandler.post { binding.download.titleText.text = downloadTitle }
        }

        override fun progress(max: Long, current_pos: Long) {
            // Percentage of bytes received; for example 512 of 2048 gives 25 and shows "25%".
            val p = (current_pos * 100f / max).toInt()
            postHandler.post {
                binding.download.progressBar.progress = p
                binding.download.progressText.text = "$p%"
            }
        }

        override fun notifyEnd() {
            postHandler.post { binding.download.titleText.text = downloadTitle + " " + getString(R.string.finish) }
        }

        override fun raiseException(t: Throwable): Boolean {
            // A device-count error replaces all earlier errors and returns false; other errors are
            // prefixed with the title and return true.
            if (t is DeviceCountException) {
                exceptionList.clear()
                exceptionList.add(t)
                return false
            }
            exceptionList.add(Exception(downloadTitle + " " + t.message))
            return true
        }

        override fun notifyStop() {

            postHandler.post { binding.download.downloadLayout.setVisibility(View.GONE) }

            // With no errors, the queued series is tried before the queued serial, and each is
            // opened only if it now reports as downloaded; otherwise isPending is cleared.
            if (exceptionList.isEmpty()) { // OK
                if (willBeOpeningSeries != null && willBeOpeningSeries!!.isDownloaded) {
                    // 다운로드 성공으로 오픈함
                    LoadSeries().execute(willBeOpeningSeries)
                    return
                } else if (willBeOpeningSerial != null && willBeOpeningSerial!!.isDownloaded) {
                    LoadSerial().execute(willBeOpeningSerial)
                    return
                } else {
                    isPending = false
                }
            } else {
                // Collected messages are joined one per line and shown through errorAndContinue,
                // which also clears isPending.
                var emsg = ""
                val count = exceptionList.size
                for (i in 0 until count) {
                    emsg += "\n" + exceptionList[i].message
                }
                errorAndContinue(emsg)
            }
            exceptionList.clear()
        }
    }

    private fun registerTTSNotiPlayer() {
        val filter = IntentFilter()
        filter.addAction("AUDIO_NOTIFICATION_PLAY")
        filter.addAction("AUDIO_NOTIFICATION_BACKWARD")
        filter.addAction("AUDIO_NOTIFICATION_FORWARD")

        if (BookPlayer.hasAndroid13()) {
            // These actions are registered not exported on Android 13 and later, unlike the
            // headset receiver registered in onCreate.
            registerReceiver(notificationPlayerReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(notificationPlayerReceiver, filter)
        }
    }

    /**
     * Hides the volume row once it has been idle for INTERVAL; each run sleeps INTERVAL on a
     * background thread, then checks on the main thread and starts another run if there was a
     * touch in the meantime.
     */
    private inner class VolumeLayoutChange : AsyncTask<Void, Void, Void>() {
        override fun doInBackground(vararg params: Void): Void? {
            try {
                Thread.sleep(INTERVAL.toLong())
            } catch (t: Throwable) {
            }

            return null
        }

        override fun onPostExecute(result: Void?) {
            // For example, a touch at 1500 after a run began at 0 means the check at 2000 sees
            // 3500 is not yet past and starts another run, which hides the row at 4000.
            if (lastVolumeTouched + INTERVAL < System.currentTimeMillis()) {
                // Resetting to 0 tells the touch handlers that no timer is running, so the next
                // touch starts a new one.
                lastVolumeTouched = 0
                isVolumeMenu = false
                checkVolumeZone()
            } else {
                VolumeLayoutChange().execute()
            }
        }
    }

    inner class NotificationPlayerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action

            if (action == null || action.length == 0)
                return
            // Play toggles on the requested state, forward moves to the next track, and backward
            // behaves like the previous button, including the second press within 1000.
            when (action) {
                "AUDIO_NOTIFICATION_PLAY" -> if (playBtnClicked) pause() else play()
                "AUDIO_NOTIFICATION_FORWARD" -> nextTrack()
                "AUDIO_NOTIFICATION_BACKWARD" -> prevPoint()
            }
        }
    }

    companion object {
        /**
         * In milliseconds: both the sleep length and the idle time before the volume row hides.
         */
        private const val INTERVAL = 2000

        /**
         * Decodes in two passes: first only the bounds are read to pick a sample size, then the
         * stream is reset and decoded for real; the mark limit is whatever available() reports.
         */
        fun decodeBitmap(imageStream: InputStream, reqWidth: Int, reqHeight: Int): Bitmap? {
            val opts = BitmapFactory.Options()

            opts.inJustDecodeBounds = true
            try {
                imageStream.mark(imageStream.available())
                BitmapFactory.decodeStream(imageStream, null, opts)
                imageStream.reset()
            } catch (e: IOException) {
                e.printStackTrace()
            }

            opts.inSampleSize = calculateInSampleSize(opts, reqWidth, reqHeight)

            opts.inJustDecodeBounds = false

            return BitmapFactory.decodeStream(imageStream, null, opts)
        }

        /**
         * Returns the smallest power of two that brings both sides within the request; for 2000 by
         * 3000 against 720 by 1280, 3000 over 2 is still 1500 so it doubles again, and 4 gives 500
         * by 750, which fits.
         */
        fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
            // Raw height and width of image
            val height = options.outHeight
            val width = options.outWidth
            var inSampleSize = 1

            if (height <= reqHeight && width <= reqWidth)
                return 1

            // Double the sample size until both dimensions fit the requested size
            while (height / inSampleSize > reqHeight || width / inSampleSize > reqWidth) {
                inSampleSize *= 2
            }

            return inSampleSize
        }
    }
}
