/*
 * Holds the outcome of joining a match, in a kotlinx.serialization form.
 */
package com.quaridex.sdk.model

import kotlinx.serialization.Serializable

/**
 * roomCode defaults to null, so input may leave it out.
 */
@Serializable
public data class MatchJoinResult(
    val matchId: String,
    val seat: Int,
    val requiredPlayers: Int,
    val status: String,
    val roomCode: String? = null,
)
