package com.cynovex.hxtalk.ui

/**
 * The detail pages of the credits overview.
 */
internal enum class CreditDetail { USAGE, REWARD, GIFT }
