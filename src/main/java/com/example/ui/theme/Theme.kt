/*
 * Wraps content in MaterialTheme with one fixed light colour scheme built from the app's teal,
 * emerald and text colours, so Material components inside pick up those colours. Only a light
 * scheme is defined.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.example.EmeraldAccent
import com.example.TealPrimary
import com.example.TextSubtitle
import com.example.TextTitle

private val LightColors = lightColorScheme(
    primary = TealPrimary,
    onPrimary = Color.White,
    secondary = EmeraldAccent,
    onSecondary = Color.White,
    background = Color(0xFFF8FAFC),
    onBackground = TextTitle,
    surface = Color.White,
    onSurface = TextTitle,
    onSurfaceVariant = TextSubtitle
)

@Composable
fun MyApplicationTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = LightColors, content = content)
}
