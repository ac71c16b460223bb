// Stand-in for Firebase's backends, which aren't served here: the stand-in's calls to the stub
// server at firebase.voice.example (phone verification, sign-in, ID tokens, messaging tokens).
package com.google.firebase

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.auth.FirebaseAuthException
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

internal object FirebaseServer {
    private val origin = "https://firebase.voice.example".toHttpUrl()
    private val client = OkHttpClient()

    fun url(path: String): HttpUrl.Builder = origin.newBuilder().encodedPath(path)

    /** POST with a JSON body when one is given, else GET; answered off the main thread. */
    fun request(url: HttpUrl, body: JSONObject?): Task<JSONObject> {
        val result = TaskCompletionSource<JSONObject>()
        val request = Request.Builder().url(url).apply {
            if (body != null) post(body.toString().toRequestBody("application/json".toMediaType()))
        }.build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                result.setException(FirebaseNetworkException("A network error has occurred: ${e.message}"))
            }

            override fun onResponse(call: Call, response: Response) {
                val outcome = runCatching {
                    response.use {
                        val json = runCatching { JSONObject(it.body?.string().orEmpty()) }.getOrNull()
                        when {
                            it.isSuccessful && json != null -> return@runCatching json
                            it.code == 429 -> throw FirebaseTooManyRequestsException("Too many requests (HTTP 429)")
                            it.code == 400 && json?.optString("error") == "INVALID_CODE" ->
                                throw FirebaseAuthInvalidCredentialsException(
                                    "ERROR_INVALID_VERIFICATION_CODE",
                                    "The verification code is invalid.",
                                )
                            it.code == 400 && !json?.optString("error").isNullOrEmpty() ->
                                throw FirebaseAuthException("ERROR_${json!!.getString("error")}", "Request refused.")
                            else -> throw FirebaseException("Unexpected answer (HTTP ${it.code})")
                        }
                    }
                }
                outcome.fold(result::setResult) { error ->
                    result.setException(
                        if (error is IOException) FirebaseNetworkException("A network error has occurred: ${error.message}")
                        else error as? Exception ?: FirebaseException(error.toString()),
                    )
                }
            }
        })
        return result.task
    }
}
