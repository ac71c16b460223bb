/*
 * Keeps incoming-call state for one origin and account pair: alert options, role, seen notice ids,
 * active calls, pending reply attempts and a notice history. All of it lives in one JSON object,
 * encrypted with AES-GCM under an Android Keystore key and stored in shared preferences. Every
 * public method except displayName is synchronized and does a whole read-modify-write: read
 * decrypts the object, a mutator changes one field, and write re-encrypts and commits it. The
 * companion's get hands out one instance per pair, so callers for the same pair share one lock.
 * displayName separately resolves a peer label from consented phone contacts.
 */
package com.cynovex.hxtalk.incoming

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import androidx.core.content.ContextCompat
import com.cynovex.hxtalk.account.AndroidConsentedContactStore
import com.cynovex.hxtalk.contacts.ParticipantDisplayNames
import com.cynovex.hxtalk.demo.ParticipationMode
import com.cynovex.hxtalk.demo.PreferencesStore
import com.cynovex.hxtalk.history.HistoryDatabase
import java.security.KeyStore
import java.security.MessageDigest
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONArray
import org.json.JSONObject

/**
 * The constructor is private, so instances come only from get.
 */
class IncomingAndroidStore private constructor(
    context: Context,
    val origin: String,
    val account: String,
) {
    private val context = context.applicationContext
    /**
     * Hex SHA-256 of "origin|account" serves as the preferences key and as GCM associated data, so
     * a blob copied under another pair's key fails authentication.
     */
    val namespace = MessageDigest.getInstance("SHA-256")
        .digest("$origin|$account".toByteArray())
        .joinToString("") { "%02x".format(it) }
    /**
     * Every pair shares this file, and the namespace key is the only thing that separates their
     * entries.
     */
    private val prefs = this.context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    /**
     * Only the preferences methods touch this cache, and clearAlerts leaves options alone, so the
     * cache stays in step with what is stored.
     */
    private var cachedOptions: IncomingPreferences? = null

    /**
     * One keystore key serves all namespaces; it is created as an AES-GCM key with no padding the
     * first time the alias is missing.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build())
        return generator.generateKey()
    }

    private fun read(): JSONObject {
        // Any failure, such as bad Base64, a wrong size, a tag mismatch, a lost key or bad JSON,
        // returns an empty object, so the next write replaces unreadable state.
        return try {
            val raw = prefs.getString(namespace, null) ?: return JSONObject()
            // Caps the Base64 text at 1 MiB before it is decoded.
            require(raw.length <= 1_048_576)
            val data = Base64.decode(raw, Base64.NO_WRAP)
            // Stored value: 12-byte IV followed by the GCM ciphertext, authenticated with the namespace.
            require(data.size in 29..maximumEncryptedBytes)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
            cipher.updateAAD(namespace.toByteArray())
            JSONObject(String(cipher.doFinal(data, 12, data.size - 12)))
        } catch (_: Throwable) { JSONObject() }
    }

    private fun write(value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // No IV is passed, so the cipher makes its own, and cipher.iv reads it back to put in
        // front of the output.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(namespace.toByteArray())
        val output = cipher.iv + cipher.doFinal(value.toString().toByteArray())
        // Refusing blobs over the cap here keeps every stored value within read's size check.
        check(output.size <= maximumEncryptedBytes)
        // commit writes synchronously, and a false result throws instead of being ignored.
        check(prefs.edit().putString(namespace, Base64.encodeToString(output, Base64.NO_WRAP)).commit())
    }

    @Synchronized
    fun preferences(): IncomingPreferences {
        cachedOptions?.let { return it }
        val value = read()
        val options = value.optJSONObject("options") ?: JSONObject()
        // Missing keys default to vibration, flash and pulse on and ringtone off.
        return IncomingPreferences(
            options.optBoolean("vibration", true),
            options.optBoolean("flash", true),
            options.optBoolean("pulse", true),
            options.optBoolean("ringtone", false),
        ).also { cachedOptions = it }
    }

    @Synchronized
    fun role(): ParticipationMode {
        return try {
            ParticipationMode.valueOf(read().getString("role"))
        } catch (_: Throwable) {
            // A missing or unknown role falls back to PreferencesStore's mode without storing it.
            PreferencesStore(context).read().mode
        }
    }

    @Synchronized
    fun role(value: ParticipationMode) {
        val current = read()
        // Skips the encrypt and commit when nothing changes.
        if (current.optString("role") == value.name) return
        current.put("role", value.name)
        write(current)
    }

    @Synchronized
    fun preferences(value: IncomingPreferences) {
        val current = read()
        current.put("options", JSONObject()
            .put("vibration", value.vibration)
            .put("flash", value.flash)
            .put("pulse", value.pulse)
            .put("ringtone", value.ringtone))
        // The cache is updated only after the write succeeds.
        write(current); cachedOptions = value
    }

    @Synchronized
    fun seen(): Set<String> {
        val array = read().optJSONArray("seen") ?: return emptySet()
        return (0 until array.length()).map { array.getString(it) }.toSet()
    }

    @Synchronized
    fun markSeen(id: String) {
        val current = read(); val values = seen().toMutableSet(); values += id
        // The set keeps the stored order with a new id last, so with 300 ids already stored,
        // adding one drops the oldest.
        current.put("seen", JSONArray(values.toList().takeLast(300))); write(current)
    }

    @Synchronized
    fun handleOnce(id: String, handler: () -> Boolean) {
        if (seen().contains(id)) return
        if (handler()) markSeen(id)
    }

    @Synchronized
    fun saveFeed(notices: List<CallNotice>) {
        val history = HistoryDatabase.get(context, origin, account)
        // Stored history goes into the database first, then the new notices, and the stored list
        // is then replaced, not merged.
        history.importNotices(this.history(), true)
        history.importNotices(notices)
        val current = read()
        val array = JSONArray()
        IncomingContract.history(notices).forEach { notice ->
            array.put(JSONObject().put("id", notice.id).put("call", notice.call)
                .put("peer", notice.peer).put("kind", notice.kind)
                .put("created", notice.created).put("callCreated", notice.callCreated)
                .put("expires", notice.expires)
                .put("name", JSONObject.NULL).put("text", JSONObject.NULL))
        }
        current.put("history", array); write(current)
    }

    @Synchronized
    fun history(): List<CallNotice> {
        val array = read().optJSONArray("history") ?: return emptyList()
        // One malformed entry empties the whole result.
        return runCatching {
            (0 until array.length()).map {
            val value = array.getJSONObject(it)
            CallNotice(value.getString("id"), value.getString("call"), value.getString("peer"),
                value.getString("kind"), value.getLong("created"),
                value.getLong("callCreated"), value.getLong("expires"),
                value.opt("name") as? String, value.opt("text") as? String)
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    fun active(): Set<String> = read().optJSONArray("active")?.let { array ->
        (0 until array.length()).map { array.getString(it) }.toSet()
    } ?: emptySet()

    @Synchronized
    fun active(call: String, on: Boolean) {
        val current = read(); val values = active().toMutableSet()
        if (on) values += call else values -= call
        // Keeps at most four calls, so turning on a fifth drops the earliest.
        current.put("active", JSONArray(values.toList().takeLast(4))); write(current)
    }

    @Synchronized
    fun pending(call: String): IncomingReplyAttempt? = runCatching {
        val value = read().optJSONObject("pending")?.optJSONObject(call) ?: return null
        val now = System.currentTimeMillis()
        val age = now - value.optLong("created")
        // Ages must be from 0 to 24 h: an entry created 25 h ago, or stamped in the future, gives
        // null, and missing fields also give null through runCatching.
        if (age !in 0..pendingTtlMillis) return null
        IncomingReplyAttempt(call, value.getString("operation"), value.getString("text"))
    }.getOrNull()

    @Synchronized
    fun prepareReply(call: String, text: String): IncomingReplyAttempt {
        val existing = pending(call)
        // A retry with the same text reuses the operation id, while different text gets a new UUID
        // that replaces the entry.
        if (existing != null && existing.text == text) return existing
        val attempt = IncomingReplyAttempt(call, UUID.randomUUID().toString(), text)
        val current = read()
        val pending = current.optJSONObject("pending") ?: JSONObject()
        val now = System.currentTimeMillis()
        // Expired entries are pruned before the limit check so they don't count toward it.
        pending.keys().asSequence().toList().forEach { key ->
            val age = now - pending.getJSONObject(key).optLong("created")
            if (age !in 0..pendingTtlMillis) pending.remove(key)
        }
        // Allows 16 calls; replacing an entry for a call already present is still allowed.
        if (pending.length() >= 16 && !pending.has(call)) error("Pending reply limit")
        pending.put(call, JSONObject().put("operation", attempt.operation)
            .put("text", text).put("created", now))
        current.put("pending", pending); write(current); return attempt
    }

    @Synchronized
    fun clearAlerts() {
        val value = read()
        // Role and options survive this.
        listOf("history", "seen", "active", "pending").forEach(value::remove)
        write(value)
    }

    @Synchronized
    fun clearPending(call: String) {
        val value = read()
        // Writes even when nothing was removed.
        value.optJSONObject("pending")?.remove(call)
        write(value)
    }

    fun displayName(peer: String, profile: String?): String {
        var fallbackPhone: String? = null
        // Contacts are consulted only with READ_CONTACTS granted and automatic consent for the
        // account.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            val contacts = AndroidConsentedContactStore(context, origin)
            if (contacts.automaticConsent(account)) runCatching {
                // Tries at most three phone numbers mapped to the peer, and the first one is kept
                // as the fallback.
                contacts.read(account).filterValues { it.serverUserId == peer }.keys
                    .asSequence().take(3).forEach { phone ->
                        if (fallbackPhone == null) fallbackPhone = phone
                        val uri = Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone),
                        )
                        val match = context.contentResolver.query(
                            uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                            null, null, null,
                        )?.use { if (it.moveToFirst()) it.getString(0)?.ifBlank { null } else null }
                        // Because forEach and runCatching are inline, this returns from
                        // displayName itself; a lookup error is swallowed and falls through to the
                        // resolver.
                        if (match != null) return match
                    }
            }
        }
        return ParticipantDisplayNames.resolve(
            peer, emptyMap(), profile, fallbackPhone,
            "HX Talk korisnik", fallbackPhone != null,
        )
    }

    companion object {
        /**
         * Entries are never removed, so each pair's instance lives for the whole process.
         */
        private val stores = mutableMapOf<Pair<String, String>, IncomingAndroidStore>()
        @Synchronized
        fun get(context: Context, origin: String, account: String) = stores.getOrPut(origin to account) {
            // The application context is held so that no activity is retained.
            IncomingAndroidStore(context.applicationContext, origin, account)
        }
        private const val fileName = "hx_incoming_alerts_v1"
        private const val keyAlias = fileName
        /**
         * The cap is 768 KiB of IV, ciphertext and tag.
         */
        private const val maximumEncryptedBytes = 786_432
        /**
         * 24 hours.
         */
        private const val pendingTtlMillis = 86_400_000L
    }
}
