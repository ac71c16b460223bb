package com.cynovex.hxtalk.registration

/** 服务端返回的短信验证挑战。 */
internal data class ServerSmsChallenge(
    val id: String,
    val retryAfterSeconds: Int
)
