/*
 * Blinks the back camera's torch as an incoming alert, only when animations are enabled and the
 * interruption filter is ALL. alert() registers a torch callback, waits briefly for its first
 * report, and blinks only if the torch was reported off. stop() can end the blinking from outside
 * and turns the torch off only if this object had lit it.
 */
package com.cynovex.hxtalk.incoming

import android.animation.ValueAnimator
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull

class IncomingFlash(private val context: Context) {
    private var activeId: String? = null
    private var owned = false
    private var stopped = false

    fun stop() {
        // Never cleared, so after any stop() (alert() also calls it on exit), this instance will
        // not blink again.
        stopped = true
        // owned is true only between this class's on and off calls, so a torch lit by another
        // client is left alone.
        if (owned) activeId?.let { runCatching { context.getSystemService(CameraManager::class.java).setTorchMode(it, false) } }
        owned = false
    }

    fun available(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
        runCatching {
            val manager = context.getSystemService(CameraManager::class.java)
            // Any camera with a flash unit counts; a failing lookup counts as no flash.
            manager.cameraIdList.any { manager.getCameraCharacteristics(it).get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true }
        }.getOrDefault(false)

    suspend fun alert() {
        if (!ValueAnimator.areAnimatorsEnabled() || context.getSystemService(NotificationManager::class.java).currentInterruptionFilter != NotificationManager.INTERRUPTION_FILTER_ALL) return
        val manager = context.getSystemService(CameraManager::class.java)
        val trustedReady = CompletableDeferred<Boolean>()
        var trusted = false
        // A missing back-facing flash camera or an error ends the alert here.
        val id = runCatching { manager.cameraIdList.firstOrNull {
            val characteristics = manager.getCameraCharacteristics(it)
            characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true &&
                characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK
        } }.getOrNull() ?: return
        activeId = id
        // The torch is only used while no other client holds it.
        val callback = object : CameraManager.TorchCallback() {
            override fun onTorchModeUnavailable(cameraId: String) {
                if (cameraId == id) { trusted = false; trustedReady.complete(false) }
            }
            override fun onTorchModeChanged(cameraId: String, enabled: Boolean) {
                if (cameraId == id) { trusted = !enabled; trustedReady.complete(!enabled) }
            }
        }
        try {
            manager.registerTorchCallback(callback, Handler(Looper.getMainLooper()))
            // A timeout (null) or a false report both abort.
            if (withTimeoutOrNull(WindowMs) { trustedReady.await() } != true) return
            repeat(BlinkCount) {
                currentCoroutineContext().ensureActive()
                if (stopped || !trusted) return
                // With 100 ms on and 1,100 ms off, three blinks span 3.6 s.
                manager.setTorchMode(id, true); owned = true; delay(OnMs)
                manager.setTorchMode(id, false); owned = false; delay(OffMs)
            }
        } catch (e: CancellationException) {
            // Rethrown so that the general catch below does not swallow cancellation.
            throw e
        } catch (e: Exception) {
            // Torch failures end the alert quietly.
        } finally {
            // Runs on every exit path, so a torch left on mid-blink is switched off.
            stop()
            runCatching { manager.unregisterTorchCallback(callback) }
        }
    }

    private companion object { const val WindowMs = 400L; const val OnMs = 100L; const val OffMs = 1_100L; const val BlinkCount = 3 }
}
