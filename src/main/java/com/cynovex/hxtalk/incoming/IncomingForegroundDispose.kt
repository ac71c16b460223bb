/*
 * On disposal, marks connection work for the account and origin as no longer preparing; with a
 * null account, disposal does nothing.
 */
package com.cynovex.hxtalk.incoming

import androidx.compose.runtime.DisposableEffectResult

internal class IncomingForegroundDispose(
    private val account: String?,
    private val origin: String,
) : DisposableEffectResult {
    override fun dispose() {
        account?.let { account ->
            IncomingRuntime.connectionWork.update(
                origin = origin,
                account = account,
                preparing = false,
            )
        }
    }
}
