/*
 * Any send, whatever its path, method, body or token, throws AuthFailure with
 * AuthProblem.CONFIGURATION and never returns a result.
 */
package com.cynovex.hxtalk.account

import org.json.JSONObject

internal object FailingAuthHttp : AuthHttp {
  override suspend fun send(
    path: String,
    method: String,
    body: JSONObject?,
    token: String?,
  ): JSONObject =
    throw AuthFailure(AuthProblem.CONFIGURATION)
}
