/*
 * Reports which direct-message thread this screen shows in the foreground, using the shared
 * visibleDirectThread. The composable reads window focus and lifecycle state and loads the stored
 * auth for the origin. On each lifecycle event or input change, it passes a scope to show or calls
 * hide, keyed by its own token.
 */
package com.cynovex.hxtalk.history

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.cynovex.hxtalk.account.AndroidAuthVault
import com.cynovex.hxtalk.account.AuthTestProfiles
import com.cynovex.hxtalk.incoming.incomingContext

val visibleDirectThread = VisibleDirectThread()

@Composable
fun ObserveVisibleDirectThread(
    origin: String,
    account: String,
    group: String?,
    blocked: Boolean
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val focused = LocalWindowInfo.current.isWindowFocused
    // Identity token for this composition's entry in visibleDirectThread
    val activity = remember { Any() }
    // The vault is rebuilt only when origin changes. If construction fails it is null, and update
    // then always hides.
    val vault = remember(origin) {
        runCatching {
            AndroidAuthVault(context, AuthTestProfiles.vault(context.incomingContext().profile))
        }.getOrNull()
    }
    DisposableEffect(
        lifecycle,
        origin,
        account,
        group,
        blocked,
        focused,
        vault
    ) {
        fun update() {
            // Only groups prefixed "direct:" count. For example, "direct:bob" gives peer "bob",
            // and any other group gives null.
            val peer = group?.takeIf { it.startsWith("direct:") }
                ?.removePrefix("direct:")
            // The vault is read only when unblocked, focused, a peer exists and the lifecycle is
            // at least RESUMED. A failed read becomes null.
            val auth = if (!blocked && focused &&
                peer != null && lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            ) {
                runCatching { vault?.read() }.getOrNull()
            } else {
                null
            }
            // This excludes auth for another origin or account, and a thread with oneself.
            if (
                auth != null &&
                auth.origin == origin &&
                auth.account == account &&
                peer != account
            ) {
                visibleDirectThread.show(
                    activity,
                    VisibleDirectThread.Scope(
                        origin,
                        account,
                        auth.session,
                        peer!!
                    )
                )
            } else {
                visibleDirectThread.hide(activity)
            }
        }
        // Every lifecycle event re-checks, so leaving RESUMED hides the thread.
        val observer = LifecycleEventObserver { _, _ -> update() }
        lifecycle.addObserver(observer)
        update()
        onDispose {
            lifecycle.removeObserver(observer)
            // The entry is hidden when keys change or the composable leaves, so it never outlives
            // the composition.
            visibleDirectThread.hide(activity)
        }
    }
}
