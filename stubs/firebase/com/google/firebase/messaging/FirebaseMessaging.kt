// Stand-in for Firebase Cloud Messaging, which isn't served here and needs Google's servers for a
// token: the stub server at firebase.voice.example issues tokens per app installation, and a push
// reaches the app as a RemoteMessage handed to its FirebaseMessagingService. Only the members HX
// Talk calls.
package com.google.firebase.messaging

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseServer
import java.util.UUID
import org.json.JSONObject

class RemoteMessage(val data: Map<String, String>)

open class FirebaseMessagingService : Service() {
    open fun onMessageReceived(message: RemoteMessage) = Unit
    open fun onNewToken(token: String) = Unit
    override fun onBind(intent: Intent?): IBinder? = null
}

class FirebaseMessaging private constructor(private val app: FirebaseApp) {
    @Volatile
    var isAutoInitEnabled: Boolean = true

    /** This installation's token for the app's project. */
    val token: Task<String>
        get() = FirebaseServer.request(
            FirebaseServer.url("/v1/messaging/token").build(),
            JSONObject().put("project", app.options.projectId.orEmpty()).put("installation", installation()),
        ).onSuccessTask { json -> Tasks.forResult(json!!.getString("token")) }

    // Kept for the life of the installation, like the real installation id.
    private fun installation(): String {
        val preferences = app.applicationContext.getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE)
        preferences.getString("installation", null)?.let { return it }
        return UUID.randomUUID().toString().also { preferences.edit().putString("installation", it).commit() }
    }

    companion object {
        private var instance: FirebaseMessaging? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseMessaging =
            instance?.takeIf { it.app === FirebaseApp.getInstance() } ?: FirebaseMessaging(FirebaseApp.getInstance()).also { instance = it }
    }
}
