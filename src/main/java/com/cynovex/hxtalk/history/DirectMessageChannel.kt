/*
 * Chooses and creates the notification channel for direct messages that arrive outside calls.
 * ensure inspects the older channel and keeps using its id in the cases checked below; otherwise
 * it uses the newer id. It creates the chosen channel only when it is missing, then returns its id
 * for posting notifications.
 */
package com.cynovex.hxtalk.history

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build

object DirectMessageChannel {
    const val OLD = "hx_direct_messages_v1"
    const val VISIBLE = "hx_direct_messages_v2"

    fun ensure(manager: NotificationManager): String {
        val old = manager.getNotificationChannel(OLD)
        // Keep the old channel when it is disabled, silent, older than Q or customised by the user.
        val keepOld = old != null && (
            old.importance == NotificationManager.IMPORTANCE_NONE ||
                Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ||
                old.sound == null ||
                old.hasUserSetImportance() ||
                (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && old.hasUserSetSound())
            )
        // With no old channel, keepOld is false, so VISIBLE is chosen.
        val id = if (keepOld) OLD else VISIBLE
        // An existing channel is returned as is, so repeated calls create nothing new.
        if (manager.getNotificationChannel(id) != null) return id
        manager.createNotificationChannel(NotificationChannel(
            id,
            "HX Talk poruke",
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "Nove poruke izvan poziva"
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        })
        return id
    }
}
