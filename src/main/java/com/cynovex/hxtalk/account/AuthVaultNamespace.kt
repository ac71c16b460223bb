/*
 * Names a vault's preferences file and alias, with an optional required origin.
 */
package com.cynovex.hxtalk.account

data class AuthVaultNamespace(
    val preferences: String,
    val alias: String,
    val requiredOrigin: String? = null,
)
