/*
 * Runs Firebase phone-number sign-in for a host Activity and turns its callbacks into an event
 * channel plus a suspending confirm step. start closes any earlier Request, keeps the resend token
 * only while the phone number is unchanged, and begins a new Request that becomes the single
 * active one. Each Request checks current() before acting, so callbacks and sign-ins from a closed
 * or replaced request are dropped. attach and detach track the Activity weakly, and a request that
 * has not yet sent a code can restart verification on a newly attached Activity. Verification ends
 * in a sign-in that returns a force-refreshed ID token.
 */
package com.cynovex.hxtalk.account

import android.app.Activity
import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseNetworkException
import com.google.firebase.FirebaseTooManyRequestsException
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import com.google.firebase.auth.PhoneAuthCredential
import com.google.firebase.auth.PhoneAuthOptions
import com.google.firebase.auth.PhoneAuthProvider
import java.lang.ref.WeakReference
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.channels.Channel

class AndroidFirebasePhoneGateway(
    private val scope: CoroutineScope,
) : FirebasePhoneGateway {
    // Only the expected Firebase project may be used for phone sign-in.
    private val auth: FirebaseAuth
        get() {
            // This getter runs on every access, so each use of auth repeats the project check and
            // can throw AuthFailure before any Firebase call is made.
            val app = FirebaseApp.getInstance()
            if (app.options.projectId != AuthTestProfiles.FIREBASE_PROJECT_ID) {
                throw AuthFailure(AuthProblem.CONFIGURATION)
            }
            return FirebaseAuth.getInstance(app)
        }
    /**
     * Held weakly so the gateway does not keep a destroyed Activity alive.
     */
    private var host = WeakReference<Activity>(null)
    /**
     * Set by the most recent onCodeSent and cleared when the phone number changes or clear() runs.
     */
    private var resend: PhoneAuthProvider.ForceResendingToken? = null
    private var active: Request? = null
    private var lastPhone: String? = null

    fun attach(activity: Activity) {
        host = WeakReference(activity)
        active?.reattach(activity)
    }

    fun detach(activity: Activity) {
        // The identity check stops a late detach from an old Activity from clearing a newer host
        // that has already attached.
        if (host.get() === activity) {
            host.clear()
            active?.detach(activity)
        }
    }

    override fun start(phone: String, resend: Boolean): FirebasePhoneRequest {
        val activity = host.get()?.takeUnless { it.isFinishing || it.isDestroyed }
            ?: throw AuthFailure(AuthProblem.CONFIGURATION)
        // Closing first makes the old Request non-current, so its late callbacks and pending
        // sign-in are ignored.
        active?.close()
        // For example, start("A", true) followed by start("B", true) passes no token for B,
        // because A's token is dropped here.
        if (lastPhone != phone) this.resend = null
        lastPhone = phone
        // With resend false, verification starts without a token, but the stored token is kept for
        // a later resend.
        return Request(phone, if (resend) this.resend else null).also {
            active = it
            // Callbacks test active === this, so active is assigned before begin starts
            // verification.
            it.begin(activity)
        }
    }

    override fun clear() {
        active?.close()
        active = null
        resend = null
        lastPhone = null
        // Wrapped because the auth getter throws when the project check fails.
        runCatching { auth.signOut() }
    }

    private inner class Request(
        private val phone: String,
        private val force: PhoneAuthProvider.ForceResendingToken?,
    ) : FirebasePhoneRequest {
        /**
         * The buffered channel lets callbacks use trySend without suspending; trySend on a full or
         * closed channel just returns a failed result.
         */
        override val events = Channel<FirebasePhoneEvent>(Channel.BUFFERED)
        private var verificationId: String? = null
        private var sent = false
        private var verifying = false
        private var closed = false
        private var lastHost: Activity? = null
        private var timeout: Job? = null
        /**
         * Start time for the 55-second relaunch window in reattach.
         */
        private val started = SystemClock.elapsedRealtime()

        fun begin(activity: Activity) {
            try {
                launch(activity, force)
                // Report expiry if no code was sent and no verification is running in time.
                timeout = scope.launch {
                    delay(90_000)
                    // The 90-second check runs later than the 60-second timeout given to Firebase
                    // in launch.
                    if (current() && !sent && !verifying) {
                        events.trySend(FirebasePhoneEvent.Failed(AuthProblem.EXPIRED))
                    }
                }
            } catch (e: Exception) {
                // begin never throws: launch errors are reported as a Failed event instead.
                failure(e)
            }
        }

        fun reattach(activity: Activity) {
            if (
                current() &&
                !sent &&
                lastHost !== activity &&
                SystemClock.elapsedRealtime() - started < 55_000
            ) {
                try {
                    // The restart passes no resend token.
                    launch(activity, null)
                } catch (e: Exception) {
                    failure(e)
                }
            }
        }

        fun detach(activity: Activity) {
            if (lastHost === activity) lastHost = null
        }

        private fun launch(activity: Activity, token: PhoneAuthProvider.ForceResendingToken?) {
            lastHost = activity
            val callbacks = object : PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                override fun onCodeSent(
                    sentVerificationId: String,
                    resendToken: PhoneAuthProvider.ForceResendingToken,
                ) {
                    if (!current()) return
                    verificationId = sentVerificationId
                    // The token is written to the gateway field, so a later start with resend true
                    // for the same number can reuse it.
                    resend = resendToken
                    // Only the first onCodeSent emits CodeSent, so a relaunch or resend that sends
                    // again adds no duplicate event.
                    if (!sent) {
                        sent = true
                        events.trySend(FirebasePhoneEvent.CodeSent)
                    }
                }

                override fun onVerificationCompleted(credential: PhoneAuthCredential) {
                    // The verifying flag stops a second automatic completion from starting another
                    // sign-in while one is running.
                    if (!current() || verifying) return
                    verifying = true
                    scope.launch {
                        try {
                            val proof = proof(credential)
                            if (current()) events.send(FirebasePhoneEvent.Verified(proof))
                        } catch (error: CancellationException) {
                            throw error
                        } catch (error: Exception) {
                            failure(error)
                        } finally {
                            // Resetting in finally lets the 90-second check report expiry again
                            // after a failed sign-in.
                            verifying = false
                        }
                    }
                }

                override fun onVerificationFailed(error: FirebaseException) {
                    failure(error)
                }

                override fun onCodeAutoRetrievalTimeOut(sentVerificationId: String) {
                    // This fills the id only when onCodeSent has not set it already.
                    if (current() && verificationId == null) verificationId = sentVerificationId
                }
            }
            val builder = PhoneAuthOptions.newBuilder(auth)
                .setPhoneNumber(phone)
                .setActivity(activity)
                .setTimeout(60, TimeUnit.SECONDS)
                .setCallbacks(callbacks)
            // A token is applied only when one is given, which marks the request as a resend.
            token?.let(builder::setForceResendingToken)
            PhoneAuthProvider.verifyPhoneNumber(builder.build())
        }

        override suspend fun confirm(code: String): String {
            // For example, "12345" and "12a456" fail with CODE, and "123456" passes.
            if (!current() || Regex("[0-9]{6}").matches(code).not()) {
                throw AuthFailure(AuthProblem.CODE)
            }
            // The id stays null until a code is sent and is cleared again by close().
            val currentId = verificationId ?: throw AuthFailure(AuthProblem.EXPIRED)
            return try {
                proof(PhoneAuthProvider.getCredential(currentId, code))
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Firebase errors are mapped to an AuthProblem through problem().
                throw AuthFailure(error.problem())
            }
        }

        suspend fun proof(credential: PhoneAuthCredential): String {
            // current() is checked again after each await, because the request may be closed or
            // replaced while a task is pending.
            if (!current()) throw CancellationException()
            val user = auth.signInWithCredential(credential).await().user
                ?: throw AuthFailure(AuthProblem.RESPONSE)
            if (!current()) {
                // active is null only after clear(), so the new sign-in is undone there; a
                // replacing request leaves it alone.
                if (active == null) auth.signOut()
                throw CancellationException()
            }
            val token = user.getIdToken(true).await().token ?: throw AuthFailure(AuthProblem.RESPONSE)
            if (!current()) throw CancellationException()
            return token
        }

        override fun close() {
            closed = true
            timeout?.cancel()
            // Closing the channel ends its collectors, and later trySend calls just fail.
            events.close()
            verificationId = null
            lastHost = null
        }

        fun failure(error: Exception) {
            if (current()) events.trySend(FirebasePhoneEvent.Failed(error.problem()))
        }

        private fun current() = !closed && active === this
    }

    /**
     * Adapts a Play Services Task to suspension; each listener checks isActive so nothing resumes
     * an already finished or cancelled continuation.
     */
    private suspend fun <T> Task<T>.await() = suspendCancellableCoroutine { continuation ->
        addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
        addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
        addOnCanceledListener { if (continuation.isActive) continuation.cancel() }
    }

    /**
     * The invalid-credentials subclass is matched before the general FirebaseAuthException, so
     * ERROR_INVALID_PHONE_NUMBER maps to PHONE and its other codes map to CODE.
     */
    private fun Exception.problem() = when (this) {
        is AuthFailure -> problem
        is FirebaseNetworkException -> AuthProblem.NETWORK
        is FirebaseTooManyRequestsException -> AuthProblem.WAIT
        is FirebaseAuthInvalidCredentialsException ->
            if (errorCode == "ERROR_INVALID_PHONE_NUMBER") AuthProblem.PHONE else AuthProblem.CODE
        is FirebaseAuthException -> when (errorCode) {
            "ERROR_INVALID_PHONE_NUMBER" -> AuthProblem.PHONE
            "ERROR_MISSING_CLIENT_IDENTIFIER",
            "ERROR_OPERATION_NOT_ALLOWED",
            "ERROR_BILLING_NOT_ENABLED",
            "ERROR_APP_NOT_AUTHORIZED",
            "ERROR_INVALID_APP_CREDENTIAL",
            -> AuthProblem.CONFIGURATION
            "ERROR_SESSION_EXPIRED" -> AuthProblem.EXPIRED
            else -> AuthProblem.RESPONSE
        }
        else -> AuthProblem.RESPONSE
    }
}
