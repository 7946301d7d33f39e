/*
 * Sends a player's idea as a contact request of kind "suggestion". The sender name is taken from
 * the loaded or freshly fetched profile. Success, a readable error or the end of submitting is
 * then recorded in Compose state.
 */
package com.quaridex.demo

import androidx.compose.runtime.MutableState
import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexProfile

/** Sends a "share an idea" suggestion as a contact request. */
internal suspend fun submitSuggestion(
    message: String,
    editProfile: MutableState<QuariDexProfile?>,
    suggestionSubmitted: MutableState<Boolean>,
    suggestionError: MutableState<String?>,
    suggestionSubmitting: MutableState<Boolean>,
) {
    try {
        // Prefer the already-loaded profile; otherwise fetch it, ignoring failures.
        val who = editProfile.value?.displayName
            ?: runCatching { QuariDex.getProfile().displayName }.getOrNull()
        // Falls back to Anonymous when no name is found or it is blank, for example an empty
        // displayName.
        val name = if (who.isNullOrBlank()) "Anonymous" else who
        QuariDex.submitContactRequest(
            name = name,
            message = message,
            kind = "suggestion",
        )
        // Only a request that completes without an exception marks the suggestion as sent.
        suggestionSubmitted.value = true
    } catch (t: Throwable) {
        suggestionError.value = "Couldn't send your suggestion. Please check your connection and try again."
    } finally {
        // Runs after both outcomes, so submitting never stays true after a failure.
        suggestionSubmitting.value = false
    }
}
