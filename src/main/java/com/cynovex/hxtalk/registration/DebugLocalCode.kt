/*
 * Local demo code whose check accepts only an exact match of its displayed fixture string.
 */
package com.cynovex.hxtalk.registration

/** Debug-only fixed fixture code. */
internal object DebugLocalCode : LocalDemoCode {
    override val displayedTestCode = "123456"
    override fun accepts(code: String): Boolean = code == displayedTestCode
}
