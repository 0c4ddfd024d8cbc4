package com.melveto.ui

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melveto.booklive.R
import com.melveto.mylibrary.dto.MessageDTO

/**
 * Receives push messages and shows each as a notification on the push channel. The message's
 * data carries title, content, url and img_url. Runs off the main thread, as notification() needs.
 */
class PushMessageService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val channelId = getString(R.string.notification_channel_id_push)
        NotificationController(this, channelId, getString(R.string.notification_channel_name_push), true)
            .notification(MessageDTO(data["title"], data["content"], data["url"], data["img_url"]), channelId)
    }
}
