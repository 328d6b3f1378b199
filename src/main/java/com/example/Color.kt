package com.example

import androidx.compose.ui.graphics.Color

/** The app's palette, shared by the theme and the screens. */
val TealPrimary = Color(0xFF0F766E)
val EmeraldAccent = Color(0xFF10B981)
val TextTitle = Color(0xFF0F172A)
val TextSubtitle = Color(0xFF64748B)
