/*
 * Builds a no-argument callback that hands the captured entry to the selection handler.
 */
package com.quaridex.demo

import com.quaridex.sdk.model.GameCatalogEntry

internal fun GameSelect(onGameSelected: (GameCatalogEntry) -> Unit, entry: GameCatalogEntry): () -> Unit { return { onGameSelected(entry) } }
