/*
 * Blocks the current opponent through the SDK, shows a toast for success or for any thrown
 * failure, and in every outcome resets the three shared UI states passed in.
 */
package com.quaridex.demo

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexEvent
import com.quaridex.sdk.model.QuariDexReportReason

/** Calls `QuariDex.blockPlayer` for the active opponent and closes the opponent-action UI. */
suspend fun blockOpponent(
    currentOpponent: QuariDexEvent.OpponentInfo,
    context: Context,
    opponentActionSubmitting: MutableState<Boolean>,
    showOpponentActions: MutableState<Boolean>,
    pendingReportReason: MutableState<QuariDexReportReason?>,
) {
    try {
        QuariDex.blockPlayer(playerId = currentOpponent.playerId)
        Toast.makeText(context, "Player blocked", Toast.LENGTH_SHORT).show()
    } catch (_: Throwable) {
        Toast.makeText(context, "Couldn't block that player. Please try again.", Toast.LENGTH_SHORT).show()
    } finally {
        // Runs after both success and failure, so the action UI never stays stuck in its
        // submitting state or keeps a stale report reason.
        opponentActionSubmitting.value = false
        showOpponentActions.value = false
        pendingReportReason.value = null
    }
}
