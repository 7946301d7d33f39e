/*
 * Reports the current opponent with the chosen reason and details, and shows a toast for the
 * outcome. In every outcome it resets the submitting flag, hides the action UI and clears the
 * pending reason.
 */
package com.quaridex.demo

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.quaridex.sdk.QuariDex
import com.quaridex.sdk.model.QuariDexEvent
import com.quaridex.sdk.model.QuariDexReportReason

/** Calls `QuariDex.reportPlayer` for the active opponent and closes the opponent-action UI. */
suspend fun reportOpponent(
    currentOpponent: QuariDexEvent.OpponentInfo,
    reason: QuariDexReportReason,
    details: String,
    context: Context,
    opponentActionSubmitting: MutableState<Boolean>,
    showOpponentActions: MutableState<Boolean>,
    pendingReportReason: MutableState<QuariDexReportReason?>,
) {
    try {
        // reportPlayer takes the matchId as a separate argument (unlike blockPlayer).
        QuariDex.reportPlayer(
            playerId = currentOpponent.playerId,
            matchId = currentOpponent.matchId,
            reason = reason,
            details = details,
        )
        Toast.makeText(context, "Report submitted", Toast.LENGTH_SHORT).show()
    } catch (_: Throwable) {
        Toast.makeText(context, "Couldn't submit that report. Please try again.", Toast.LENGTH_SHORT).show()
    } finally {
        // These resets run whether the SDK call succeeded or threw, so the dialog closes and a
        // later block or report starts without a leftover reason.
        opponentActionSubmitting.value = false
        showOpponentActions.value = false
        pendingReportReason.value = null
    }
}
