package com.quaridex.demo

import androidx.compose.runtime.MutableState

import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexBlockedPlayer

/** Calls `QuariDex.unblockPlayer` for the selected entry and applies the returned snapshot. */
suspend fun unblockBlockedPlayer(
    entry: QuariDexBlockedPlayer,
    blocked: MutableState<List<QuariDexBlockedPlayer>>,
    errorMessage: MutableState<String?>,
    unblockingPlayerId: MutableState<String?>,
) {
    // On failure the list keeps its previous value.
    try {
        // unblock returns the fresh list directly — just apply it.
        blocked.value = QuariDex.unblockPlayer(entry.playerId)
    } catch (_: Throwable) {
        errorMessage.value = "Couldn't unblock that player. Please try again."
    } finally {
        // Cleared on both paths so the row never stays marked busy.
        unblockingPlayerId.value = null
    }
}
