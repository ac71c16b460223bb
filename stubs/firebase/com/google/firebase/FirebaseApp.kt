// Stand-in for Firebase (firebase-common), which isn't served here: only the members HX Talk calls.
// The default app is built from the app's string resources, as the real SDK does.
package com.google.firebase

import android.content.Context

class FirebaseOptions(
    val apiKey: String?,
    val applicationId: String,
    val projectId: String?,
    val gcmSenderId: String?,
) {
    companion object {
        /** Null when the app ships no google_app_id. */
        @JvmStatic
        fun fromResource(context: Context): FirebaseOptions? {
            fun value(name: String): String? = context.resources
                .getIdentifier(name, "string", context.packageName)
                .takeIf { it != 0 }
                ?.let { context.resources.getString(it) }
                ?.takeIf { it.isNotBlank() }
            val applicationId = value("google_app_id") ?: return null
            return FirebaseOptions(value("google_api_key"), applicationId, value("project_id"), value("gcm_defaultSenderId"))
        }
    }
}

class FirebaseApp private constructor(val applicationContext: Context, val options: FirebaseOptions) {
    companion object {
        private var default: FirebaseApp? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FirebaseApp = default ?: throw IllegalStateException(
            "Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.",
        )

        /** Returns the default app, building it on first use; null without the options resources. */
        @JvmStatic
        @Synchronized
        fun initializeApp(context: Context): FirebaseApp? {
            // A new application (a new process) gets its own app.
            default?.takeIf { it.applicationContext === context.applicationContext }?.let { return it }
            val options = FirebaseOptions.fromResource(context) ?: return null
            return FirebaseApp(context.applicationContext, options).also { default = it }
        }
    }
}
