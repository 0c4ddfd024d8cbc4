/*
 * Posts message notifications and makes sure a notification channel exists. On Oreo and later,
 * constructing the controller creates the channel only if no channel with that id exists yet.
 * notification() turns a MessageDTO into a NotificationCompat entry that opens IntentActivity,
 * with any link carried as encoded data. When the network is connected, it downloads the image on
 * the calling thread. If that download succeeds, the entry uses a big-picture layout. All methods
 * share one lazily cached NotificationManager.
 */
package com.melveto.ui

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat

import com.melveto.bookplayer.AppEnvironment
import com.melveto.booklive.R
import com.melveto.bookplayer.BookPlayer
import com.melveto.mylibrary.dto.MessageDTO

import java.io.BufferedInputStream
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NotificationController(
        private val context: Context,
        channelId: String,
        channelName: String,
        channelAlarm: Boolean
) {
    private var notificationManager: NotificationManager? = null

    /**
     * Fetches the system NotificationManager on the first read and returns the cached instance
     * after that.
     */
    private val notificationManagerInstance: NotificationManager?
        get() {
            if (null == notificationManager) {
                notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            }

            return notificationManager
        }

    /**
     * When a channel with this id already exists, creation is skipped, so the name and settings
     * given here apply only the first time.
     */
    init {
        if (BookPlayer.hasOreo()) {
            val notificationManager = notificationManagerInstance
            if (null == notificationManager!!.getNotificationChannel(channelId)) {
                createNotificationChannel(channelId, channelName, channelAlarm)
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String, channelAlarm: Boolean) {
        // Alarm channels get high importance and a badge, and all others get low importance with
        // no badge. Both kinds get lights, vibration and public lock-screen visibility.
        val importance = if (channelAlarm) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW
        val channel = NotificationChannel(channelId, channelName, importance)
        channel.enableLights(true)
        channel.lightColor = Color.RED
        channel.enableVibration(true)
        channel.setShowBadge(channelAlarm)
        channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

        notificationManagerInstance!!.createNotificationChannel(channel)
    }

    fun notification(dto: MessageDTO, channelId: String) {
        val builder = NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_stat)
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_notification))
                .setColor(context.resources.getColor(R.color.notification_title))
                .setContentTitle(dto.title)
                .setContentText(dto.content)
                .setTicker(dto.title)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setAutoCancel(true)

        // A null or empty url leaves the intent without data. Otherwise the whole url is
        // percent-encoded into one query value so its own separators survive, e.g. a/b?x=1 becomes
        // a%2Fb%3Fx%3D1.
        val intent = Intent(context, IntentActivity::class.java)
        if (!dto.url.isNullOrEmpty()) {
            try {
                intent.data = Uri.parse("bookcubebooklive://move?url=" + URLEncoder.encode(dto.url, "utf-8"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

        }
        // Intent data takes part in PendingIntent matching, so links with different urls get
        // separate PendingIntents. Notifications with the same url, or with none, share one that
        // is updated in place.
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, BookPlayer.getPendingIntentFlag(PendingIntent.FLAG_UPDATE_CURRENT, false))
        builder.setContentIntent(pendingIntent)
        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))

        var notification: Notification? = null
        val img_url = dto.img_url
        var bitmap: Bitmap? = null

        // Offline, or with a null or empty img_url, nothing is downloaded and the notification
        // keeps the plain text style.
        if (BookPlayer.instance!!.isConnectedNetwork) {
            if (img_url != null && img_url.length != 0) {
                bitmap = loadBitmap(img_url)
            }
        }

        if (null != bitmap) {
            builder.setStyle(NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(dto.title).setSummaryText(dto.content))
            // The notification is built here because bigContentView is set on the finished
            // Notification, not on the builder.
            notification = builder.build()

            // Nougat 미만 버전에서만 확장 레이아웃을 직접 설정한다.
            if (!BookPlayer.hasNougat()) {
                // 확장 레이아웃 뷰의 아이템 설정
                val notificationLayout = RemoteViews(context.packageName, R.layout.notification)
                // 아이콘 설정
                notificationLayout.setImageViewResource(androidx.media.R.id.icon, R.drawable.ic_stat)
                // 제목 설정
                notificationLayout.setTextViewText(androidx.media.R.id.title, dto.title)
                // 설명 텍스트 설정
                notificationLayout.setTextViewText(androidx.media.R.id.text, dto.content)
                // 시간 설정
                notificationLayout.setTextViewText(androidx.media.R.id.time, SimpleDateFormat("a hh:mm", Locale.KOREA).format(Date()))
                // 큰 이미지 설정
                notificationLayout.setImageViewBitmap(R.id.big_picture, bitmap)
                // 확장 레이아웃 뷰 할당
                notification.bigContentView = notificationLayout
            }
        }

        val notificationManager = notificationManagerInstance
        // NID is a companion counter shared by every controller. Each call takes a new id, so a
        // message never replaces an earlier one. The counter starts again at 0 when the process
        // restarts.
        notificationManager!!.notify(NID++, notification ?: builder.build())
    }

    /**
     * Resolves img_url through AppEnvironment.serverUrl and decodes the response body. Any
     * exception yields null, and the connection is disconnected whether or not the decode
     * succeeds.
     */
    private fun loadBitmap(img_url: String): Bitmap? {
        var connection: HttpURLConnection? = null
        var bitmap: Bitmap? = null

        try {
            val url = URL(AppEnvironment.serverUrl(img_url))
            connection = url.openConnection() as HttpURLConnection

            val `is` = BufferedInputStream(connection!!.inputStream)
            bitmap = BitmapFactory.decodeStream(`is`)
            `is`.close()
        } catch (e: Exception) {
            return null
        } finally {
            connection?.disconnect()
        }

        return bitmap
    }

    companion object {

        private var NID = 0
    }
}
