package com.cynovex.hxtalk.phase3

import android.content.Context
import android.util.Base64
import com.cynovex.hxtalk.account.keystoreKey
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import org.json.JSONObject

/**
 * The device's staging session ({refresh, user, next?}), kept AES-GCM encrypted under an Android
 * Keystore key in private preferences.
 */
class DeviceSessionStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    private fun key(): SecretKey = keystoreKey(ALIAS)

    /** Null when nothing is stored or the stored session can't be read. */
    @Synchronized
    fun read(): JSONObject? = try {
        prefs.getString(ENTRY, null)?.let { raw ->
            val data = Base64.decode(raw, Base64.NO_WRAP)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data, 0, 12))
            JSONObject(String(cipher.doFinal(data, 12, data.size - 12)))
                .takeIf { it.optString("refresh").isNotBlank() }
        }
    } catch (_: Exception) {
        null
    }

    @Synchronized
    fun write(value: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val data = cipher.iv + cipher.doFinal(value.toString().toByteArray())
        check(prefs.edit().putString(ENTRY, Base64.encodeToString(data, Base64.NO_WRAP)).commit())
    }

    @Synchronized
    fun clear() {
        prefs.edit().remove(ENTRY).commit()
    }

    companion object {
        private const val FILE = "hx_phase3_session"
        private const val ENTRY = "session"
        private const val ALIAS = "hx_phase3_session"

        /** A fresh refresh credential: 32 random bytes as 43 URL-safe Base64 characters. */
        fun credential(): String {
            val bytes = ByteArray(32).also(SecureRandom()::nextBytes)
            return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        }
    }
}
