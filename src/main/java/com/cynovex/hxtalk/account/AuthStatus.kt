/*
 * Exception carrying an AUTH HTTP status and an optional retry delay in seconds.
 */
package com.cynovex.hxtalk.account

class AuthStatus(val status: Int, val retryAfterSeconds: Long? = null) : Exception("AUTH HTTP $status")
