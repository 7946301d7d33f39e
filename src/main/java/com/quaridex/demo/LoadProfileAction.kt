/*
 * Fetches the player's profile into editProfile. Any failure is logged rather than rethrown, and
 * the loading flag is cleared in every outcome.
 */
package com.quaridex.demo

import androidx.compose.runtime.MutableState
import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexProfile

/** Pre-fills the edit-profile dialog with the player's saved profile. */
internal suspend fun loadProfile(
    editProfile: MutableState<QuariDexProfile?>,
    editProfileLoading: MutableState<Boolean>,
) {
    try {
        editProfile.value = QuariDex.getProfile()
    } catch (t: Throwable) {
        logStep("getProfile FAILED: ${t.message ?: t}")
    } finally {
        // Placed in finally, so a failed fetch cannot leave the dialog stuck in its loading state.
        editProfileLoading.value = false
    }
}
