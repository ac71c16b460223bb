package com.cynovex.hxtalk.registration

/**
 * A demo verification code that is shown to the user and checked locally.
 */
interface LocalDemoCode {
    val displayedTestCode: String
    /**
     * Checked on the device; no server verifies the code.
     */
    fun accepts(code: String): Boolean
}
