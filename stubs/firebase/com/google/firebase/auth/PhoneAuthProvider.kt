// Stand-in for Firebase Auth's phone verification, which isn't served here: the stub server at
// firebase.voice.example sends the code, and the callbacks run on the main looper. Only the
// members HX Talk calls.
package com.google.firebase.auth

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseException
import com.google.firebase.FirebaseServer
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class PhoneAuthCredential internal constructor(
    internal val verificationId: String,
    val smsCode: String,
)

class PhoneAuthOptions private constructor(
    internal val phoneNumber: String,
    internal val timeoutMillis: Long,
    internal val callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks,
) {
    /** The auth, activity and resend token are taken as the real builder takes them; the stub server needs none. */
    @Suppress("UNUSED_PARAMETER")
    class Builder internal constructor(auth: FirebaseAuth) {
        private var phoneNumber: String? = null
        private var timeoutMillis = 0L
        private var callbacks: PhoneAuthProvider.OnVerificationStateChangedCallbacks? = null

        fun setPhoneNumber(value: String) = apply { phoneNumber = value }
        fun setActivity(@Suppress("UNUSED_PARAMETER") value: Activity) = this
        fun setTimeout(value: Long, unit: TimeUnit) = apply { timeoutMillis = unit.toMillis(value) }
        fun setCallbacks(value: PhoneAuthProvider.OnVerificationStateChangedCallbacks) = apply { callbacks = value }
        fun setForceResendingToken(@Suppress("UNUSED_PARAMETER") value: PhoneAuthProvider.ForceResendingToken) = this

        fun build(): PhoneAuthOptions = PhoneAuthOptions(
            checkNotNull(phoneNumber) { "A phone number is required" },
            timeoutMillis,
            checkNotNull(callbacks) { "Callbacks are required" },
        )
    }

    companion object {
        @JvmStatic
        fun newBuilder(auth: FirebaseAuth): Builder = Builder(auth)
    }
}

object PhoneAuthProvider {
    /** Issued with each sent code; every request here sends a new code, so it carries nothing. */
    class ForceResendingToken internal constructor()

    abstract class OnVerificationStateChangedCallbacks {
        open fun onCodeSent(verificationId: String, token: ForceResendingToken) = Unit
        abstract fun onVerificationCompleted(credential: PhoneAuthCredential)
        abstract fun onVerificationFailed(exception: FirebaseException)
        open fun onCodeAutoRetrievalTimeOut(verificationId: String) = Unit
    }

    /**
     * Asks the server to send a code to the number. No code is read automatically here, so after
     * the timeout the callbacks hear that auto-retrieval gave up.
     */
    @JvmStatic
    fun verifyPhoneNumber(options: PhoneAuthOptions) {
        val main = Handler(Looper.getMainLooper())
        FirebaseServer.request(
            FirebaseServer.url("/v1/verification").build(),
            JSONObject().put("phone", options.phoneNumber),
        ).addOnSuccessListener { json ->
            val id = json?.optString("verification_id").orEmpty()
            if (id.isEmpty()) {
                options.callbacks.onVerificationFailed(FirebaseException("Missing verification id"))
                return@addOnSuccessListener
            }
            options.callbacks.onCodeSent(id, ForceResendingToken())
            main.postDelayed({ options.callbacks.onCodeAutoRetrievalTimeOut(id) }, options.timeoutMillis)
        }.addOnFailureListener { error ->
            options.callbacks.onVerificationFailed(error as? FirebaseException ?: FirebaseException(error.toString()))
        }
    }

    @JvmStatic
    fun getCredential(verificationId: String, smsCode: String): PhoneAuthCredential =
        PhoneAuthCredential(verificationId, smsCode)
}
