package host

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import com.cynovex.hxtalk.MainActivity
import com.cynovex.hxtalk.incoming.IncomingCallActivity
import com.cynovex.hxtalk.incoming.IncomingMessagingService
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stub.server.Firebase
import stub.server.Push
import stub.server.StubServer

/** The other phone's call inbox (its notices: replies to its calls among them). */
fun Peer.inbox(): List<JSONObject> = request("GET", "/calls/inbox").getJSONArray("notices").let { list -> (0 until list.length()).map(list::getJSONObject) }

/** The incoming-call screens the system shows (IncomingCallActivity runs in a task of its own). */
private val screens = mutableListOf<ActivityController<IncomingCallActivity>>()

/**
 * The push service delivers what the server queued for this device (its installation's token): each
 * message reaches the app's messaging service as the system hands it over, in a service it creates for
 * the delivery. Returns how many arrived.
 */
fun Phone.push(): Int {
    val installation = FirebaseApp.getInstance().applicationContext
        .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString("installation", null) ?: return 0
    val messages = synchronized(StubServer.lock) { Firebase.messagingTokens[installation]?.let(Push::take).orEmpty() }
    messages.forEach { data ->
        val service = Robolectric.buildService(IncomingMessagingService::class.java).create()
        service.get().onMessageReceived(RemoteMessage(data))
        service.destroy()
    }
    settle()
    return messages.size
}

/** The notifications the app shows now. */
fun Phone.notifications(): List<Notification> = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

fun Notification.line(): String = listOfNotNull(
    extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT),
).joinToString(" · ") + actions.orEmpty().joinToString("") { " [${it.title}]" }

/** The user taps the notification that shows [text] (or its button [action]); the system opens what it asks. */
fun Phone.tapNotification(text: String, action: String? = null) {
    val notification = notifications().firstOrNull { text in it.line() } ?: error("no notification \"$text\"")
    val intent = if (action == null) notification.contentIntent
    else notification.actions.orEmpty().firstOrNull { it.title == action }?.actionIntent ?: error("no button \"$action\"")
    intent.send()
    system()
}

/** The user drags the slide that shows [text] to its end (as on the incoming-call screen's answer slide). */
fun Phone.slide(compose: ComposeTestRule, text: String) {
    compose.onAllNodes(hasText(text, substring = true) and hasClickAction())[0].performTouchInput { swipeRight(left + 8f, right) }
    settle()
}

/** The screen locks (the keyguard shows) or the user unlocks it. */
fun Phone.lock(locked: Boolean) {
    shadowOf(app.getSystemService(KeyguardManager::class.java)).apply { setIsDeviceLocked(locked); setKeyguardLocked(locked) }
    settle()
}

/**
 * The system's part in the activities the app asks for: the incoming-call screen is shown in front of
 * the app (over the lock screen when it asks to), a finished one goes away, and MainActivity (singleTop)
 * is brought forward with the new intent. Other requests stay for `opened`.
 */
fun Phone.system() {
    val main = scenario!!
    fun end(screen: ActivityController<IncomingCallActivity>) {
        val state = screen.get().lifecycle.currentState
        if (state.isAtLeast(Lifecycle.State.RESUMED)) screen.pause()
        if (state.isAtLeast(Lifecycle.State.STARTED)) screen.stop()
        screen.destroy()
    }
    while (true) {
        screens.filter { it.get().isFinishing }.forEach { end(it); screens.remove(it) }
        val intent: Intent = shadowOf(app).peekNextStartedActivity() ?: break
        when (intent.component?.className) {
            IncomingCallActivity::class.java.name -> {
                shadowOf(app).nextStartedActivity
                main.moveToState(Lifecycle.State.CREATED)
                val open = screens.lastOrNull()
                if (open == null) screens += Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup()
                else open.newIntent(intent).also { if (!open.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) it.restart().resume() }
            }
            MainActivity::class.java.name -> {
                shadowOf(app).nextStartedActivity
                screens.filter { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED) }.forEach { it.pause().stop() }
                main.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent) }
                main.moveToState(Lifecycle.State.RESUMED)
            }
            else -> break
        }
        settle()
    }
    // With no incoming-call screen in front, the app's own screen is back.
    if (screens.none { it.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) }) main.moveToState(Lifecycle.State.RESUMED)
    settle()
}

/** Closes the incoming-call screens the system still holds (a test's end). */
fun closeIncomingScreens() {
    screens.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
    screens.clear()
}

/**
 * The start script's incoming-call commands: push (delivers the device's pushes) | notifications |
 * notification "TEXT" ["BUTTON"] (taps it) | slide "TEXT" (drags a slide to its end) | system (the system opens what the app asked for) | lock | unlock.
 */
fun Phone.incomingCommand(words: List<String>, compose: ComposeTestRule) {
    when (words[0]) {
        "slide" -> slide(compose, words[1])
        "push" -> println("push: ${push()} delivered")
        "notifications" -> notifications().forEach { println("notification: ${it.line()}") }
        "notification" -> tapNotification(words[1], words.getOrNull(2))
        "system" -> system()
        "lock", "unlock" -> lock(words[0] == "lock")
    }
    system()
}
