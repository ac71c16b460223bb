/*
 * Builds the Android notifications for call history and for a ringing call. history shows a
 * missed-call or reply notice with a callback button. It adds a message button only for kinds
 * IncomingHistoryAction accepts. build takes a plan from IncomingNotificationPolicy and the
 * milliseconds left before the call lapses. It then shapes the ringing entry as action buttons for
 * banners, CallStyle for a locked screen, or a silent low-priority entry when the app is visible.
 */
package com.cynovex.hxtalk.incoming

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.cynovex.hxtalk.R

object IncomingNotificationFactory {
    fun history(
        context: Context,
        channel: String,
        name: CharSequence,
        notice: CallNotice,
        open: PendingIntent,
        callback: PendingIntent,
        message: PendingIntent?
    ): Notification {
        // Reply notices show their own text, and every other kind shows the fixed missed-call
        // line.
        val text = if (notice.kind == "reply") notice.text else "Propušteni HX Talk poziv"
        // setWhen multiplies callCreated by 1000, reading it as seconds and giving milliseconds;
        // for example, 1200 becomes 1200000.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(if (notice.kind == "reply") R.drawable.ic_conversation else R.drawable.ic_call_notification)
            .setContentTitle(name)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setCategory(if (notice.kind == "reply") NotificationCompat.CATEGORY_MESSAGE else NotificationCompat.CATEGORY_MISSED_CALL)
            .setWhen(notice.callCreated * 1000L)
            .setShowWhen(true)
            .setAutoCancel(true)
            .setContentIntent(open)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .addAction(0, "Uzvrati poziv", callback)
        // A missed or reply notice gets the message button only if a PendingIntent was supplied;
        // otherwise only the callback button appears.
        if (IncomingHistoryAction.canMessage(notice.kind) && message != null) {
            builder.addAction(0, "Pošalji poruku", message)
        }
        return builder.build()
    }

    fun build(
        context: Context,
        plan: IncomingNotificationPlan,
        channel: String,
        remaining: Long,
        name: CharSequence,
        open: PendingIntent,
        answer: PendingIntent,
        reject: PendingIntent,
        reply: PendingIntent,
        fullScreen: PendingIntent
    ): Notification {
        // This version is shown on a secure lock screen in place of the private one, so the
        // caller's name stays hidden there.
        val publicVersion = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle("Dolazni HX Talk poziv")
            .setContentText("Otvorite za odgovor.")
            .build()
        // setOngoing stops the user from swiping the entry away, while setTimeoutAfter(remaining)
        // lets the system drop it once the call lapses. onlyAlertOnce avoids re-alerting when the
        // entry is reposted.
        val builder = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(name)
            .setContentText("Dolazni HX Talk poziv")
            .setContentIntent(open)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(remaining)
        when (plan) {
            IncomingNotificationPlan.BANNER, IncomingNotificationPlan.PERSISTENT_BANNER -> {
                builder
                    .addAction(0, "Prihvati", answer)
                    .addAction(0, "Odbij", reject)
                    .addAction(0, "Pošalji poruku", reply)
                // Only the persistent banner requests full screen, because the policy picks a
                // plain banner when full screen is not allowed.
                if (plan == IncomingNotificationPlan.PERSISTENT_BANNER) builder.setFullScreenIntent(fullScreen, true)
            }
            // CallStyle supplies its own answer and decline buttons, so only the reply action is
            // added by hand.
            IncomingNotificationPlan.LOCKED_CALL -> builder
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        Person.Builder().setName(name).setImportant(true).build(),
                        reject,
                        answer
                    )
                )
                .addAction(0, "Pošalji poruku", reply)
                .setFullScreenIntent(fullScreen, true)
            IncomingNotificationPlan.VISIBLE_PLAIN -> builder.setSilent(true).setPriority(NotificationCompat.PRIORITY_LOW)
        }
        return builder.build().apply {
            // FLAG_INSISTENT repeats the sound until the user reacts, and the silent visible plan
            // skips it.
            if (plan != IncomingNotificationPlan.VISIBLE_PLAIN) flags = flags or Notification.FLAG_INSISTENT
        }
    }
}
