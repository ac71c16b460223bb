/*
 * Reads phone-number rows from the Android contacts provider and watches that provider for
 * changes. load checks READ_CONTACTS and then runs a cancellable query on the IO dispatcher. It
 * collects one row per phone number and returns the list that ContactDirectory.groupAndSort builds
 * from them. A shared CancellationSignal passes coroutine cancellation on to the running query.
 * observe works apart from load, and its returned cleanup must be called to stop callbacks.
 */
package com.cynovex.hxtalk.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class AndroidDeviceContactsSource(context: Context) : DeviceContactsSource {
    /**
     * Application context, so the caller's shorter-lived context is not retained.
     */
    private val context = context.applicationContext

    /**
     * Registers for subsequent contact-provider changes.
     *
     * @param onChange Invoked for each content-provider change.
     * @return Callable cleanup that unregisters the observer.
     */
    fun observe(onChange: () -> Unit): () -> Unit {
        // Change callbacks arrive on the main thread, whatever thread called observe.
        val handler = Handler(Looper.getMainLooper())
        val observer = object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) = onChange()
        }
        // Descendant notifications are enabled, so changes under any contacts URI trigger
        // onChange.
        context.contentResolver.registerContentObserver(ContactsContract.AUTHORITY_URI, true, observer)
        // The cleanup captures this exact observer instance.
        return { context.contentResolver.unregisterContentObserver(observer) }
    }

    /**
     * Reads current readable phone numbers after permission has been granted.
     *
     * @return Sorted contact snapshot.
     * @throws SecurityException if permission has not been granted.
     */
    override suspend fun load(): List<DeviceContact> = suspendCancellableCoroutine { continuation ->
        val signal = CancellationSignal()
        // Cancelling the coroutine cancels the provider query through the shared signal.
        continuation.invokeOnCancellation { signal.cancel() }
        // Runs the blocking query on an IO thread instead of the caller's.
        Dispatchers.IO.dispatch(continuation.context) {
            // Skips all work if the caller cancelled before the block started.
            if (!continuation.isActive) return@dispatch
            try {
                if (ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.READ_CONTACTS
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Thrown inside try, so it reaches the caller through resumeWithException.
                    throw SecurityException("Contacts permission unavailable")
                }
                val rows = mutableListOf<ContactPhoneRow>()
                val projection = arrayOf(
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                    ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                    ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                )
                // The selection drops null numbers and numbers equal to the bound empty argument.
                // No sort order is requested because grouping sorts afterwards.
                context.contentResolver.query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    projection,
                    "${ContactsContract.CommonDataKinds.Phone.NUMBER} IS NOT NULL AND ${ContactsContract.CommonDataKinds.Phone.NUMBER} != ?",
                    arrayOf(""),
                    null,
                    signal,
                )?.use { cursor ->
                    val idIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
                    val nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                    val numberIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
                    val normalizedIndex = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                    while (cursor.moveToNext()) {
                        // Checked per row, so a large contact list stops promptly after
                        // cancellation.
                        signal.throwIfCanceled()
                        // One row per phone number, so a contact with two numbers yields two rows
                        // sharing one id.
                        rows += ContactPhoneRow(cursor.getLong(idIndex).toString(), cursor.getString(nameIndex), cursor.getString(numberIndex), cursor.getString(normalizedIndex))
                    }
                } ?: throw IllegalStateException("Contacts provider unavailable")
                val contacts = ContactDirectory.groupAndSort(rows)
                if (continuation.isActive) continuation.resume(contacts)
            } catch (exception: Exception) {
                // Permission, query and cancellation failures reach the caller unless it has
                // already cancelled.
                if (continuation.isActive) continuation.resumeWithException(exception)
            }
        }
    }
}
