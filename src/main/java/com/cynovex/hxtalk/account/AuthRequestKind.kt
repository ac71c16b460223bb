/*
 * Five fixed labels for different kinds of authenticated request.
 */
package com.cynovex.hxtalk.account

enum class AuthRequestKind { REFRESH, MEDIA_TICKET, CALL_COMMAND, CALL_SYNC, OTHER_AUTH }
