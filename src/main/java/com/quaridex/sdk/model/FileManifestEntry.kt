package com.quaridex.sdk.model

import kotlinx.serialization.Serializable

/**
 * A single file entry of a [FilesManifest].
 *
 * @property path File path.
 * @property sha256 SHA-256 of the file content.
 * @property size Size of the file in bytes.
 */
@Serializable
public data class FileManifestEntry(
    val path: String,
    val sha256: String,
    val size: Long
)
