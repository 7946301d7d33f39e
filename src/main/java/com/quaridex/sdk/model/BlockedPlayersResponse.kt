/*
 * Serializable holder whose single field, blocked, carries the list of QuariDexBlockedPlayer
 * values.
 */
package com.quaridex.sdk.model

import kotlinx.serialization.Serializable

@Serializable
public data class BlockedPlayersResponse(
    val blocked: List<QuariDexBlockedPlayer>
)
