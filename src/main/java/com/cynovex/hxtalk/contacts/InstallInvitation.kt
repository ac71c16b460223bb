/*
 * Builds the install invitation text from an introduction plus the configured link, and returns
 * null when no acceptable message can be made.
 */
package com.cynovex.hxtalk.contacts

import java.net.URI

internal class InstallInvitation(
    configuredUrl: String,
    private val allowTextOnly: Boolean = false,
) {
    private val blank = configuredUrl.isBlank()

    // Only an https link with a host and without user info is appended to the message.
    private val url = configuredUrl.trim().takeIf { candidate ->
        runCatching {
            val uri = URI(candidate)
            uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank() && uri.userInfo == null
        }.getOrDefault(false)
    }

    fun message(introduction: String): String? {
        // A blank introduction yields null, whatever the link is.
        val base = introduction.trim().takeIf { it.isNotBlank() } ?: return null
        val resolvedUrl = url
        return when {
            resolvedUrl != null -> "$base\n$resolvedUrl"
            !blank || !allowTextOnly -> null
            else -> base
        }
    }
}
