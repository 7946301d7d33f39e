package com.quaridex.demo

import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.ui.graphics.Color

/** The demo app's brand colour; MainActivity also draws the status bar in it. */
val PKIndigo = Color(0xFF3F37C9)

val PKLightColors = lightColorScheme(
    primary = PKIndigo,
    onPrimary = Color.White,
    secondary = Color(0xFFFFB300),
    onSecondary = Color.Black,
)

val PKDarkColors = darkColorScheme(
    primary = Color(0xFFB4B0FF),
    onPrimary = Color(0xFF1A1464),
    secondary = Color(0xFFFFCA4F),
    onSecondary = Color.Black,
)
