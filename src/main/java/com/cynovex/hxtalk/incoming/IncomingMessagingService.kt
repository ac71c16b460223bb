package com.cynovex.hxtalk.incoming

import com.cynovex.hxtalk.push.DebugPush
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives HX Talk's data pushes (call alerts, direct messages) and token changes. Work is only
 * queued here; IncomingWorker and DirectMessageWorker verify everything with the server.
 */
class IncomingMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        DebugPush.onMessage(this, message.data)
        IncomingRuntime.enqueue(this, message.data)
    }

    // The worker fetches the new token itself and registers it for the signed-in account.
    override fun onNewToken(token: String) = IncomingRuntime.register(this)
}
