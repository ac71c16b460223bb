/*
 * Builds the notification for a direct message received outside a call, posted on the given
 * channel id. The result has message category and high priority, shows the creation time, opens
 * the open intent when tapped, and offers two actions that fire callback and message.
 */
package com.cynovex.hxtalk.history

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import com.cynovex.hxtalk.R

object DirectMessageNotification {
    /**
     * Private visibility means a secure lock screen shows the public version instead, which has
     * only a generic title and text and no sender or message. Auto-cancel removes the notification
     * once it is tapped.
     */
    fun build(
        context: Context,
        channel: String,
        name: String,
        text: String,
        created: Long,
        open: PendingIntent,
        callback: PendingIntent,
        message: PendingIntent,
    ): Notification = NotificationCompat.Builder(context, channel)
        .setSmallIcon(R.drawable.ic_conversation)
        .setContentTitle(name)
        .setContentText(text)
        .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setWhen(created)
        .setShowWhen(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_conversation)
            .setContentTitle("HX Talk")
            .setContentText("Nova poruka")
            .build())
        .setAutoCancel(true)
        .setContentIntent(open)
        .addAction(0, "Uzvrati poziv", callback)
        .addAction(0, "Pošalji poruku", message)
        .build()
}
