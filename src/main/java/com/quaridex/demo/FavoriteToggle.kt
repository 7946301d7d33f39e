/*
 * Builds a no-argument callback that calls toggle on the store with the entry's slug.
 */
package com.quaridex.demo

import com.quaridex.sdk.model.GameCatalogEntry

internal fun FavoriteToggle(entry: GameCatalogEntry, favoritesStore: FavoritesStore): () -> Unit { return { favoritesStore.toggle(entry.slug) } }
