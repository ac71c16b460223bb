/*
 * Fetches a server address and participant token for a staging room over HTTPS, on the IO
 * dispatcher and only in debug builds. The request is validated and sent as a POST with a bearer
 * credential. The response body is read up to a size cap, parsed as JSON and accepted only if its
 * fields pass fixed checks. Any failure inside the exchange surfaces as one generic
 * IllegalStateException, and the connection is disconnected either way.
 */
package com.cynovex.hxtalk.call

import com.cynovex.hxtalk.BuildConfig
import java.net.URI
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class HttpsRoomAccessApi : RoomAccessApi {
    override suspend fun requestStagingAccess(
        request: StagingRoomRequest
    ): RoomAccess = withContext(Dispatchers.IO) {
        // These two checks run before the try block, so their own messages reach the caller.
        check(BuildConfig.DEBUG) { "Staging calls require a debug build" }
        require(request.isValid) { "Invalid call access request" }
        val url = URI(
            request.apiOrigin.trimEnd('/') + "/staging/rooms/" +
                request.room + "/token"
        ).toURL()
        val connection = url.openConnection() as HttpsURLConnection
        try {
            connection.requestMethod = "POST"
            // Redirects are not followed, so a redirect response fails the status check.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            connection.useCaches = false
            connection.setRequestProperty(
                "Authorization",
                "Bearer ${request.credential}"
            )
            check(connection.responseCode == 200) {
                "Call access unavailable"
            }
            val bytes = connection.inputStream.use { input ->
                val buffer = ByteArray(16_385)
                var count = 0
                while (count < buffer.size) {
                    val read = input.read(buffer, count, buffer.size - count)
                    if (read == -1) break
                    count += read
                }
                check(count < buffer.size) { "Invalid call access response" }
                String(buffer, 0, count)
            }
            val value = JSONObject(bytes)
            check(value.getString("assurance") == "ADMIN_PROVISIONED_STAGING_ONLY")
            val expires = value.getInt("expires_in")
            check(expires in 1..120)
            val serverUrl = value.getString("server_url")
            val token = value.getString("participant_token")
            // A null result from validate is taken as acceptance of both values.
            check(ConnectionInput.validate(serverUrl, token) == null)
            RoomAccess(serverUrl, token)
        } catch (e: Exception) {
            // Every failure is reported the same way, without its details.
            throw IllegalStateException("Call access unavailable")
        } finally {
            connection.disconnect()
        }
    }
}
