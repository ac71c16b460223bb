package com.cynovex.hxtalk.push

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentResolver
import android.content.Context
import android.media.AudioAttributes
import android.net.Uri
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.cynovex.hxtalk.R
import com.cynovex.hxtalk.incoming.IncomingNotifications
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

data class DebugPushState(
    val busy: Boolean = false,
    val tokenReady: Boolean = false,
    val received: Int = 0,
    val lastReceivedUtc: String? = null,
    val message: String? = null,
)

/**
 * The FCM test of FAZA 3B: fetches the token for explicit copy or export, and shows each test
 * message that reaches the app on its own channel. The token stays in memory only: it is never
 * logged or sent to the HX Talk backend.
 */
object DebugPush {
    private const val CHANNEL = "hx_debug_push_test_v2"
    private val mutable = MutableStateFlow(DebugPushState())
    val state: StateFlow<DebugPushState> = mutable.asStateFlow()
    @Volatile private var token: String? = null

    fun notificationsEnabled(context: Context): Boolean = IncomingNotifications.allowed(context)

    /** Creates the test channel: text, vibration and the short message sound. */
    fun prepare(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (manager.getNotificationChannel(CHANNEL) != null) return
        val sound = Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/${R.raw.hx_debug_message}")
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL, "Testne push obavijesti", NotificationManager.IMPORTANCE_HIGH).apply {
                setSound(sound, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build())
                enableVibration(true)
                lockscreenVisibility = Notification.VISIBILITY_PRIVATE
            },
        )
    }

    fun fetchToken(context: Context) {
        if (mutable.value.busy) return
        mutable.update { it.copy(busy = true, message = null) }
        val failed = "FCM token nije dohvaćen. Provjerite vezu i pokušajte ponovno."
        try {
            FirebaseApp.initializeApp(context.applicationContext)
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                val value = if (task.isSuccessful) task.result?.takeIf { it.isNotBlank() } else null
                // A failed fetch keeps an earlier token.
                if (value != null) token = value
                mutable.update {
                    it.copy(busy = false, tokenReady = token != null, message = if (value != null) "FCM token je dohvaćen." else failed)
                }
            }
        } catch (e: Exception) {
            mutable.update { it.copy(busy = false, message = failed) }
        }
    }

    fun copyToken(context: Context): Boolean {
        val value = token ?: return false
        context.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("FCM token", value))
        return true
    }

    fun tokenForExplicitExport(): ByteArray? = token?.toByteArray()

    /**
     * Counts every message that reaches the app. A message that is not one of HX Talk's own pushes
     * is a test message and is shown on the test channel.
     */
    fun onMessage(context: Context, data: Map<String, String>) {
        mutable.update {
            it.copy(received = it.received + 1, lastReceivedUtc = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
        }
        if (data["type"] in setOf("hx_call_alert_v1", "hx_direct_message_v1") || !notificationsEnabled(context)) return
        prepare(context)
        NotificationManagerCompat.from(context).notify(
            "hx-debug-push",
            2401,
            NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_debug_message_notification)
                .setContentTitle("HX Talk")
                .setContentText("Testna push poruka je primljena.")
                .setAutoCancel(true)
                .build(),
        )
    }
}
