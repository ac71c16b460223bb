/*
 * A suspending transport that sends a method, path, optional JSON body and optional access token,
 * and returns a JSON object.
 */
package com.cynovex.hxtalk.account

import org.json.JSONObject

interface AuthHttp {
    suspend fun send(
        method: String,
        path: String,
        body: JSONObject?,
        access: String?,
    ): JSONObject
}
