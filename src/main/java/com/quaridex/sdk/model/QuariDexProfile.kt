/*
 * Serializable player profile in which only playerId is required; display name and avatar fields
 * default to null when absent.
 */
package com.quaridex.sdk.model

import kotlinx.serialization.Serializable

@Serializable
data class QuariDexProfile(
    val playerId: String,
    val displayName: String? = null,
    val avatarKind: String? = null,
    val avatarValue: String? = null,
    val avatarUrl: String? = null,
)
