package host

import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.WorkManager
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
private val fullScreens = mutableSetOf<PendingIntent>()
/** Whether an incoming-call screen covers the app's own screen (which comes back when it goes). */
private var covered = false

/**
 * The push service delivers what the server queued for this device (its installation's token): each
 * message reaches the app's messaging service as the system hands it over, in a service it creates for
 * the delivery. Returns how many arrived.
 */
fun Phone.push(): Int {
    val installation = FirebaseApp.getInstance().applicationContext
        .getSharedPreferences("com.google.firebase.messaging", Context.MODE_PRIVATE).getString("installation", null) ?: return 0
    val messages = synchronized(StubServer.lock) { Firebase.messagingTokens[installation]?.let(Push::take).orEmpty() }
    messages.forEach(::deliver)
    return messages.size
}

/**
 * One data message reaches the app's messaging service, in a service the system creates for it; the
 * app's work for a call alert runs to its end (at most 10 s).
 */
fun Phone.deliver(data: Map<String, String>) {
    val service = Robolectric.buildService(IncomingMessagingService::class.java).create()
    service.get().onMessageReceived(RemoteMessage(data))
    service.destroy()
    val work = WorkManager.getInstance(app)
    for (i in 0 until 100) {
        if (work.getWorkInfosForUniqueWork("hx-incoming-push-${data["event_id"]}").get().all { it.state.isFinished }) break
        wait(0.1)
    }
    system()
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

/** The screen locks (the keyguard shows) or the user unlocks it: the keyguard takes or gives back the window focus. */
fun Phone.lock(locked: Boolean) {
    shadowOf(app.getSystemService(KeyguardManager::class.java)).apply { setIsDeviceLocked(locked); setKeyguardLocked(locked) }
    scenario?.onActivity { if (it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) it.onWindowFocusChanged(!locked) }
    settle()
}

/** The user leaves the app for the launcher: its screen stops (as under another app). */
fun Phone.background() {
    scenario!!.moveToState(Lifecycle.State.CREATED)
    settle()
}

/**
 * The system's part in the activities the app asks for: the incoming-call screen (a task of its own)
 * is shown in front, over the lock screen when it asks to, and a finished one goes away, bringing back
 * the app if it was covered; MainActivity (singleTop) is brought forward with the new intent. Other
 * requests stay for `opened`.
 */
fun Phone.system() {
    val main = scenario!!
    fun front(controller: ActivityController<IncomingCallActivity>) = controller.get().lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
    // On the locked screen the system opens a call notification's full-screen intent.
    if (app.getSystemService(KeyguardManager::class.java).isKeyguardLocked) {
        notifications().mapNotNull { it.fullScreenIntent }.filter(fullScreens::add).forEach { it.send() }
    }
    while (true) {
        screens.filter { it.get().isFinishing }.forEach { screen ->
            if (front(screen)) screen.pause()
            if (screen.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) screen.stop()
            screen.destroy()
            screens.remove(screen)
            if (covered) { covered = false; main.moveToState(Lifecycle.State.RESUMED) }
        }
        val intent: Intent = shadowOf(app).peekNextStartedActivity() ?: break
        val target = intent.component?.className
        if (target != IncomingCallActivity::class.java.name && target != MainActivity::class.java.name) break
        shadowOf(app).nextStartedActivity
        when (target) {
            IncomingCallActivity::class.java.name -> {
                main.onActivity { if (it.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) covered = true }
                main.moveToState(Lifecycle.State.CREATED)
                val open = screens.lastOrNull()
                if (open == null) screens += Robolectric.buildActivity(IncomingCallActivity::class.java, intent).setup()
                else open.newIntent(intent).also { if (!front(open)) it.restart().resume() }
            }
            else -> {
                screens.filter(::front).forEach { it.pause().stop() }
                covered = false
                main.moveToState(Lifecycle.State.RESUMED)
                // ActivityScenario follows its activity by the launch intent (which onNewIntent
                // replaces), so the new intent keeps that form, with the app's extras and flags.
                main.onActivity {
                    InstrumentationRegistry.getInstrumentation()
                        .callActivityOnNewIntent(it, Intent(it.intent).replaceExtras(intent).setFlags(intent.flags))
                }
            }
        }
        settle()
    }
    settle()
}


/** Closes the incoming-call screens the system still holds (a test's end). */
fun closeIncomingScreens() {
    screens.forEach { runCatching { it.pause() }; runCatching { it.stop() }; runCatching { it.destroy() } }
    screens.clear()
    covered = false
}

/**
 * The start script's incoming-call commands: push (delivers the device's pushes) | notifications |
 * notification "TEXT" ["BUTTON"] (taps it) | slide "TEXT" (drags a slide to its end) | system
 * (the system opens what the app asked for) | inbox NUMBER (the other phone's call notices) | background (the user leaves the app) | lock | unlock.
 */
fun Phone.incomingCommand(words: List<String>, compose: ComposeTestRule) {
    when (words[0]) {
        "slide" -> slide(compose, words[1])
        "push" -> println("push: ${push()} delivered")
        "notifications" -> notifications().forEach { println("notification: ${it.line()}") }
        "notification" -> tapNotification(words[1], words.getOrNull(2))
        "system" -> system()
        "background" -> background()
        "inbox" -> (peers[words[1]] ?: error("peer ${words[1]} is not signed in")).inbox()
            .forEach { println("inbox ${words[1]}: ${it.getString("kind")} ${it.optString("display_name")} ${it.optString("text")}".trimEnd()) }
        "lock", "unlock" -> lock(words[0] == "lock")
    }
    system()
}
