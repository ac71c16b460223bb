package com.cynovex.hxtalk.account

/**
 * User-visible text, so editing it changes what users read.
 */
const val ACCOUNT_MEDIA_RECOVERY_NOTICE = "Obnavljanje glasovne veze u istom razgovoru…"
