/*
 * Reports whether the soft keyboard is open, as a nonzero bottom IME inset.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.ime
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.platform.LocalDensity

@Composable
fun rememberImeVisible(): State<Boolean> {
    val insets = WindowInsets.ime
    val density = LocalDensity.current
    return remember(insets, density) {
        // Readers recompose only when the result flips between true and false, not on every inset
        // change while the keyboard animates.
        derivedStateOf(structuralEqualityPolicy()) { insets.getBottom(density) > 0 }
    }
}
