/*
 * Pushes the edited profile fields to QuariDex and reports the result through Compose state. On
 * success editProfile is nulled. On failure a user-facing error is set. Either way the saving flag
 * drops.
 */
package com.quaridex.demo

import androidx.compose.runtime.MutableState
import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexProfile

/** Uploads the profile edit (display name, avatar preset and optional JPEG), then clears the dialog. */
internal suspend fun saveProfile(
    name: String,
    avatarPreset: String?,
    photoBytes: ByteArray?,
    editProfile: MutableState<QuariDexProfile?>,
    profileError: MutableState<String?>,
    profileSaving: MutableState<Boolean>,
) {
    try {
        // A content type is sent only alongside photo bytes; with no photo, both are null.
        QuariDex.updateProfile(
            displayName = name,
            avatarPreset = avatarPreset,
            avatarPhotoBytes = photoBytes,
            avatarPhotoContentType = if (photoBytes != null) "image/jpeg" else null,
        )
        // Reached only if the update returns normally, so a failed save keeps the profile for
        // another attempt.
        editProfile.value = null
    } catch (t: Throwable) {
        profileError.value = "Couldn't save your profile. Please check your connection and try again."
    } finally {
        profileSaving.value = false
    }
}
