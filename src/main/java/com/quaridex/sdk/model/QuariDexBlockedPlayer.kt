package com.quaridex.sdk.model

import kotlinx.serialization.Serializable

/** A player on the current user's block list. */
@Serializable
public data class QuariDexBlockedPlayer(
    val playerId: String,
    val displayName: String? = null,
    val blockedAt: String,
)
