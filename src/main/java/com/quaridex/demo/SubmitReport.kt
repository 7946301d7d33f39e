/*
 * Sends a problem report as a contact request of kind "report". It is signed with the player's
 * display name when one is available, and the outcome goes into the submitted, error and
 * submitting states.
 */
package com.quaridex.demo

import androidx.compose.runtime.MutableState
import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexProfile

/** Sends a "report a problem" message as a contact request. */
internal suspend fun submitReport(
    message: String,
    editProfile: MutableState<QuariDexProfile?>,
    reportSubmitted: MutableState<Boolean>,
    reportError: MutableState<String?>,
    reportSubmitting: MutableState<Boolean>,
) {
    try {
        // Prefer the already-loaded profile; otherwise fetch it, ignoring failures.
        val who = editProfile.value?.displayName
            ?: runCatching { QuariDex.getProfile().displayName }.getOrNull()
        // A null or whitespace-only name, for example "  ", is sent as Anonymous.
        val name = if (who.isNullOrBlank()) "Anonymous" else who
        QuariDex.submitContactRequest(
            name = name,
            message = message,
            kind = "report",
        )
        // Set only after the request returns without throwing.
        reportSubmitted.value = true
    } catch (t: Throwable) {
        reportError.value = "Couldn't send your report. Please check your connection and try again."
    } finally {
        // Reset on success and failure alike, so the submitting state cannot stick.
        reportSubmitting.value = false
    }
}
