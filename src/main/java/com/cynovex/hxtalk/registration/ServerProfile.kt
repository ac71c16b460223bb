package com.cynovex.hxtalk.registration

import com.cynovex.hxtalk.demo.ParticipationMode

/** 已注册用户的服务端基础资料。 */
internal data class ServerProfile(
    val userId: String,
    val phoneE164: String,
    val name: String,
    val mode: ParticipationMode
)
