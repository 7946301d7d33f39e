/*
 * Builds a no-argument callback that stores the captured entry as the current preview value.
 */
package com.quaridex.demo

import androidx.compose.runtime.MutableState
import com.quaridex.sdk.model.GameCatalogEntry

internal fun PreviewSet(entry: GameCatalogEntry, previewEntry: MutableState<GameCatalogEntry?>): () -> Unit { return { previewEntry.value = entry } }
