/*
 * Reports whether a call screen is really visible: its token counts as visible only while the
 * window is focused and the lifecycle is at least RESUMED, checked again on each lifecycle event.
 * The effect restarts when the store, call, owner or focus changes.
 */
@file:JvmName("IncomingPresentationAndroidKt")

package com.cynovex.hxtalk.incoming

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

@Composable
fun IncomingVisiblePresentation(store: IncomingAndroidStore, call: String) {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current
  val focused = LocalWindowInfo.current.isWindowFocused
  DisposableEffect(store, call, lifecycle, focused) {
    // Each effect run uses a new token, so a delayed release from a disposed run does not affect
    // the next run.
    val token = Any()
    fun update() {
      IncomingPresentationAndroid.visible(
          context,
          store,
          call,
          token,
          focused && lifecycle.lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED),
      )
    }
    val observer = LifecycleEventObserver { _, _ -> update() }
    lifecycle.lifecycle.addObserver(observer)
    update()
    onDispose {
      lifecycle.lifecycle.removeObserver(observer)
      IncomingPresentationAndroid.visible(context, store, call, token, false)
    }
  }
}
