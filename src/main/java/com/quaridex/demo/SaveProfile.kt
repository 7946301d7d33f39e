package com.quaridex.demo

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

import com.quaridex.sdk.QuariDex

/**
 * Saves the entered display name and chosen avatar (photo bytes sent as JPEG
 * when present) via `QuariDex.updateProfile(...)`, then marks the one-time
 * profile prompt done and dismisses it.
 */
suspend fun saveProfile(
    name: String,
    avatarPreset: String?,
    photoBytes: ByteArray?,
    onboardingPrefs: SharedPreferences,
    showProfileSetup: MutableState<Boolean>,
    profileError: MutableState<String?>,
    profileSaving: MutableState<Boolean>,
) {
    try {
        // The MIME type goes out only alongside bytes, and with no photo both are null.
        val mimeType = if (photoBytes != null) "image/jpeg" else null
        QuariDex.updateProfile(
            displayName = name,
            avatarPreset = avatarPreset,
            avatarPhotoBytes = photoBytes,
            avatarPhotoContentType = mimeType,
        )
        // Written only after updateProfile succeeds, so a failed save leaves has_set_profile unset
        // and the prompt open.
        onboardingPrefs.edit().putBoolean("has_set_profile", true).apply()
        showProfileSetup.value = false
    } catch (_: Throwable) {
        profileError.value = "Couldn't save your profile. Please check your connection and try again."
    } finally {
        profileSaving.value = false
    }
}
