package com.cynovex.hxtalk.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** The brand orange: headings, the own card and accents; black text stays readable on it. */
val talkOrange = Color(0xFFFFA040)

/** Ready and available states. */
val talkGreen = Color(0xFF5BC86A)

private val HxTalkColors = darkColorScheme(
    primary = talkOrange,
    onPrimary = Color.Black,
    secondary = talkGreen,
    onSecondary = Color.Black,
    background = Color(0xFF121110),
    onBackground = Color(0xFFF2EEEA),
    surface = Color(0xFF1B1916),
    onSurface = Color(0xFFF2EEEA),
)

/** The app's dark theme; the system bars stay transparent over it (MainActivity). */
@Composable
fun HxTalkTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = HxTalkColors, content = content)
}
