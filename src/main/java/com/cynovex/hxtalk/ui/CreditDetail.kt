package com.cynovex.hxtalk.ui

/**
 * Private to this file, so these three cases cannot be named elsewhere.
 */
private enum class CreditDetail { USAGE, REWARD, GIFT }
