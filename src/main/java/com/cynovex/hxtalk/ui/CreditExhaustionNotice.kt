/*
 * Shows a full-width warning banner whose orange text pulses in alpha between 0.75 and 1 while
 * system animations are enabled, and stays at full opacity otherwise. The banner is clickable only
 * when onClick is given. It is marked as a polite live region, so accessibility services announce
 * text changes without interrupting current speech.
 */
package com.cynovex.hxtalk.ui

import android.animation.ValueAnimator
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.cynovex.hxtalk.ui.theme.talkOrange

@Composable
fun CreditExhaustionNotice(
    text: String,
    modifier: Modifier = Modifier,
    onClick: (() -> Unit)? = null,
) {
    // Pulse the text only when system animations are enabled.
    val transitionAlpha =
        if (ValueAnimator.areAnimatorsEnabled()) {
            // Each tween leg lasts 1200 ms and Reverse plays it back, so alpha goes from 0.75 to 1
            // and back down every 2.4 seconds.
            rememberInfiniteTransition(label = "credit-exhaustion").animateFloat(
                initialValue = 0.75f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1_200), RepeatMode.Reverse),
                label = "credit-warning-text",
            ).value
        } else {
            // With animators disabled, the text keeps the full orange colour and no transition is
            // created.
            1f
        }
    // The caller's modifier is applied before fillMaxWidth. Without onClick, a plain Modifier is
    // chained in, so no click handling or click semantics are added.
    Surface(
        modifier =
            modifier
                .fillMaxWidth()
                .then(onClick?.let { Modifier.clickable(onClickLabel = "Otvori Moje kredite", onClick = it) } ?: Modifier)
                .semantics { liveRegion = LiveRegionMode.Polite },
        shape = MaterialTheme.shapes.medium,
        color = Color(0xFF24180E),
        border = BorderStroke(1.dp, talkOrange.copy(alpha = 0.65f)),
    ) {
        // Auto-sizing tries sizes from 14 sp down to 11 sp in 0.5 sp steps and keeps the largest
        // that fits in three lines. At the 11 sp floor, long text can still overflow.
        BasicText(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style =
                TextStyle(
                    color = talkOrange.copy(alpha = transitionAlpha),
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                ),
            maxLines = 3,
            autoSize = TextAutoSize.StepBased(minFontSize = 11.sp, maxFontSize = 14.sp, stepSize = 0.5.sp),
        )
    }
}
