package com.cynovex.hxtalk.call

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref

internal class StartCallAction(
    private val request: CallRuntime.Request,
    private val service: VoiceCallService,
    private val session: CallSession,
    private val feedback: Ref.ObjectRef<RingbackController?>
) {
    suspend fun run() {
        try {
            // A plain request (server URL and token) starts its session and stays until the user
            // leaves; a managed call is finished once its run returns.
            val managed = request.managed ?: return startSession(request.url, request.token)
            managed.run { url, token -> startSession(url, token) }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of the call being finished
            // as a connection error.
            throw error
        } catch (error: Exception) {
            reportError()
            // Return here so a failed start is not finished a second time below.
            return
        }
        try {
            // Only the current session is finished, since a newer call may already have replaced
            // it.
            if (service.session === session) service.finishCall()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            reportError()
        }
    }

    private fun startSession(url: String, token: String) {
        // The ringback controller must have been assigned before the call hands off to the session.
        val controller = feedback.element
            ?: throw UninitializedPropertyAccessException("lateinit property feedback has not been initialized")
        controller.handoff {
            // These flags are applied before start so the session begins with them.
            session.setSignalingAvailable(request.managed?.mediaAllowed?.value ?: true)
            session.setCreditPublicationPaused(
                service.runtime.creditPublicationPaused || request.managed?.publicationAllowed == false
            )
            session.start(url, token)
        }
    }

    private fun reportError() {
        if (service.session === session) {
            service.finishCall(CallState(status = ConnectionStatus.ERROR, error = CallError.CONNECTION))
        }
    }
}
