/*
 * Defines the closed set of events, each a data class or singleton under one sealed parent, so a
 * `when` over an event can cover every case without an else branch.
 */
package com.quaridex.sdk.model

sealed class QuariDexEvent {
    data class Score(val value: Int, val delta: Int) : QuariDexEvent()
    data class Achievement(val id: String, val value: Int?) : QuariDexEvent()
    /**
     * Board and move entries are untyped, so readers must cast them to the concrete type they
     * expect.
     */
    data class GameOver(
        val seed: Long,
        val finalScore: Int,
        val board: Any?,
        val movesPlayed: Int,
        val won: Boolean,
        val moves: List<Any?>,
    ) : QuariDexEvent()
    data class Error(val code: String, val message: String, val fatal: Boolean) : QuariDexEvent()
    /**
     * Restart carries no fields, so it is one shared instance.
     */
    data object Restart : QuariDexEvent()
    data object Quit : QuariDexEvent()

    // PVP multi-player events
    data class OpponentInfo(
        val playerId: String, val matchId: String,
        val displayName: String?, val avatarUrl: String?,
    ) : QuariDexEvent()

    data class ReplayResult(
        val valid: Boolean, val serverScore: Int,
        val rewards: List<Map<String, Any?>>,
    ) : QuariDexEvent()
}
