/*
 * Hosts the app's Compose UI with the call and demo view models, and hands every launching intent
 * to LockedCallUi so it can present a call over the lock screen. LockedCallUi is attached on
 * create and on each new intent, refreshed on resume and whenever the window regains focus, and
 * detached on destroy. Two history extras are copied from each intent into state flows that other
 * code can observe.
 */
package com.cynovex.hxtalk

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.lifecycle.lifecycleScope
import com.cynovex.hxtalk.demo.DemoViewModel
import com.cynovex.hxtalk.demo.LegacyProfilePhotos
import com.cynovex.hxtalk.incoming.IncomingAction
import com.cynovex.hxtalk.incoming.IncomingActions
import com.cynovex.hxtalk.incoming.LockedCallUi
import com.cynovex.hxtalk.ui.CallViewModel
import com.cynovex.hxtalk.ui.HxTalkRoot
import com.cynovex.hxtalk.ui.theme.HxTalkTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val callViewModel: CallViewModel by viewModels()
    private val demoViewModel: DemoViewModel by viewModels()
    /**
     * Filled from the "hx_history_messages" extra; each new intent overwrites both flows, with
     * null when the extra is missing.
     */
    val historyRequest = MutableStateFlow<String?>(null)
    val historyMessage = MutableStateFlow<String?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        LockedCallUi.attach(this, intent)
        historyRequest.value = intent?.getStringExtra("hx_history_messages")
        historyMessage.value = intent?.getStringExtra("hx_history_message")

        // Clean up legacy profile photos off the main thread; failures are ignored.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { LegacyProfilePhotos.remove(filesDir) }
        }

        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            HxTalkTheme {
                HxTalkRoot(demoViewModel, callViewModel)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls return this one instead of the
        // intent that created the activity.
        setIntent(intent)
        LockedCallUi.attach(this, intent)
        historyMessage.value = intent.getStringExtra("hx_history_message")
        historyRequest.value = intent.getStringExtra("hx_history_messages")
    }

    override fun onResume() {
        super.onResume()
        LockedCallUi.refresh(this)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Refresh runs both here and in onResume, so it can run more than once each time the
            // activity returns.
            LockedCallUi.refresh(this)
        }
    }

    override fun onDestroy() {
        // Detached before super.onDestroy so LockedCallUi stops referring to this instance.
        LockedCallUi.detach(this)
        super.onDestroy()
    }

    companion object {
        /**
         * Publishes the incoming action for the account home, then builds the intent that brings
         * this activity forward; an answer opens without animation and may carry the locked-screen
         * nonce.
         */
        fun incoming(context: Context, action: IncomingAction, lockedAnswerPresentation: String? = null): Intent {
            // Publishing happens while the intent is built, so it takes effect even if the caller
            // never starts the intent.
            IncomingActions.publish(action)
            return Intent(context, MainActivity::class.java).apply {
                if (lockedAnswerPresentation != null) putExtra(LockedCallUi.EXTRA, lockedAnswerPresentation)
                // With SINGLE_TOP and CLEAR_TOP, a running instance is brought forward and gets
                // onNewIntent. An "answer" action adds NO_ANIMATION; any other action adds 0,
                // leaving just those two flags.
                addFlags(
                    Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        if (action.action == "answer") Intent.FLAG_ACTIVITY_NO_ANIMATION else 0,
                )
            }
        }
    }
}
