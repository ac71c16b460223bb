package com.cynovex.hxtalk.account

import android.content.Context
import android.util.Base64
import com.cynovex.hxtalk.contacts.ConsentedContactStore
import com.cynovex.hxtalk.contacts.ContactRegistration
import com.cynovex.hxtalk.contacts.HxContactStatus
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * Discovery evidence, removed contacts and the automatic-matching choice of one account at one
 * origin, kept in private preferences. Evidence and removed contacts are AES-GCM blobs under an
 * Android Keystore key; the namespace (hex SHA-256 of "origin|owner") is the preference prefix and
 * the associated data, so a blob copied to another account fails authentication.
 */
class AndroidConsentedContactStore(context: Context, private val origin: String) : ConsentedContactStore {
    private val prefs = context.applicationContext.getSharedPreferences(fileName, Context.MODE_PRIVATE)

    private fun namespace(owner: String) = MessageDigest.getInstance("SHA-256")
        .digest("$origin|$owner".toByteArray())
        .joinToString("") { "%02x".format(it) }

    private fun key(): SecretKey = keystoreKey(keyAlias)

    /** Missing, damaged or foreign blobs read as null. */
    private fun open(name: String): String? = try {
        prefs.getString(name, null)?.let { raw ->
            val data = Base64.decode(raw, Base64.NO_WRAP)
            // A 12-byte IV and a 16-byte tag precede any plaintext.
            require(data.size >= 28)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
            cipher.updateAAD(name.toByteArray())
            String(cipher.doFinal(data, 12, data.size - 12))
        }
    } catch (_: Exception) { null }

    private fun seal(name: String, value: String) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(name.toByteArray())
        val output = cipher.iv + cipher.doFinal(value.toByteArray())
        // commit() is synchronous, so a failed disk write surfaces as an exception.
        check(prefs.edit().putString(name, Base64.encodeToString(output, Base64.NO_WRAP)).commit())
    }

    @Synchronized
    override fun read(owner: String): Map<String, ContactRegistration> {
        val text = open("${namespace(owner)}.evidence") ?: return emptyMap()
        // A damaged entry drops the whole set, as a failed decryption does.
        return try { buildMap {
            val values = JSONObject(text)
            values.keys().forEach { phone ->
                val item = values.getJSONObject(phone)
                put(phone, ContactRegistration(
                    status = HxContactStatus.valueOf(item.getString("status")),
                    serverUserId = item.optString("account").takeIf { item.has("account") },
                    expiresAtMillis = item.getLong("expires"),
                    stale = item.optBoolean("stale"),
                    boundAccountId = item.optString("bound").takeIf { item.has("bound") },
                    accountChanged = item.optBoolean("changed"),
                ))
            }
        } } catch (_: Exception) { emptyMap() }
    }

    @Synchronized
    override fun write(owner: String, values: Map<String, ContactRegistration>) {
        val encoded = JSONObject()
        values.forEach { (phone, registration) ->
            encoded.put(phone, JSONObject()
                .put("status", registration.status.name)
                .putOpt("account", registration.serverUserId)
                .put("expires", registration.expiresAtMillis)
                .put("stale", registration.stale)
                .putOpt("bound", registration.boundAccountId)
                .put("changed", registration.accountChanged))
        }
        seal("${namespace(owner)}.evidence", encoded.toString())
    }

    @Synchronized
    override fun automaticConsent(owner: String): Boolean = prefs.getBoolean("${namespace(owner)}.consent", false)

    @Synchronized
    override fun automaticConsent(owner: String, allowed: Boolean) {
        check(prefs.edit().putBoolean("${namespace(owner)}.consent", allowed).commit())
    }

    @Synchronized
    override fun removedContacts(owner: String): Set<String> {
        val text = open("${namespace(owner)}.removed") ?: return emptySet()
        return runCatching { JSONArray(text).let { ids -> (0 until ids.length()).map(ids::getString).toSet() } }
            .getOrDefault(emptySet())
    }

    @Synchronized
    override fun removedContacts(owner: String, ids: Set<String>) {
        seal("${namespace(owner)}.removed", JSONArray(ids.toList()).toString())
    }

    @Synchronized
    override fun clear(owner: String) {
        val namespace = namespace(owner)
        prefs.edit()
            .remove("$namespace.evidence")
            .remove("$namespace.removed")
            .remove("$namespace.consent")
            .commit()
    }

    @Synchronized
    override fun clearAll() {
        prefs.edit().clear().commit()
    }

    private companion object {
        const val fileName = "hx_consented_contacts_v1"
        const val keyAlias = fileName
    }
}
