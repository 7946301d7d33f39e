/*
 * Internal serializable list of FileManifestEntry records, each giving a file path, SHA-256 and
 * byte size.
 */
package com.quaridex.sdk.model

import kotlinx.serialization.Serializable

@Serializable
internal data class FilesManifest(
    val files: List<FileManifestEntry>
)
