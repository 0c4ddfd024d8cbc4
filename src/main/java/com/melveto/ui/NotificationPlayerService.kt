/*
 * A bound service that shows a foreground media notification for either the audio-book player or
 * the TTS reader, and mirrors that player in a MediaSessionCompat. onBind reads the book, serial
 * and isAudioBook extras, loads cover, title and author from the BookPlayer singleton, creates the
 * session and posts the notification. Session callbacks and notification buttons both turn into
 * broadcasts, and setPlaybackState maps status codes to session states. Each refresh cancels the
 * pending AsyncTask before starting a new one. The new task reads the player status on the main
 * thread, builds the notification in the background and calls startForeground.
 */
package com.melveto.ui

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.AsyncTask
import android.os.Binder
import android.os.IBinder
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.view.KeyEvent

import androidx.core.app.NotificationCompat
import androidx.media.app.NotificationCompat.MediaStyle

import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dto.DownloadDTO
import com.melveto.mylibrary.dto.SerialSplitDTO

import java.io.File

class NotificationPlayerService : Service() {
    /**
     * Returned from onBind so clients can reach this instance and call setPlaybackState,
     * dispatchMediaButtonEvent or updateNotificationPlayer.
     */
    private val playerBinder = PlayerBinder()
    /**
     * Set only by createMediaSession during onBind, so every method that touches it needs a prior
     * bind.
     */
    private lateinit var mediaSession: MediaSessionCompat

    private var book: DownloadDTO? = null
    private var serial: SerialSplitDTO? = null
    private var isAudioBook: Boolean = false
    /**
     * The makeBookInfo methods fill cover, title and author once per bind, and
     * makeNotificationBuilder reads them.
     */
    private var coverBitmap: Bitmap? = null
    private var title: String? = null
    private var author: String? = null

    private var notificationManagerBuilder: NotificationManagerBuilder? = null

    /**
     * The order is needed because the book info must exist before the notification is built. The
     * session must exist too, since MediaStyle and setPlaybackState use it.
     */
    override fun onBind(intent: Intent): IBinder? {
        book = intent.getParcelableExtra("book")
        serial = intent.getParcelableExtra("serial")
        isAudioBook = intent.getBooleanExtra("isAudioBook", false)

        if (isAudioBook) {
            makeBookInfoAudioBook()
        } else {
            makeBookInfoTTS()
        }

        createMediaSession()
        updateNotificationPlayer()
        return playerBinder
    }

    inner class PlayerBinder : Binder() {
        val service: NotificationPlayerService
            get() = this@NotificationPlayerService
    }

    override fun onDestroy() {
        // Code 0 falls to the else branch, so STATE_NONE is published before the session is
        // released.
        setPlaybackState(0)
        mediaSession.release()
        super.onDestroy()
    }

    /**
     * The cover path is defaultBookImgPath plus the book number, e.g. book 123 gives .../123.jpg.
     * That cover is resized through BookPlayer.resizeCoverImg, while the launcher-icon fallback is
     * used unresized.
     */
    private fun makeBookInfoAudioBook() {
        val player = BookPlayer.instance!!.audioPlayer
        val environment = BookPlayer.instance!!.appEnvironment
        val filename = environment!!.defaultBookImgPath + "/" + player!!.bookNum + ".jpg"
        val coverFile = File(filename)

        if (coverFile.exists()) {
            val bitmap = BitmapFactory.decodeFile(coverFile.absolutePath)
            coverBitmap = BookPlayer.resizeCoverImg(bitmap!!)
        } else {
            coverBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        }

        title = player.title
        author = player.author
    }

    private fun makeBookInfoTTS() {
        val document = BookPlayer.instance!!.epubDocument

        val file: File
        // A document with a bookNum uses the same path rule as the audio book. Otherwise the cover
        // comes from BookPlayer.getCoverImageFileI, which needs both codes to be non-null.
        if (!document!!.bookNum.isNullOrEmpty()) {
            val environment = BookPlayer.instance!!.appEnvironment
            val filename = environment!!.defaultBookImgPath + "/" + document.bookNum + ".jpg"
            file = File(filename)
        } else {
            val expireCode = document.expireCode!!
            val fileCode = document.fileCode!!
            file = BookPlayer.getCoverImageFileI(expireCode, fileCode)
        }

        if (file.exists()) {
            val bitmap = BitmapFactory.decodeFile(file.absolutePath)
            coverBitmap = BookPlayer.resizeCoverImg(bitmap!!)
        } else {
            coverBitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_launcher)
        }

        // For a serial episode the title is the book title, a space, the serial count and 화, e.g.
        // Foo with count 3 gives Foo 3화. Otherwise the document title is used. The author always
        // comes from the book extra, which must be present.
        title = if (serial != null) {
            book!!.title + ' ' + serial!!.serialcount + '화'
        } else {
            document.title
        }
        author = book!!.author
    }

    private fun createMediaSession() {
        mediaSession = MediaSessionCompat(applicationContext, "NotificationPlayerService")
        // With these flags, hardware media buttons and events sent through
        // dispatchMediaButtonEvent reach the callback below.
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {
            override fun onPlay() {
                if (isAudioBook) {
                    sendBroadcast(Intent("AUDIO_NOTIFICATION_PLAY"))
                } else {
                    sendBroadcast(Intent("TTS_NOTIFICATION_PLAY"))
                }
                setPlaybackState(5)
            }

            override fun onPause() {
                // Pause sends the same broadcast as play. The two differ only in the state set
                // afterwards, paused here and playing in onPlay.
                if (isAudioBook) {
                    sendBroadcast(Intent("AUDIO_NOTIFICATION_PLAY"))
                } else {
                    sendBroadcast(Intent("TTS_NOTIFICATION_PLAY"))
                }
                setPlaybackState(4)
            }

            // Skipping exists only for audio books, and in TTS mode these callbacks send nothing.
            // This matches the narrower action set in setPlaybackState.
            override fun onSkipToNext() {
                if (isAudioBook) {
                    sendBroadcast(Intent("AUDIO_NOTIFICATION_FORWARD"))
                }
            }

            override fun onSkipToPrevious() {
                if (isAudioBook) {
                    sendBroadcast(Intent("AUDIO_NOTIFICATION_BACKWARD"))
                }
            }
        })
        mediaSession.isActive = true
    }

    fun setPlaybackState(state: Int) {
        // Audio books advertise skip next and previous as well as play, pause and play/pause,
        // while TTS advertises only the last three.
        val action = if (isAudioBook) {
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT or PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS or
                    PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE or
                    PlaybackStateCompat.ACTION_PLAY
        } else {
            PlaybackStateCompat.ACTION_PLAY_PAUSE or PlaybackStateCompat.ACTION_PAUSE or PlaybackStateCompat.ACTION_PLAY
        }

        // 재생 명령 코드를 MediaSession 재생 상태로 변환 (4: 일시정지, 2/5: 재생)
        val playbackState = when (state) {
            2 -> PlaybackStateCompat.STATE_PLAYING
            4 -> PlaybackStateCompat.STATE_PAUSED
            5 -> PlaybackStateCompat.STATE_PLAYING
            else -> PlaybackStateCompat.STATE_NONE
        }

        // The position is reported as unknown at speed 1.0, so the session carries only state and
        // allowed actions.
        val stateBuilder = PlaybackStateCompat.Builder()
                .setActions(action)
                .setState(playbackState, PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN, 1.0f)

        mediaSession.setPlaybackState(stateBuilder.build())
    }

    fun dispatchMediaButtonEvent(event: KeyEvent) {
        mediaSession.controller.dispatchMediaButtonEvent(event)
    }

    fun updateNotificationPlayer() {
        // Cancelling first means an older task's onPostExecute never runs. Without it, that task
        // could overwrite the new notification with stale state.
        cancelNotiBuilder()

        notificationManagerBuilder = NotificationManagerBuilder(this@NotificationPlayerService)
        notificationManagerBuilder!!.execute()
    }

    private fun cancelNotiBuilder() {
        if (notificationManagerBuilder != null) {
            notificationManagerBuilder!!.cancel(true)
            notificationManagerBuilder = null
        }
    }

    /**
     * onPreExecute runs on the main thread, reads the player status, fills the builder and updates
     * the session. doInBackground only calls build(), and onPostExecute starts the foreground
     * notification.
     */
    private inner class NotificationManagerBuilder(private val context: Context) : AsyncTask<Void, Void, Notification>() {
        private lateinit var notificationBuilder: NotificationCompat.Builder

        protected override fun onPreExecute() {
            super.onPreExecute()
            val status: Int

            if (isAudioBook) {
                val player = BookPlayer.instance!!.audioPlayer
                // The audio status comes from isPlaying as 5 or 4. The TTS command value is passed
                // through unchanged, so TTS codes other than 2, 4 and 5 become STATE_NONE.
                status = if (player!!.isPlaying) 5 else 4
                makeNotificationBuilder(status)
                setPlaybackState(status)
            } else {
                val player = BookPlayer.instance!!.ttsPlayer
                status = player!!.command
                makeNotificationBuilder(status)
                setPlaybackState(status)
            }
        }

        protected override fun doInBackground(vararg params: Void): Notification {
            return notificationBuilder.build()
        }

        override fun onPostExecute(notification: Notification) {
            super.onPostExecute(notification)

            try {
                // The TTS channel serves both modes because makeNotificationBuilder always builds
                // with this id.
                val channelId = getString(R.string.notification_channel_id_tts)
                val channelName = getString(R.string.notification_channel_name_tts)
                // 알림 채널이 없으면 생성
                NotificationController(context, channelId, channelName, false)

                // Any exception is printed and swallowed, and then no foreground notification is
                // shown.
                startForeground(NOTIFICATION_PLAYER, notification)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }

        private fun makeNotificationBuilder(status: Int) {
            notificationBuilder = NotificationCompat.Builder(context, getString(R.string.notification_channel_id_tts))

            // Only 4 shows the play icon, and every other code, unknown TTS commands included,
            // shows pause.
            val playIcon = if (status == 4) R.drawable.notification_tts_play else R.drawable.notification_tts_pause

            if (isAudioBook) {
                val playIntent = Intent("AUDIO_NOTIFICATION_PLAY")
                val backwardIntent = Intent("AUDIO_NOTIFICATION_BACKWARD")
                val forwardIntent = Intent("AUDIO_NOTIFICATION_FORWARD")

                // All three broadcasts use request code 0, and their different actions keep the
                // PendingIntents apart.
                val playPendingIntent = PendingIntent.getBroadcast(context, 0, playIntent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
                val backwardPendingIntent = PendingIntent.getBroadcast(context, 0, backwardIntent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
                val forwardPendingIntent = PendingIntent.getBroadcast(context, 0, forwardIntent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

                val activity = Intent(context, AudioActivity::class.java)
                val contentIntent = PendingIntent.getActivity(context, 0, activity, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

                notificationBuilder.setSmallIcon(R.drawable.ic_stat)
                        .setLargeIcon(coverBitmap)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(author)
                        .setContentIntent(contentIntent)
                        .setCategory(Notification.CATEGORY_TRANSPORT)
                        .addAction(R.drawable.notification_tts_backward, "Backward", backwardPendingIntent)
                        .addAction(playIcon, "Play", playPendingIntent)
                        .addAction(R.drawable.notification_tts_forward, "Forward", forwardPendingIntent)
                        .setStyle(MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0, 1, 2))
            } else {
                val intent = Intent("TTS_NOTIFICATION_PLAY")
                val activityIntent = Intent(context, Epub30ViewerActivity::class.java)
                val intentPending = PendingIntent.getBroadcast(context, 0, intent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
                val activityPending = PendingIntent.getActivity(context, 0, activityIntent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))

                notificationBuilder.setSmallIcon(R.drawable.ic_stat)
                        .setLargeIcon(coverBitmap)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setWhen(System.currentTimeMillis())
                        .setContentTitle(title)
                        .setContentText(author)
                        .setContentIntent(activityPending)
                        .setCategory(Notification.CATEGORY_TRANSPORT)
                        .addAction(android.R.color.transparent, "None", activityPending)
                        .addAction(playIcon, "Play", intentPending)
                        .addAction(android.R.color.transparent, "None", activityPending)
                        .setStyle(MediaStyle().setMediaSession(mediaSession.sessionToken).setShowActionsInCompactView(0, 1, 2))
            }
        }
    }

    companion object {
        /**
         * A fixed id, so each startForeground call replaces the same notification instead of
         * adding another.
         */
        private val NOTIFICATION_PLAYER = 15882925
    }
}
