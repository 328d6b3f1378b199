/*
 * Immutable value holding one onboarding slide's badges, title, subtitle, icon and feature
 * highlights.
 */
package com.example

import androidx.compose.ui.graphics.vector.ImageVector

data class OnboardingSlide(
    val categoryBadge: String,
    val title: String,
    val subtitle: String,
    val heroIcon: ImageVector,
    val badgeLabel: String,
    val featureHighlights: List<String>
)
