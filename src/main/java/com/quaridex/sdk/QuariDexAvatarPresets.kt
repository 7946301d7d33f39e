/*
 * Maps a fixed set of avatar preset ids to emoji: ids holds the twelve preset names in order, and
 * emoji returns the character for each of those same twelve names, so callers can show the list
 * and render each choice.
 */
package com.quaridex.sdk

// -----------------------------------------------------------------------------
// Avatar presets
// -----------------------------------------------------------------------------

/**
 * Curated preset ids and their emoji fallbacks.
 */
object QuariDexAvatarPresets {
    val ids: List<String> = listOf(
        "panda",
        "fox",
        "cat",
        "dog",
        "lion",
        "tiger",
        "frog",
        "monkey",
        "unicorn",
        "koala",
        "bear",
        "rabbit",
    )

    /**
     * Null and unknown ids fall through to else and return null.
     */
    fun emoji(id: String?): String? = when (id) {
        "panda" -> "🐼"
        "fox" -> "🦊"
        "cat" -> "🐱"
        "dog" -> "🐶"
        "lion" -> "🦁"
        "tiger" -> "🐯"
        "frog" -> "🐸"
        "monkey" -> "🐵"
        "unicorn" -> "🦄"
        "koala" -> "🐨"
        "bear" -> "🐻"
        "rabbit" -> "🐰"
        else -> null
    }
}
