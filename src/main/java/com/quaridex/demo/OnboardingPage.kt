package com.quaridex.demo

import androidx.compose.ui.graphics.Color

// -----------------------------------------------------------------------------
// Onboarding data
// -----------------------------------------------------------------------------

data class OnboardingPage(
    val eyebrow: String,
    val emoji: String,
    val title: String,
    val body: String,
    val gradient: List<Color>,
    val code: String? = null,
)
