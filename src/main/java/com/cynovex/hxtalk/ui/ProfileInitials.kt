/*
 * Draws a round avatar badge: a box of `size` dp painted with a circle of talkOrange at 16%
 * opacity, with the initials from ProfilePresentation.initials(name) centered on it in bold
 * talkOrange.
 */
package com.cynovex.hxtalk.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.cynovex.hxtalk.demo.ProfilePresentation
import com.cynovex.hxtalk.ui.theme.talkOrange

/**
 * `size` is read as dp, so the default of 56 gives a 56dp circle, while the text keeps the
 * headlineSmall size at any badge size.
 */
@Composable
fun ProfileInitials(
    name: String,
    size: Int = 56
) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .background(talkOrange.copy(alpha = 0.16f), CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = ProfilePresentation.initials(name),
            color = talkOrange,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
    }
}
