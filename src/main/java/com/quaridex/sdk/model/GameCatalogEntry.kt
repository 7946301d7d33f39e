/*
 * Serializable catalog record for one game, with its versions, bundle location and checksum, icon,
 * and an optional screenshot and player counts.
 */
package com.quaridex.sdk.model

import kotlinx.serialization.Serializable

/**
 * Only the fields with null defaults may be missing when decoding.
 */
@Serializable
data class GameCatalogEntry(
    val slug: String,
    val gameId: String,
    val displayName: String,
    val latestVersion: String,
    val minSdkVersion: String,
    val bundleUrl: String,
    val bundleChecksum: String,
    val iconUrl: String,
    val screenshotUrl: String? = null,
    val playerCountOptions: List<Int>? = null,
)
