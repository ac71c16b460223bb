/*
 * Reduces a failure to its error code, a category label and up to four exception class names from
 * the cause chain. Any class name outside the allow-list is replaced, so the result carries no
 * messages.
 */
@file:JvmName("ConnectionFailureDiagnosticKt")

package com.cynovex.hxtalk.call

/**
 * Matched by exact simple name, so a subclass with another name is recorded as OtherException.
 */
val CONNECTION_FAILURE_TYPES: Set<String> = setOf(
    "SSLHandshakeException",
    "SSLPeerUnverifiedException",
    "CertPathValidatorException",
    "CertificateException",
    "UnknownHostException",
    "ConnectException",
    "SocketTimeoutException",
    "TimeoutCancellationException",
    "SocketException",
    "IOException",
    "SecurityException",
    "IllegalArgumentException",
    "IllegalStateException",
    "TimeoutException",
)

/**
 * Covers every category the function can return, since the fallback uses the error's own name.
 */
val CONNECTION_FAILURE_CATEGORIES: Set<String> =
    setOf("TLS", "TIMEOUT", "DNS", "CONNECT", "SECURITY") + CallError.entries.map { it.name }

/**
 * Dettaglio strutturalmente privo di URL, rotte tokenizzate, ruoli, endpoint e messaggi.
 */
internal fun connectionFailureDiagnostic(code: CallError, cause: Throwable?): ConnectionFailureDiagnostic {
    val types = buildList {
        // Stops at a null or self-referencing cause; take(4) caps the walk at four links.
        generateSequence(cause, fun(value: Throwable): Throwable? {
            val cause = value.cause
            return cause.takeUnless { it === value }
        })
            .take(4)
            .forEach { add(it.javaClass.simpleName.takeIf { name -> name in CONNECTION_FAILURE_TYPES } ?: "OtherException") }
    }
    val tls = types.any { it in setOf("SSLHandshakeException", "SSLPeerUnverifiedException", "CertPathValidatorException", "CertificateException") }
    // First match wins: an IOException wrapping SSLHandshakeException gives TLS even when code is
    // TIMEOUT.
    val category = when {
        tls -> "TLS"
        code == CallError.TIMEOUT || types.any { it in setOf("SocketTimeoutException", "TimeoutCancellationException", "TimeoutException") } -> "TIMEOUT"
        types.contains("UnknownHostException") -> "DNS"
        types.contains("ConnectException") -> "CONNECT"
        types.contains("SecurityException") -> "SECURITY"
        else -> code.name
    }
    return ConnectionFailureDiagnostic(code, category, types)
}
