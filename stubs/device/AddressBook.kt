/*
 * Stand-in for the phone's address book (the Contacts provider, which Robolectric has none of): the
 * ContactsContract phone rows and phone lookups the app reads, filled by the host (the start command's
 * `contact` line, or a test) as a user would fill it on the phone.
 */
package stub.device

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.telephony.PhoneNumberUtils
import org.robolectric.Robolectric

class AddressBook : ContentProvider() {
    private class Row(val id: Long, val name: String, val number: String) {
        val normalized: String? = PhoneNumberUtils.formatNumberToE164(number, "HR")
    }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val segments = uri.pathSegments
        val found = when {
            uri.toString().startsWith(Phone.CONTENT_URI.toString()) -> rows.filter { it.number.isNotBlank() }
            segments.firstOrNull() == "phone_lookup" -> {
                val wanted = segments.getOrNull(1).orEmpty()
                rows.filter { PhoneNumberUtils.compare(it.number, wanted) }
            }
            else -> emptyList()
        }
        val columns = projection ?: arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.NORMALIZED_NUMBER)
        return MatrixCursor(columns).apply {
            found.sortedBy { it.name }.forEach { row ->
                addRow(columns.map { column ->
                    when (column) {
                        Phone.CONTACT_ID, ContactsContract.PhoneLookup._ID, "_id" -> row.id
                        Phone.DISPLAY_NAME, ContactsContract.PhoneLookup.DISPLAY_NAME -> row.name
                        Phone.NUMBER -> row.number
                        Phone.NORMALIZED_NUMBER -> row.normalized
                        else -> null
                    }
                })
            }
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        private val rows = mutableListOf<Row>()
        private var provider: AddressBook? = null

        /** Registers the address book with the app's content resolver (once per application). */
        fun install() {
            provider = Robolectric.setupContentProvider(AddressBook::class.java, ContactsContract.AUTHORITY)
        }

        /** Adds a contact with one number, as the user would, and tells the app's observers. */
        fun add(name: String, number: String) {
            val existing = rows.firstOrNull { it.name == name }
            rows += Row(existing?.id ?: (rows.maxOfOrNull { it.id } ?: 0) + 1, name, number)
            provider?.context?.contentResolver?.notifyChange(ContactsContract.AUTHORITY_URI, null)
        }

        fun clear() = rows.clear()
    }
}
