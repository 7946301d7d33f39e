/*
 * Models the catalog load as exactly one of three states: in progress, a loaded entry list, or a
 * failure message.
 */
package com.quaridex.demo

import com.quaridex.sdk.model.GameCatalogEntry

sealed interface CatalogState {
    data object Loading : CatalogState
    data class Loaded(val entries: List<GameCatalogEntry>) : CatalogState
    data class Failed(val message: String) : CatalogState
}
