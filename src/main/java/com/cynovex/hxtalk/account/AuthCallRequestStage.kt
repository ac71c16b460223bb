/*
 * Enum with two values naming stages of an auth call request.
 */
package com.cynovex.hxtalk.account

enum class AuthCallRequestStage { LOCKED, HTTP_START }
