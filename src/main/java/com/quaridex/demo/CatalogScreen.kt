/*
 * Renders the game catalog as a row of category filter chips above a list whose content follows a
 * CatalogState: a spinner while loading, an error with Retry, or the loaded entries filtered by
 * the active category. The caller owns the active category, the favorites store and the preview
 * holder. Tapping a row puts its entry into previewEntry, and a non-null preview opens a dialog
 * whose Play button hands the entry to onGameSelected. FavoritesStore is read for both the
 * Favorites filter and each row's star label.
 */
package com.quaridex.demo

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quaridex.sdk.model.GameCatalogEntry
import com.quaridex.sdk.model.QuariDexGame

/**
 * The chip labels are also the keys inCategory matches on; "All" falls through to the else branch
 * and shows every entry.
 */
private val categories = listOf("All", "Multiplayer", "Solo", "Favorites")

/**
 * Multiplayer and Solo look the slug up in QuariDexGame. A slug that fromSlug can't resolve yields
 * null, so neither `== true` nor `== false` holds, and such an entry shows only under All, or
 * under Favorites if marked.
 */
private fun inCategory(entry: GameCatalogEntry, category: String, favoritesStore: FavoritesStore): Boolean = when (category) {
    "Multiplayer" -> QuariDexGame.fromSlug(entry.slug)?.isRealtimeMultiplayer == true
    "Solo" -> QuariDexGame.fromSlug(entry.slug)?.isRealtimeMultiplayer == false
    "Favorites" -> favoritesStore.isFavorite(entry.slug)
    else -> true
}

/** The game catalog: category chips, the entries with their favorite toggles, and the preview of one entry. */
@Composable
internal fun CatalogScreen(
    state: CatalogState,
    onRetry: () -> Unit,
    activeCategory: String,
    onActiveCategoryChange: (String) -> Unit,
    favoritesStore: FavoritesStore,
    previewEntry: MutableState<GameCatalogEntry?>,
    onGameSelected: (GameCatalogEntry) -> Unit,
) {
    Column {
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (cat in categories) {
                // Selection is plain string equality, so an activeCategory outside the list
                // selects no chip while inCategory still shows everything.
                FilterChip(selected = cat == activeCategory, onClick = ActiveCategoryClick(cat, onActiveCategoryChange), label = { Text(cat) })
            }
        }
        when (state) {
            // align is the Column scope's modifier, which centres the spinner under the chips.
            CatalogState.Loading -> CircularProgressIndicator(Modifier.padding(32.dp).align(Alignment.CenterHorizontally))
            is CatalogState.Failed -> Column(Modifier.padding(16.dp)) {
                Text(state.message, color = MaterialTheme.colorScheme.error)
                Button(onClick = onRetry) { Text("Retry") }
            }
            is CatalogState.Loaded -> LazyColumn {
                // The filter is rerun on every recomposition. Keying items by slug keeps each row
                // tied to its entry as the filter changes, and it requires slugs to be unique
                // within the list.
                items(state.entries.filter { inCategory(it, activeCategory, favoritesStore) }, key = { it.slug }) { entry ->
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = PreviewSet(entry, previewEntry)).padding(horizontal = 16.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) takes the width left over, which pushes the favorite button
                        // to the row's end.
                        Text(entry.displayName, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                        TextButton(onClick = FavoriteToggle(entry, favoritesStore)) {
                            Text(if (favoritesStore.isFavorite(entry.slug)) "★ Favorite" else "☆ Favorite")
                        }
                    }
                    HorizontalDivider()
                }
            }
        }
    }
    // The dialog is drawn outside the Column, so it can appear over any catalog state; both
    // outside taps and Close clear the holder.
    previewEntry.value?.let { entry ->
        AlertDialog(
            onDismissRequest = { previewEntry.value = null },
            title = { Text(entry.displayName) },
            text = {
                Column {
                    Text("Version ${entry.latestVersion}")
                    entry.screenshotUrl?.let { Text("Screenshot: $it") }
                    // Absent fields print nothing; for example options [2, 4] print "Players: 2,
                    // 4".
                    entry.playerCountOptions?.let { Text("Players: ${it.joinToString(", ")}") }
                }
            },
            confirmButton = { Button(onClick = GameSelect(onGameSelected, entry)) { Text("Play") } },
            dismissButton = { TextButton(onClick = { previewEntry.value = null }) { Text("Close") } },
        )
    }
}
