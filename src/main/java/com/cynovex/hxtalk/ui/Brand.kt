package com.cynovex.hxtalk.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.cynovex.hxtalk.ui.theme.talkOrange

/** The app's name and motto, as the registration screen draws them. */
@Composable
fun Brand() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text("HX Talk", fontSize = 36.sp, color = talkOrange, fontWeight = FontWeight.Bold)
        Text("HEAR • TEXT • TALK", color = MaterialTheme.colorScheme.onBackground, fontSize = 12.sp, letterSpacing = 3.sp)
    }
}
