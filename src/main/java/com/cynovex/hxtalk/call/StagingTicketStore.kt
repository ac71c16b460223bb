/*
 * In debug builds, reads a one-shot staging ticket from a JSON file in the app's files directory.
 * It returns the ticket only if the assurance marker matches and the ticket is valid at the
 * current time.
 */
package com.cynovex.hxtalk.call

import android.content.Context
import com.cynovex.hxtalk.BuildConfig
import java.io.File
import org.json.JSONObject

object StagingTicketStore {
    // Reads the ticket file once; the file is always deleted after an attempt to read it.
    fun consume(context: Context): StagingTicket? {
        if (!BuildConfig.DEBUG) return null
        val file = File(context.filesDir, "staging-room.json")
        if (!file.isFile) return null
        return try {
            // Returning here still runs finally, so an oversized file is deleted too, while the
            // earlier exits delete nothing.
            if (file.length() > 20_000) return null
            val root = JSONObject(file.readText(Charsets.UTF_8))
            if (root.getString("assurance") != "ADMIN_PROVISIONED_STAGING_ONLY") return null
            val ticket = StagingTicket(
                root.getString("server_url"), root.getString("room"), root.getString("identity"),
                root.getString("participant_token"), root.getLong("issued_at"), root.getLong("expires_at")
            )
            // Milliseconds are divided by 1000 because isValid works in seconds.
            ticket.takeIf { it.isValid(System.currentTimeMillis() / 1_000) }
        } catch (_: Exception) {
            null
        } finally {
            file.delete()
        }
    }
}
