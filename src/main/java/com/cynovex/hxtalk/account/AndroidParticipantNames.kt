/*
 * Looks up local contact names for call peers without blocking the caller. read suspends and runs
 * the work on the IO dispatcher. It builds the result with ParticipantNameLookup.resolve from the
 * consent store's cached data plus one PhoneLookup query per phone. Contact permission and
 * automatic consent are checked both before and after the lookup, and failing either check yields
 * a result with no resolved names. Cancelling the coroutine cancels a shared CancellationSignal,
 * which aborts any pending query.
 */
package com.cynovex.hxtalk.account

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.os.CancellationSignal
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.cynovex.hxtalk.contacts.ParticipantLocalNames
import com.cynovex.hxtalk.contacts.ParticipantNameLookup
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine

/** Resolves local contact names for call participants when contact access and consent allow it. */
internal class AndroidParticipantNames(context: Context, origin: String) {
    /**
     * Keeps only the application context, so this object never holds on to a shorter-lived context
     * passed in.
     */
    private val context = context.applicationContext
    /**
     * Consent flags and cached data for this origin; both automaticConsent and read are keyed by
     * the owner.
     */
    private val cache = AndroidConsentedContactStore(this.context, origin)

    suspend fun read(owner: String, peers: Set<String>): ParticipantLocalNames = suspendCancellableCoroutine { cont ->
        val signal = CancellationSignal().also { cv -> cont.invokeOnCancellation { cv.cancel() } }
        // The block is dispatched by hand instead of through withContext, so it must check
        // isActive itself before every resume.
        Dispatchers.IO.dispatch(cont.context, Runnable {
            // Skips all work if the caller was cancelled before an IO thread picked up the block.
            if (!cont.isActive) return@Runnable
            try {
                // Fallback holds the owner and the checked peers but no resolved names.
                val fallback = ParticipantLocalNames(owner, checked = peers)
                if (!permitted() || !cache.automaticConsent(owner)) {
                    if (cont.isActive) cont.resume(fallback)
                    return@Runnable
                }
                val names = ParticipantNameLookup.resolve(owner, peers, cache.read(owner)) { phone ->
                    signal.throwIfCanceled()
                    val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone))
                    val cursor = context.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null, signal)
                        ?: throw IllegalStateException("Local contacts unavailable")
                    cursor.use {
                        // The first matching row wins; a null name column becomes an empty string,
                        // and no row at all gives null for that phone.
                        if (it.moveToFirst()) it.getString(0).orEmpty() else null
                    }
                }
                // Permission or consent may have been revoked while the lookup ran.
                val current = if (permitted() && cache.automaticConsent(owner)) names else fallback
                if (cont.isActive) cont.resume(current)
            } catch (e: Exception) {
                if (cont.isActive) cont.resumeWithException(e)
            }
        })
    }
    private fun permitted() = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED
}
