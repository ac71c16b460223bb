// Stand-in for Firebase Auth, which isn't served here: phone sign-in and ID tokens, done against
// the stub server at firebase.voice.example. Only the members HX Talk calls.
package com.google.firebase.auth

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseServer
import org.json.JSONObject

class GetTokenResult(val token: String?)

interface AuthResult {
    val user: FirebaseUser?
}

class FirebaseUser internal constructor(
    private val app: FirebaseApp,
    val uid: String,
    val phoneNumber: String?,
    private var idToken: String,
) {
    /** Returns the token from sign-in, or a fresh one from the server when forced. */
    fun getIdToken(forceRefresh: Boolean): Task<GetTokenResult> {
        // Returns the sign-in token however old it is, whereas Firebase Auth refreshes an expired
        // token even when not forced.
        if (!forceRefresh) return Tasks.forResult(GetTokenResult(idToken))
        val url = FirebaseServer.url("/v1/token")
            .addQueryParameter("uid", uid)
            .addQueryParameter("project", app.options.projectId.orEmpty())
            .build()
        return FirebaseServer.request(url, null).onSuccessTask { json ->
            idToken = json!!.getString("id_token")
            Tasks.forResult(GetTokenResult(idToken))
        }
    }
}

class FirebaseAuth private constructor(private val app: FirebaseApp) {
    /**
     * Kept only in memory, so a new process starts signed out, whereas Firebase Auth restores the
     * last signed-in user.
     */
    @Volatile
    var currentUser: FirebaseUser? = null
        private set

    fun signInWithCredential(credential: PhoneAuthCredential): Task<AuthResult> =
        FirebaseServer.request(
            FirebaseServer.url("/v1/sign-in").build(),
            JSONObject().put("verification_id", credential.verificationId).put("code", credential.smsCode),
        ).onSuccessTask { json ->
            val signedIn = FirebaseUser(app, json!!.getString("uid"), json.optString("phone").ifEmpty { null }, json.getString("id_token"))
            currentUser = signedIn
            Tasks.forResult<AuthResult>(object : AuthResult {
                override val user = signedIn
            })
        }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instances = mutableMapOf<FirebaseApp, FirebaseAuth>()

        @JvmStatic
        @Synchronized
        fun getInstance(app: FirebaseApp): FirebaseAuth = instances.getOrPut(app) { FirebaseAuth(app) }
    }
}
