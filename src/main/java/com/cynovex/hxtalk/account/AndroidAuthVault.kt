package com.cynovex.hxtalk.account

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import com.cynovex.hxtalk.BuildConfig
import java.security.KeyStore
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * Keeps one SavedAuth per namespace as an AES-GCM blob in the namespace's preferences, under an
 * AndroidKeyStore key named by the namespace alias. A blob that no longer decrypts reads as no
 * session.
 */
class AndroidAuthVault(context: Context, private val namespace: AuthVaultNamespace) : AuthVault {
    private val preferences = context.getSharedPreferences(namespace.preferences, Context.MODE_PRIVATE)
    private val cache = AuthRecordCache()

    override fun read(): SavedAuth? =
        cache.read(preferences.getString(RECORD, null)) { runCatching { decode(decrypt(it)) }.getOrNull() }

    override fun write(saved: SavedAuth) {
        // A namespace pinned to one origin never stores another.
        AuthTestProfiles.savedOrigin(namespace, saved.origin, BuildConfig.ACCOUNT_AUTH_INTERNET_PILOT_PREPARED)
        val encoded = runCatching { encrypt(encode(saved)) }.getOrElse { throw AuthFailure(AuthProblem.STORAGE) }
        if (!preferences.edit().putString(RECORD, encoded).commit()) throw AuthFailure(AuthProblem.STORAGE)
    }

    override fun clear() {
        cache.clear()
        if (!preferences.edit().remove(RECORD).commit()) throw AuthFailure(AuthProblem.STORAGE)
    }

    private fun key(): SecretKey {
        val store = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (store.getKey(namespace.alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(
                namespace.alias,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    // Stored as "iv:ciphertext", both base64; the alias is bound in as associated data.
    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(namespace.alias.toByteArray())
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        val encoder = Base64.getEncoder()
        return encoder.encodeToString(cipher.iv) + ":" + encoder.encodeToString(sealed)
    }

    private fun decrypt(encoded: String): String {
        val (iv, sealed) = encoded.split(":").map { Base64.getDecoder().decode(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, iv))
        cipher.updateAAD(namespace.alias.toByteArray())
        return String(cipher.doFinal(sealed), Charsets.UTF_8)
    }

    private fun encode(saved: SavedAuth): String = JSONObject()
        .put("origin", saved.origin)
        .put("account", saved.account)
        .put("device", saved.device)
        .put("session", saved.session)
        .put("refresh", saved.refresh)
        .put("onboarding", saved.onboarding.name)
        .apply {
            saved.pending?.let {
                put("pending", JSONObject()
                    .put("following", it.following)
                    .put("operation", it.operation)
                    .put("started_at", it.startedAt))
            }
        }
        .toString()

    private fun decode(value: String): SavedAuth {
        val json = JSONObject(value)
        return SavedAuth(
            json.getString("origin"),
            json.getString("account"),
            json.getString("device"),
            json.getString("session"),
            json.getString("refresh"),
            AccountStep.valueOf(json.getString("onboarding")),
            json.optJSONObject("pending")?.let {
                Rotation(it.getString("following"), it.getString("operation"), it.getLong("started_at"))
            },
        )
    }

    override fun toString(): String = "AndroidAuthVault(redacted)"

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val RECORD = "record"
    }
}
