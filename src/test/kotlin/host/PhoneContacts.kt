package host

import android.content.Intent
import androidx.lifecycle.Lifecycle
import org.robolectric.Shadows.shadowOf

private var answered: Any? = null

/**
 * The system's permission dialog, which Robolectric only records: once the host has granted or denied
 * (`grant` / `deny`), the app's pending request gets its answer, as when the user taps Allow or Don't allow.
 */
fun Phone.answerPermissions() {
    val request = shadowOf(activity).lastRequestedPermission ?: return
    if (request === answered) return
    answered = request
    val results = request.requestedPermissions.map { app.checkSelfPermission(it) }.toIntArray()
    // The dialog pauses the activity, and the answer reaches it before it resumes.
    scenario!!.moveToState(Lifecycle.State.STARTED)
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
    scenario!!.moveToState(Lifecycle.State.RESUMED)
    settle()
}

/** The activities the app has asked the system to open since the last look (an SMS app, a share sheet ...), oldest first. */
fun Phone.opened(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed()
